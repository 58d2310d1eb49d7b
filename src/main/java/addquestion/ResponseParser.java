package addquestion;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import localization.Localizer;

/**
 * Reads the event server's reply to a question.
 */
public class ResponseParser {

    public ResponseParser(Context context) {
    }

    /**
     * @param body the reply, or null when the server could not be reached
     * @return the reply; one that is missing or no JSON becomes an error with a general message
     */
    public JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException | NullPointerException e) {
            JSONObject error = new JSONObject();
            try {
                error.put("status", "0");
                error.put("error", Localizer.getString("general_alert_message_something_wrong"));
            } catch (JSONException ignored) {
            }
            return error;
        }
    }
}

package addquestion;

import android.content.Context;

import com.melvovio.app.modules.askaquestion.AsyncInputOperations;
import com.melvovio.app.modules.askaquestion.ParcelableNameValuePair;
import com.melvovio.app.utils.UrlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import database.Database;
import loaders.AgendaLoader;

/**
 * Runs a query on the local database (an ArrayList of DataRecord), or posts a question to the
 * event server (its reply as a JSONObject with "status" and "error").
 */
public class QuestionLoader<T> extends AgendaLoader<T> {

    private final ResponseParser parser;
    private final AsyncInputOperations input;

    public QuestionLoader(Context context, ResponseParser parser, AsyncInputOperations input) {
        super(context);
        this.parser = parser;
        this.input = input;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T loadInBackground() {
        if (input == null) {
            return null;
        }
        if (input.getRequest().isQuery()) {
            return (T) new ArrayList<>(Database.query(input.getRequest().getSql()));
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (ParcelableNameValuePair pair : input.getRequest().getParams()) {
            form.put(pair.getName(), pair.getValue());
        }
        try {
            return (T) parser.parse(UrlUtils.request(UrlUtils.buildUrl(getContext(), "question/add"), form));
        } catch (IOException e) {
            return (T) parser.parse(null);
        }
    }
}

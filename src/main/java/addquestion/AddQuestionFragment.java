/*
 * Lets a user write a question for an event, optionally tied to a session and a speaker, and
 * submit it through a loader. onCreateView reads the arguments and login state, bindViews styles
 * the form and fills the signed-in user's panel, and loadSpeakers either resolves one fixed
 * speaker from the local database or starts the AGENDA_SPEAKERS loader. The send menu item runs
 * the checks in onOptionsItemSelected, then sendQuestion builds the request parameters and starts
 * the ADD_QUESTION loader. onLoadFinished handles both loader results: it fills the speaker list,
 * or it closes the screen through the handler on success. The form state (anonymous,
 * showAskerFields, sending, speakers, selectedSpeaker) is shared between the visibility, picker
 * and submit paths.
 */
package addquestion;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.askaquestion.AsyncInputOperations;
import com.melvovio.app.modules.askaquestion.ParcelableNameValuePair;
import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.KeyboardUtils;
import com.melvovio.app.utils.LogUtils;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TextFormatter;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app300001263300001263.R;

import java.util.ArrayList;
import java.util.List;

import database.Database;
import loaders.AgendaLoader;
import org.json.JSONException;
import org.json.JSONObject;
import localization.Localizer;
import session.UserSession;

public class AddQuestionFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object> {

    /**
     * Loader ids, passed to the LoaderManager and inside AsyncInputOperations; onLoadFinished
     * switches on them to tell the submit result from the speaker list.
     */
    private static final int ADD_QUESTION = 10001;
    private static final int AGENDA_SPEAKERS = 10002;

    private TextView speakerName;
    private TextView nameLabel,companyLabel,questionerNameTextView;
    private RelativeLayout attendeeDataInputLayout, attendeeDetailLayout,speakerLayout,attendeeAnonymousLayout;
    private String speakerId, sessionId, eventId;
    private EditText question, name, company;
    private ImageView imageButtonAnonymous, speakerSpinner;
    private DataRecord speaker = null;

    /**
     * Toggled by the checkbox in onClick. It switches the logged-out labels, turns the required
     * name and company fields off or on, and is sent to the server as "1" or "0".
     */
    private boolean anonymous;
    /**
     * Copied from the "anonymous" argument; it only decides whether the checkbox row is shown. It
     * does not set the anonymous state itself.
     */
    private boolean showAnonymousLayout = false;
    /**
     * Set only by updateFormVisibility on the logged-out path: true when not anonymous, false when
     * anonymous. The logged-in path leaves it untouched, and it starts as false.
     */
    private boolean showAskerFields;
    /**
     * Set just before sendQuestion and cleared again on a parse error or a rejected response.
     * While it is true the send item does nothing, so repeated taps cannot queue a second request.
     */
    private boolean sending;
    private boolean loggedIn;

    /**
     * Replaced by the loader result. With more than one speaker, a placeholder record sits at
     * index 0, so dialog positions index this same list.
     */
    private List<DataRecord> speakers = new ArrayList<>();
    /**
     * Stays null if no speaker was fixed and the list came back empty; sendQuestion then adds no
     * speakerid.
     */
    private DataRecord selectedSpeaker;
    private Dialog speakerDialog;
    /**
     * Reset at each send attempt, so each attempt logs at most one analytics event, either for the
     * session or for the speaker.
     */
    private boolean sessionTracked;

    // Message 2 is posted once the question was accepted and closes the screen
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                closeScreen();
            }
        }
    };
    private View rootView;

    /**
     * Needs loggedIn set first, which onCreateView does before calling it. Everything the other
     * methods use later is looked up here and kept in fields; the rest are local and only styled.
     */
    private void bindViews(View rootView) {

        final RoundedImageView profilePhoto = rootView.findViewById(R.id.rounded_image_attendee);
        profilePhoto.setContentDescription("general_label_image");
        TextView fullName = rootView.findViewById(R.id.tv_name_attendee);
        TextView companyName = rootView.findViewById(R.id.tv_company_name_attendee);
         name = (EditText) rootView.findViewById(R.id.et_name_attendee);
         company = (EditText) rootView.findViewById(R.id.et_company_attendee);
         imageButtonAnonymous = (ImageView) rootView.findViewById(R.id.image_button_checked_anonymous);
         speakerSpinner = (ImageView) rootView.findViewById(R.id.iv_arrow_down);
         speakerName = (TextView) rootView.findViewById(R.id.tv_speaker_name);
         attendeeDataInputLayout = (RelativeLayout) rootView.findViewById(R.id.rel_attendee_data_input);
         attendeeDetailLayout = (RelativeLayout) rootView.findViewById(R.id.rel_attendee_detail);
        TextView initialView = (TextView) rootView.findViewById(R.id.tv_profile_initial);
         attendeeAnonymousLayout = (RelativeLayout) rootView.findViewById(R.id.rel_attendee_anonynmous);
         nameLabel = (TextView) rootView.findViewById(R.id.tv_label_name);
         companyLabel = (TextView) rootView.findViewById(R.id.tv_label_company);
        TextView speakerLabel = (TextView) rootView.findViewById(R.id.tv_speaker);
        TextView anonymousLabel = (TextView) rootView.findViewById(R.id.tv_post_question_anonymously);
         question = (EditText) rootView.findViewById(R.id.tv_question);
         speakerLayout = (RelativeLayout) rootView.findViewById(R.id.rel_show_speakers);
         questionerNameTextView = (TextView) rootView.findViewById(R.id.tv_questioner_name_center);

        ViewUtils.applyFont(fullName);
        ViewUtils.applyFont(companyName);
        ViewUtils.applyFont(name);
        ViewUtils.applyFont(company);
        ViewUtils.applyFont(speakerName);
        ViewUtils.applyFont(nameLabel);
        ViewUtils.applyFont(companyLabel);
        ViewUtils.applyFont(speakerLabel);
        ViewUtils.applyFont(anonymousLabel);
        ViewUtils.applyFont(question);
        ViewUtils.applyFont(questionerNameTextView);

        ViewUtils.applyColor(R.id.tv_name_attendee, Localizer.getColor("textcolor"), rootView);
        ViewUtils.applyColor(R.id.tv_company_name_attendee, Localizer.getColor("textcolor"), rootView);
        ViewUtils.applyColor(R.id.et_name_attendee, Localizer.getColor("textcolor"), rootView);
        ViewUtils.applyColor(R.id.et_company_attendee, Localizer.getColor("textcolor"), rootView);
        ViewUtils.applyColor(R.id.tv_speaker_name, Localizer.getColor("textcolor"), rootView);
        ViewUtils.applyColor(R.id.tv_label_name, Localizer.getColor("textcolor"), rootView);
        ViewUtils.applyColor(R.id.tv_label_company, Localizer.getColor("textcolor"), rootView);
        ViewUtils.applyColor(R.id.tv_post_question_anonymously, Localizer.getColor("textcolor"), rootView);
        ViewUtils.applyColor(R.id.tv_question, Localizer.getColor("textcolor"), rootView);
        ViewUtils.applyColor(R.id.tv_questioner_name_center, Localizer.getColor("textcolor"), rootView);

        nameLabel.setText(Localizer.getString(Constants.LABEL_NAME));

        companyLabel.setText(Localizer.getString(Constants.LABEL_COMPANY));
        speakerLabel.setText(Localizer.getString(Constants.LABEL_SPEAKER));
        anonymousLabel.setText(Localizer.getString(Constants.LABEL_POST_ANONYMOUSLY));
        question.setHint(Localizer.getString(Constants.HINT_QUESTION));

        rootView.setBackgroundColor(Color.TRANSPARENT);

        imageButtonAnonymous.setOnClickListener(this);
        speakerSpinner.setOnClickListener(this);
        speakerSpinner.setContentDescription("general_action_filter");

        // The user record is assumed non-null whenever the session reports a login.
        if (loggedIn) {
            final DataRecord user = UserSession.getCurrentUser(getActivity());
            if (user.has("imageurl")) {
                // If the image fails to load, the fallback matches the no-url branch below: the
                // photo is hidden and the initials view shows the initial of the first name
                // followed by the initial of the last name.
                final ImageLoader.Callback callback = new ImageLoader.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        profilePhoto.setVisibility(View.GONE);
                        TextView profileInitialView = (TextView) rootView.findViewById(R.id.tv_profile_initial);
                        profileInitialView.setVisibility(View.VISIBLE);
                        profileInitialView.setText(TextFormatter.getInitial(user.get("firstname")) + TextFormatter.getInitial(user.get("name")));
                    }
                };

                ImageLoader.load(user.get("imageurl"), profilePhoto, callback);
            } else {
                profilePhoto.setVisibility(View.GONE);
                TextView profileInitialView = (TextView) rootView.findViewById(R.id.tv_profile_initial);
                profileInitialView.setVisibility(View.VISIBLE);
                profileInitialView.setText(TextFormatter.getInitial(user.get("firstname")) + TextFormatter.getInitial(user.get("name")));
            }
            // userFullName always contains the separating space. It counts as a name only if first or
            // last name is non-blank: "" + " " + "" trims to empty, and the panel is then left as
            // it is.
            fullName.setText(user.getOrDefault("firstname","") + " " + user.getOrDefault("name",""));
            String userFullName = user.getOrDefault("firstname","") + " " + user.getOrDefault("name","");
            if ((userFullName != null && userFullName.trim().length() > 0)) {
                fullName.setVisibility(View.VISIBLE);
                companyName.setVisibility(View.VISIBLE);
                fullName.setText(userFullName);
                questionerNameTextView.setVisibility(View.GONE);
                // With a company, the name and company rows are shown. Without one, both rows are
                // hidden and the full name moves to the centered view on its own.
                if (user.has("company")) {
                    companyName.setText(user.get("company"));
                } else {
                    fullName.setVisibility(View.GONE);
                    companyName.setVisibility(View.GONE);
                    questionerNameTextView.setVisibility(View.VISIBLE);
                    questionerNameTextView.setText(userFullName);
                }
            }
        }
    }

    /**
     * updateFormVisibility runs first, so the panels match the login and anonymous state before
     * any speaker data arrives.
     */
    private void loadSpeakers() {
        updateFormVisibility();
        // A speaker id passed in fixes the speaker: it is read synchronously from the database,
        // the picker arrow is hidden, and no loader starts.
        if (speakerId != null) {
            speaker = Database.getFirst("speakers", "id", speakerId);
            selectedSpeaker = speaker;
            speakerName.setText(StringUtils.formatName(speaker.get("firstname"), speaker.get("name")));
            speakerSpinner.setVisibility(View.GONE);
        } else {
            String query;
            // With a session, only that session's speakers that allow Q&A are listed, sorted
            // case-insensitively by last name and then first name. Otherwise every Q&A speaker of
            // the event is listed, with no ORDER BY.
            if (sessionId != null) {
                query = " SELECT speakers.firstname, speakers.name , speakers.id FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n" +
                        " WHERE speakers.allowQandA = 1 AND speaker_session.sessionid = " + sessionId +" ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE";
            }else{
                query = "Select firstname,name,id FROM speakers where speakers.allowQandA = 1 AND eventid= "+eventId;
            }
            QuestionRequestObject speakersRequestObject = new QuestionRequestObject(query);
            // The query travels to onCreateLoader inside the bundle under
            // "addQuestionRequestObject", tagged with the loader id.
            AsyncInputOperations input = new AsyncInputOperations(AGENDA_SPEAKERS, speakersRequestObject);
            Bundle bundle = new Bundle();
            bundle.putParcelable("addQuestionRequestObject", input);
            // forceLoad starts the load right away instead of waiting for the loader's own start
            // logic.
            getActivity().getSupportLoaderManager().initLoader(AGENDA_SPEAKERS, bundle, this).forceLoad();

        }

    }

    private void closeScreen() {
        getActivity().onBackPressed();
    }

    /**
     * Parameters go out in this order: eventid, the optional sessionid, the optional speakerid,
     * description, anonymous, then the asker fields. The keyboard is hidden first so the snackbar
     * or the closing screen is not covered.
     */
    private void sendQuestion(String questionText) {

        KeyboardUtils.hideKeyboard();
        List<ParcelableNameValuePair> param = new ArrayList<>();
        param.add(new ParcelableNameValuePair("eventid", eventId));
        if (sessionId != null) {
            param.add(new ParcelableNameValuePair("sessionid", sessionId));
            // The session event takes precedence; a speaker event is logged only when there is no
            // session. sessionTracked stops the second one in the same attempt.
            if (!sessionTracked) {
                Analytics.tracker.trackEvent("addquestion", "session", sessionId);
                sessionTracked = true;
            }
        }
        // The "any speaker" placeholder entry carries no speaker id
        if (selectedSpeaker != null && !StringUtils.formatName(selectedSpeaker.get("firstname"), selectedSpeaker.get("name"))
                .equalsIgnoreCase(Localizer.getString(Constants.ANY_SPEAKER))) {
            param.add(new ParcelableNameValuePair("speakerid", selectedSpeaker.get("id")));
            if (sessionId == null && !sessionTracked) {
                Analytics.tracker.trackEvent("addquestion", "speaker", selectedSpeaker.get("id"));
                sessionTracked = true;
            }
        }

        param.add(new ParcelableNameValuePair("description", StringUtils.sanitize(questionText)));
        param.add(new ParcelableNameValuePair("anonymous", anonymous ? "1" : "0"));

        // The session is refreshed just before reading the user, so the registrant id reflects the
        // current login.
        UserSession.refresh(getContext());
        DataRecord user = UserSession.getCurrentUser(getActivity());

        // Both branches send the registrant id when the user has one. The anonymous branch also
        // sends the stored name and company as askbyname and askbycompany.
        if (!anonymous) {
            if (user != null && !StringUtils.isEmpty(user.get("id"))) {
                param.add(new ParcelableNameValuePair("registrant", user.get("id")));
            }
        } else {
            if (user != null && !StringUtils.isEmpty(user.get("id"))) {
                param.add(new ParcelableNameValuePair("registrant", user.get("id")));
                param.add(new ParcelableNameValuePair("askbyname", user.get("name")));
                param.add(new ParcelableNameValuePair("askbycompany", user.get("company")));
            }
        }

        // The typed name and company are trimmed and added only while the asker fields are active,
        // that is, logged out and not anonymous.
        if (showAskerFields) {
            if (name.getText() != null && !StringUtils.isEmpty(name.getText().toString())) {
                param.add(new ParcelableNameValuePair("askbyname", name.getText().toString().trim()));
            }
            if (company.getText() != null && !StringUtils.isEmpty(company.getText().toString())) {
                param.add(new ParcelableNameValuePair("askbycompany", company.getText().toString().trim()));
            }
        }

        QuestionRequestObject sendQuestionRequestObject = new QuestionRequestObject(param, false);
        AsyncInputOperations input = new AsyncInputOperations(ADD_QUESTION, sendQuestionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", input);

        // initLoader keeps an existing loader along with its old bundle, so a repeat send uses
        // restartLoader to pass the new parameters.
        if (getActivity().getSupportLoaderManager().getLoader(ADD_QUESTION) != null) {
            getActivity().getSupportLoaderManager().restartLoader(ADD_QUESTION, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(ADD_QUESTION, bundle, this).forceLoad();
        }

    }

    /**
     * Logged out, the input panel shows with labels chosen by the anonymous flag, and that flag
     * also decides whether the fields are required. Logged in, the read-only detail panel shows
     * instead.
     */
    private void updateFormVisibility() {
        if (!loggedIn) {
            attendeeDetailLayout.setVisibility(View.GONE);
            attendeeDataInputLayout.setVisibility(View.VISIBLE);
            if(!anonymous) {
                nameLabel.setText(Localizer.getString(Constants.LABEL_NAME));
                companyLabel.setText(Localizer.getString(Constants.LABEL_COMPANY));
                showAskerFields = true;
            }else{
                nameLabel.setText(Localizer.getString(Constants.LABEL_ANONYMOUS_NAME));
                companyLabel.setText(Localizer.getString(Constants.LABEL_ANONYMOUS_COMPANY));
                showAskerFields = false;
            }
        } else {
            attendeeDetailLayout.setVisibility(View.VISIBLE);
            attendeeDataInputLayout.setVisibility(View.GONE);
        }
        if(!showAnonymousLayout) {
            attendeeAnonymousLayout.setVisibility(View.GONE);
        }else{
            attendeeAnonymousLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A new Dialog is built on each call, listing the current speakers including any "any speaker"
     * entry at index 0.
     */
    private void showSpeakerDialog() {
        speakerDialog = new Dialog(getActivity());
        speakerDialog.setTitle(Localizer.getString(Constants.TITLE_SPEAKER_DIALOG));
        View dialogView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_speaker_list, null, false);
        speakerDialog.setContentView(dialogView);
        speakerDialog.setCancelable(true);
        RecyclerView recycleView = (RecyclerView) speakerDialog.findViewById(R.id.recycle_view_speakers);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recycleView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recycleView.getContext(),
                layoutManager.getOrientation());
        // A 2 by 2 pixel rectangle tinted with the cellSeparator color; on this vertical list the
        // decoration uses its height as the line thickness.
        GradientDrawable divider = new GradientDrawable();
        int height = 2;
        int width =  2;
        divider.setSize(height, width);
        divider.setShape(GradientDrawable.RECTANGLE);
        divider.setColor(Localizer.getColor("cellSeparator"));
        dividerItemDecoration.setDrawable(divider);
        recycleView.addItemDecoration(dividerItemDecoration);

        // The adapter gets the same list object as the field, and the item click reads the field's
        // list. Positions line up as long as the field is not replaced while the dialog is open.
        SpeakerListAdapter adapter = new SpeakerListAdapter(speakers);
        recycleView.setAdapter(adapter);

        speakerDialog.show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the send item does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Id 9000 is the one onOptionsItemSelected checks for; SHOW_AS_ACTION_ALWAYS keeps it in
        // the bar instead of the overflow menu.
        MenuItem send = menu.add(Menu.NONE, 9000, 0, Localizer.getString(Constants.MENU_SEND));
        send.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The arguments must be present: speakerid, eventid and sessionid may each be null, and
     * "anonymous" defaults to false. They and loggedIn are read before bindViews and loadSpeakers,
     * because both depend on them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_add_question, null, false);

        Bundle bundle = getArguments();

        speakerId = bundle.getString("speakerid");
        eventId = bundle.getString("eventid");
        sessionId = bundle.getString("sessionid");
        showAnonymousLayout = bundle.getBoolean("anonymous");
        loggedIn= UserSession.isLoggedIn(getActivity());

        bindViews(rootView);
        loadSpeakers();

        return rootView;
    }


    /**
     * Drops the references to the view tree so a destroyed view is not kept alive; the speaker
     * list and the form flags stay with the fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        question = null;
        company = null;
        name = null;
        imageButtonAnonymous = null;
        speakerSpinner = null;
        attendeeDetailLayout = null;
        speakerLayout = null;
        attendeeAnonymousLayout = null;
        attendeeDataInputLayout = null;
        companyLabel = null;
        nameLabel = null;
        speakerName = null;
        questionerNameTextView = null;
        speakerDialog = null;
        rootView =null;

    }

    /**
     * Both loader ids get the same loader type; what it runs depends on the AsyncInputOperations
     * in the bundle. With no args the input is null.
     */
    @Override
    public AgendaLoader<Object> onCreateLoader(int id, Bundle args) {
        AsyncInputOperations input = null;
        if (args != null) {
            input = args.getParcelable("addQuestionRequestObject");
        }
        return new QuestionLoader<>(getActivity(), new ResponseParser(getActivity()), input);
    }

    /**
     * A submit counts as successful only when "status" is "200" and "error" is empty, compared
     * case-insensitively. Example: {"status":"200","error":""} posts message 2 and the screen
     * closes; {"status":"400","error":"Bad"} clears sending and shows "Bad".
     */
    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case ADD_QUESTION:
                if(data!=null) {
                    JSONObject jsonData = (JSONObject) data;
                    String statusCode = "";
                    String errorMessage = "";
                    try {
                        statusCode = jsonData.getString("status");
                        errorMessage = jsonData.getString("error");

                    } catch (JSONException e) {
                        sending = false;
                        LogUtils.Logger.e("TC : ADD_QUESTION", "Error while parsing response of send question ");

                    }
                    if (statusCode.equalsIgnoreCase("200") && errorMessage.equalsIgnoreCase("")) {
                        handler.sendEmptyMessage(2);
                    } else {
                        sending = false;
                        Snackbar.make(rootView, errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            // Example: 0 speakers hides the whole speaker row; 1 hides only the arrow and
            // preselects that speaker. With 3, the list grows to 4 with the placeholder first and
            // preselected, and the arrow opens the dialog because the size is above 1.
            case AGENDA_SPEAKERS:
                if (data != null) {
                    speakers = (ArrayList<DataRecord>) data;
                    if (speakers.size() == 0) {
                        speakerLayout.setVisibility(View.GONE);
                    }else if(speakers.size() == 1){
                        speakerSpinner.setVisibility(View.GONE);
                    }
                    if (speakers.size() > 0) {
                        selectedSpeaker = speakers.get(0);
                        String speakerLabel = StringUtils.formatName(selectedSpeaker.get("firstname"), selectedSpeaker.get("name"));
                        speakerName.setText(speakerLabel);
                        // With several speakers an "any speaker" entry is put first and preselected
                        if (speakers.size() > 1) {
                            DataRecord anySpeakerRecord = new DataRecord();
                            String s = Localizer.getString(Constants.ANY_SPEAKER);
                            // The placeholder has only a "name" field and no "id". sendQuestion
                            // recognizes it by comparing its formatted name with the same
                            // localized string.
                            anySpeakerRecord.fields.put("name",s);
                            speakers.add(0, anySpeakerRecord);
                            selectedSpeaker = speakers.get(0);
                            speakerName.setText(s);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    /**
     * Only item 9000 reacts, and only while no send is in flight. Each failed check shows a
     * snackbar and returns before sending is set, so the user can correct the form and tap again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 9000 && !sending) {
            sessionTracked = false;
            // Offline, a snackbar is shown and nothing is sent.
            if (NetworkUtils.isConnected()) {
                String questionText = question.getText().toString().trim();

                // Logged out and not anonymous, both name and company are required. A combined
                // message is shown when both are blank, and a specific one when only one is blank.
                if(showAskerFields){

                    if (name.getText().toString().trim().length() == 0 && company.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, Localizer.getString(Constants.ERROR_NAME_AND_COMPANY_EMPTY), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    }
                    else if (name.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, Localizer.getString(Constants.ERROR_NAME_EMPTY), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    }
                    else if (company.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, Localizer.getString(Constants.ERROR_COMPANY_EMPTY), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    }
                }


                // Applies when the checkbox row is shown, the box is unchecked and the input panel
                // is visible. It repeats the name and company checks but uses its own message when
                // both are blank.
                if (!anonymous && showAnonymousLayout && attendeeDataInputLayout.getVisibility()== View.VISIBLE) {
                    if (name.getText().toString().trim().length() == 0 && company.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, Localizer.getString(Constants.ERROR_ANONYMOUS_DETAILS_EMPTY), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    }
                    else if (name.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, Localizer.getString(Constants.ERROR_NAME_EMPTY), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    }
                    else if (company.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, Localizer.getString(Constants.ERROR_COMPANY_EMPTY), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    }
                }


                // The question is trimmed first, so whitespace alone counts as empty.
                if (questionText.length() > 0) {
                    sending = true;
                    sendQuestion(questionText);
                } else {
                    Snackbar.make(rootView, Localizer.getString(Constants.ERROR_QUESTION_EMPTY), Snackbar.LENGTH_LONG).show();
                }
            } else {
                Snackbar.make(rootView, Localizer.getString(Constants.ERROR_NOT_LOGGED_IN), Snackbar.LENGTH_LONG).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggling the checkbox flips the flag, swaps the drawable and reruns updateFormVisibility, so
     * the labels and the required fields follow at once.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_button_checked_anonymous:
                if (!anonymous) {
                    anonymous = true;
                    imageButtonAnonymous.setImageResource(R.drawable.checkbox_checked);
                    updateFormVisibility();
                } else {
                    anonymous = false;
                    imageButtonAnonymous.setImageResource(R.drawable.checkbox_unchecked);
                    updateFormVisibility();
                }
                break;
            case R.id.iv_arrow_down:
                // The arrow opens the picker only when there is a real choice, that is, at least
                // one speaker plus the placeholder.
                if (speakers.size() > 1) {
                    showSpeakerDialog();
                }
                break;
        }
    }

    /**
     * Sets the title bar from getHtmlDescription. Below API 24 the one-argument fromHtml is used,
     * because the flag-taking overload does not exist there.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT) {
            ((TCActivity) getActivity()).getTitleBar().setTitle(Html.fromHtml(getHtmlDescription()));
        }else{
            ((TCActivity) getActivity()).getTitleBar().setTitle( Html.fromHtml(getHtmlDescription(), Html.FROM_HTML_MODE_LEGACY));
        }
    }

    /**
     * Shows the speaker entries in the picker dialog. Tapping one selects it, updates the label
     * and closes the dialog.
     */
    private class SpeakerListAdapter extends RecyclerView.Adapter<SpeakerListAdapter.SpeakerViewHolder> {

        /**
         * The same list object the fragment holds, so the positions the holder reads from the
         * fragment match what is bound here.
         */
        private List<DataRecord> speakers;

        SpeakerListAdapter(List<DataRecord> speakerList) {
            speakers = speakerList;
        }

        /**
         * The formatted name is parsed as HTML to drop markup and decode entities, then passed
         * through cleanText before display.
         */
        @Override
        public void onBindViewHolder(SpeakerViewHolder holder, int position) {
            DataRecord speaker = speakers.get(position);

            String speakerName = StringUtils.formatName(speaker.get("firstname"), speaker.get("name"));
            Spanned spannedNameHTML = Html.fromHtml(speakerName);
            String cleanedName = TextFormatter.cleanText(spannedNameHTML.toString());

            holder.nameView.setText(cleanedName);
        }

        @Override
        public SpeakerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_speaker_list_item, parent, false);
            return new SpeakerViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return speakers.size();
        }

        /**
         * Each row is styled once when created; binding only sets the text.
         */
        class SpeakerViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;

            SpeakerViewHolder(final View itemView) {
                super(itemView);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition indexes the fragment's list, which is the adapter's
                        // own list, so the tapped row becomes the selection sent later.
                        selectedSpeaker = AddQuestionFragment.this.speakers.get(getAdapterPosition());
                        speakerName.setText(StringUtils.formatName(selectedSpeaker.get("firstname"), selectedSpeaker.get("name")));
                        speakerDialog.dismiss();
                    }
                });
                nameView = (TextView) itemView.findViewById(R.id.text_view_speaker_name);
                ViewUtils.applyFont(nameView);
                ViewUtils.applyColor(R.id.text_view_speaker_name, Localizer.getColor("textcolor"), itemView);
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}

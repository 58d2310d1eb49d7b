package com.melvovio.app.utils;

/**
 * Label keys of the ask-a-question screen.
 */
public class Constants {
    public static final String LABEL_NAME = "askaquestion_label_name";
    public static final String LABEL_COMPANY = "askaquestion_label_company";
    public static final String LABEL_SPEAKER = "askaquestion_label_speaker";
    public static final String LABEL_POST_ANONYMOUSLY = "askaquestion_label_post_anonymously";
    public static final String HINT_QUESTION = "askaquestion_hint_question";
    public static final String ANY_SPEAKER = "askaquestion_label_any_speaker";
    public static final String LABEL_ANONYMOUS_NAME = "askaquestion_label_anonymous_name";
    public static final String LABEL_ANONYMOUS_COMPANY = "askaquestion_label_anonymous_company";
    public static final String TITLE_SPEAKER_DIALOG = "askaquestion_title_speakers";
    public static final String MENU_SEND = "askaquestion_action_send";
    public static final String ERROR_NAME_AND_COMPANY_EMPTY = "askaquestion_error_name_and_company_empty";
    public static final String ERROR_NAME_EMPTY = "askaquestion_error_name_empty";
    public static final String ERROR_COMPANY_EMPTY = "askaquestion_error_company_empty";
    public static final String ERROR_ANONYMOUS_DETAILS_EMPTY = "askaquestion_error_anonymous_details_empty";
    public static final String ERROR_QUESTION_EMPTY = "askaquestion_error_question_empty";
    public static final String ERROR_NOT_LOGGED_IN = "general_alert_message_please_check_your_connection";
}

package com.melvovio.app.utils;

import localization.Localizer;

/**
 * The event this app shows, from the "eventid" setting.
 */
public class EventConfig {

    private static final EventConfig instance = new EventConfig();

    public static EventConfig getInstance() {
        return instance;
    }

    public String getEventId() {
        return Localizer.getSetting("eventid");
    }
}

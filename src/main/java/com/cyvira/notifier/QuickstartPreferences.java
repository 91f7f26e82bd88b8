/*
 * String keys shared across the app; EVENTS_URL is the preference key that MainActivity reads for
 * the events endpoint.
 */
package com.cyvira.notifier;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String EVENTS_URL = "events_url";
}

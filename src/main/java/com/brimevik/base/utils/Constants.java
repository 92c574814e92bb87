package com.brimevik.base.utils;

/**
 * Twitter sign-in constants. The consumer key and secret are placeholders: no real credentials
 * ship with the app.
 */
public class Constants {
    public static final String TWITTER_CALLBACK_URL = "oauth://pixe-twitter";
    public static final String TWITTER_CONSUMER_KEY = "placeholder-consumer-key";
    public static final String TWITTER_CONSUMER_SECRET = "placeholder-consumer-secret";

    /**
     * The keys under which the Twitter session is stored. Renaming them forgets existing sign-ins.
     */
    public static final String PREFERENCE_TWITTER_OAUTH_TOKEN = "twitter_oauth_token";
    public static final String PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET = "twitter_oauth_token_secret";
    public static final String PREFERENCE_TWITTER_IS_LOGGED_IN = "twitter_is_logged_in";
}

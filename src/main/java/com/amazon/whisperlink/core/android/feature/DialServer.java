package com.amazon.whisperlink.core.android.feature;

/**
 * Platform feature of the DIAL server: the intent action and category broadcast with the details
 * of each application launch. Either may be null or empty (no broadcast without an action).
 */
public interface DialServer {

    String getDialServerDetailsAction();

    String getDialServerDetailsCategory();
}

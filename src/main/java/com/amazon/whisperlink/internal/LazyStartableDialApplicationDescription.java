package com.amazon.whisperlink.internal;

/**
 * An application a DIAL server lists, started only when a DIAL client asks for it.
 */
public interface LazyStartableDialApplicationDescription {

    String getApplicationId();

    String getId();

    String getOptionalStatusInfo();

    String getAuthorizedDomain();

    void startService();

    void startService(String param);
}

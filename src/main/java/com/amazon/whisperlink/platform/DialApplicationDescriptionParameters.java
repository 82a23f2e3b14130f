package com.amazon.whisperlink.platform;

import android.content.Context;

/**
 * What a DIAL server knows of an application it can launch.
 */
public class DialApplicationDescriptionParameters {
    public String action;
    public String dialId;
    public String info;
    public String authorizedDomain;
    public String targetPackage;
    public Context baseContext;
}

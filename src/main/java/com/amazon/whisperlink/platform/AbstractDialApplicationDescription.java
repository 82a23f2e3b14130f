/*
 * Holds the fixed description of one DIAL application, copied once from a
 * DialApplicationDescriptionParameters object, and answers the identity queries of
 * LazyStartableDialApplicationDescription from those copies. Subclasses get the action, target
 * package and base context as protected fields, plus a log tag and two intent-extra key names. All
 * fields are final except authorizedDomain, which is public and can be reassigned after
 * construction.
 */
package com.amazon.whisperlink.platform;

import android.content.Context;

import com.amazon.whisperlink.internal.LazyStartableDialApplicationDescription;

public abstract class AbstractDialApplicationDescription implements LazyStartableDialApplicationDescription {

    public static final String HISTORY_PACKAGE_EXTRA_PARAMETER = "com.amazon.extra.DIAL_PACKAGE";
    public static final String LAUNCH_INTENT_EXTRA_PARAMETER = "com.amazon.extra.DIAL_PARAM";
    protected static final String TAG = "DialApplicationDescription";
    protected final String action;
    protected final String targetPackage;
    private final String dialId;
    private final String info;
    public String authorizedDomain;
    protected final Context baseContext;

    /**
     * Copies each value out of parameters once; later changes to the parameters object do not
     * reach this description.
     */
    public AbstractDialApplicationDescription(DialApplicationDescriptionParameters parameters) {
        action = parameters.action;
        dialId = parameters.dialId;
        info = parameters.info;
        authorizedDomain = parameters.authorizedDomain;
        baseContext = parameters.baseContext;
        targetPackage = parameters.targetPackage;
    }

    @Override
    public String getApplicationId() {
        return targetPackage;
    }

    @Override
    public String getId() {
        return dialId;
    }

    @Override
    public String getOptionalStatusInfo() {
        return info;
    }

    @Override
    public String getAuthorizedDomain() {
        return authorizedDomain;
    }

}

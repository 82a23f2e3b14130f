/*
 * Launches a target Android package for a DIAL request, optionally passing a launch parameter, and
 * then broadcasts a history intent when the DIAL server feature supplies a details action. The
 * package is started with its default launcher intent when no custom action is set, or else with
 * an explicit intent built from the custom action.
 */
package com.amazon.whisperlink.core.android.dial;

import android.content.Intent;

import com.amazon.whisperlink.core.android.feature.DialServer;
import com.amazon.whisperlink.platform.AbstractDialApplicationDescription;
import com.amazon.whisperlink.platform.DialApplicationDescriptionParameters;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

public class DialApplicationDescription extends AbstractDialApplicationDescription {
    public DialApplicationDescription(DialApplicationDescriptionParameters parameters) {
        super(parameters);
    }

    @Override
    public void startService() {
        // A null parameter means no launch extra is put on either intent.
        startService(null);
    }

    @Override
    public void startService(String par) {
        Intent intentApp;
        Intent intentRecent = null;
        // The history action and category come from the DialServer platform feature; an empty
        // action turns off the history broadcast.
        DialServer dialServer = PlatformManager.getPlatformManager().getFeature(DialServer.class);
        String dialServerDetailsAction = dialServer.getDialServerDetailsAction();
        String dialServerDetailsCategory = dialServer.getDialServerDetailsCategory();
        // With no custom action, the package manager resolves the package's own launcher intent.
        if (this.action == null) {
            Log.info(TAG, "Launching " + this.targetPackage + " with default launch intent");
            intentApp = this.baseContext.getPackageManager().getLaunchIntentForPackage(this.targetPackage);
            // Not installed, or nothing in it to launch
            if (intentApp == null) {
                return;
            }
        } else {
            Log.info(TAG, "Launching " + this.targetPackage + " with custom action launch " + this.action);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a context that
            // may not be an activity.
            intentApp = new Intent(this.action);
            intentApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentApp.setPackage(this.targetPackage);
        }
        if (!StringUtil.isEmpty(par)) {
            intentApp.putExtra(LAUNCH_INTENT_EXTRA_PARAMETER, par);
        }
        // The history intent names the launched package and carries the same parameter, so
        // receivers learn which app was opened and with what.
        if (!StringUtil.isEmpty(dialServerDetailsAction)) {
            Log.info(TAG, "Building history intent " + dialServerDetailsAction);
            intentRecent = new Intent(dialServerDetailsAction);
            if (!StringUtil.isEmpty(dialServerDetailsCategory)) {
                intentRecent.addCategory(dialServerDetailsCategory);
            }
            intentRecent.putExtra(HISTORY_PACKAGE_EXTRA_PARAMETER, this.targetPackage);
            // This check is on null only, so an empty but non-null parameter is still put on the
            // history intent, though not on the launch intent.
            if (par != null) {
                intentRecent.putExtra(LAUNCH_INTENT_EXTRA_PARAMETER, par);
            }
        }
        // The app is launched before the history broadcast; an early return above means neither
        // intent is sent.
        this.baseContext.startActivity(intentApp);
        if (intentRecent != null) {
            Log.debug(TAG, "Broadcasting history intent " + dialServerDetailsAction + " " + dialServerDetailsCategory);
            this.baseContext.sendBroadcast(intentRecent);
        }
    }
}

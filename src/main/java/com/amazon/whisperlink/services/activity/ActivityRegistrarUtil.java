package com.amazon.whisperlink.services.activity;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;

/**
 * Describes the activity registrar service, where the apps of this device register their
 * activities and find those of the other devices.
 */
public class ActivityRegistrarUtil {
    private static final ActivityRegistrarUtil INSTANCE = new ActivityRegistrarUtil();

    public static ActivityRegistrarUtil getInstance() {
        return INSTANCE;
    }

    public Description getActivityRegistrarServiceDescription() {
        Description description = new Description();
        description.sid = "amzn.act.reg";
        description.friendlyName = "ActivityRegistrar";
        description.accessLevel = AccessLevel.LOCAL.getValue();
        description.setVersion((short) 1);
        description.setMinSupportedVersion((short) 1);
        return description;
    }
}

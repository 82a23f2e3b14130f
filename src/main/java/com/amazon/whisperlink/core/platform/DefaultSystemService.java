package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.services.DefaultService;

/**
 * A service of the platform itself, hosted on its system server.
 */
public abstract class DefaultSystemService extends DefaultService {

    public DefaultSystemService() {
        super(null);
    }

    public abstract Description getSystemServiceDescription();

    @Override
    public Description getDescription() {
        return getSystemServiceDescription();
    }
}

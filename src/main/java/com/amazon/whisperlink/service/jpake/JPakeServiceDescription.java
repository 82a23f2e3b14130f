package com.amazon.whisperlink.service.jpake;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;

/**
 * The JPake service, the same on both sides. It asks for no authentication or encryption: the
 * exchange itself makes the key.
 */
public class JPakeServiceDescription extends Description {

    public JPakeServiceDescription() {
        sid = "amzn.jpake";
        accessLevel = AccessLevel.ALL.getValue();
    }
}

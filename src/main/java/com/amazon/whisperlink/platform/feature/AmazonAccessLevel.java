package com.amazon.whisperlink.platform.feature;

/**
 * Feature that tells whether an application is signed by the platform's maker.
 */
public interface AmazonAccessLevel {

    /**
     * @param packageName the application, may be null
     */
    boolean isAmazonApplication(String packageName);
}

package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.platform.AccountInfoProvider;
import com.amazon.whisperlink.platform.authentication.AuthDataStorageProvider;

/**
 * The platform's feature for device authentication: the account of this device and the storage of
 * the authentication records.
 */
public interface AuthenticationFeatures {

    AccountInfoProvider getAccountInfoProvider();

    AuthDataStorageProvider getAuthDataStorageProvider();
}

// Stand-in for the sign-in service's client library (see README): only the members the app calls.
package com.microsoft.identity.client;

import java.util.Date;

public interface IAuthenticationResult {
    IAccount getAccount();

    String getAccessToken();

    Date getExpiresOn();
}

// Stand-in for the sign-in service's client library (see README): only the members the app calls.
package com.microsoft.identity.client;

public interface AuthenticationCallback extends SilentAuthenticationCallback {
    void onCancel();
}

// Stand-in for the sign-in service's client library (see README): only the members the app calls.
// It reads the app's own sign-in configuration (a raw JSON resource), signs a local account in,
// keeps that session in SharedPreferences so that a restart finds it, and mints access tokens with
// an expiry. There is no network and no sign-in page: an interactive call signs the local account in.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

public class PublicClientApplication implements ISingleAccountPublicClientApplication {
    static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000L;

    private final SharedPreferences session;
    private final String authority;
    private final Handler main = new Handler(Looper.getMainLooper());

    private PublicClientApplication(Context context, String clientId, String authority) {
        this.session = context.getSharedPreferences("signin_session_" + clientId, Context.MODE_PRIVATE);
        this.authority = authority;
    }

    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
            JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!"SINGLE".equals(config.optString("account_mode"))) {
                throw new IllegalArgumentException("account_mode must be SINGLE");
            }
            String authority = config.getJSONArray("authorities").getJSONObject(0).getString("authority_url");
            PublicClientApplication application =
                    new PublicClientApplication(context.getApplicationContext(), config.getString("client_id"), authority);
            main.post(() -> listener.onCreated(application));
        } catch (Exception e) {
            main.post(() -> listener.onError(new MsalClientException("invalid_configuration_file",
                    "The configuration could not be read: " + e.getMessage())));
        }
    }

    private Account account() {
        String username = session.getString("username", null);
        return username == null ? null : new Account(username, session.getString("authority", authority));
    }

    private Result mint(Account account) {
        long expiresOn = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        // Tokens here are random 32-character hex strings made on the device, not tokens issued by
        // the sign-in service, and their lifetime is fixed at one hour.
        String token = UUID.randomUUID().toString().replace("-", "");
        session.edit().putString("token", token).putLong("expiresOn", expiresOn).commit();
        return new Result(account, token, new Date(expiresOn));
    }

    private Result signInLocal(String loginHint) {
        String username = loginHint == null || loginHint.isEmpty() ? "driver@" + Uri.parse(authority).getHost() : loginHint;
        session.edit().putString("username", username).putString("authority", authority).commit();
        return mint(account());
    }

    @Override
    public void getCurrentAccountAsync(CurrentAccountCallback callback) {
        Account account = account();
        // Only onAccountLoaded is ever called, with null when no one is signed in. Unlike the
        // library, this stub never fires onAccountChanged, even after a sign-out or a new sign-in.
        main.post(() -> callback.onAccountLoaded(account));
    }

    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
        if (account() != null) {
            main.post(() -> callback.onError(new MsalClientException("invalid_parameter", "An account is already signed in.")));
            return;
        }
        Result result = signInLocal(loginHint);
        main.post(() -> callback.onSuccess(result));
    }

    @Override
    public void signOut(SignOutCallback callback) {
        if (account() == null) {
            main.post(() -> callback.onError(new MsalClientException("no_current_account", "No account is signed in.")));
            return;
        }
        session.edit().clear().commit();
        main.post(callback::onSignOut);
    }

    @Override
    public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        Account account = account();
        // No sign-in page is shown. With no session, an interactive call at once signs in the
        // default driver@<authority host> account, and the scopes and activity are ignored.
        Result result = account == null ? signInLocal("") : mint(account);
        main.post(() -> callback.onSuccess(result));
    }

    @Override
    public void acquireTokenSilentAsync(String[] scopes, String authority, SilentAuthenticationCallback callback) {
        Account account = account();
        MsalException error = null;
        if (account == null) {
            error = new MsalUiRequiredException("no_account_found", "No session for this account: sign in interactively.");
        } else if (!account.getAuthority().equals(authority)) {
            error = new MsalClientException("authority_mismatch", "The account belongs to " + account.getAuthority());
        }
        if (error != null) {
            MsalException e = error;
            main.post(() -> callback.onError(e));
            return;
        }
        String token = session.getString("token", null);
        long expiresOn = session.getLong("expiresOn", 0);
        // A missing or expired token is replaced by one minted locally, with no refresh against a
        // server, and the requested scopes play no part.
        Result result = token != null && expiresOn > System.currentTimeMillis()
                ? new Result(account, token, new Date(expiresOn)) : mint(account);
        main.post(() -> callback.onSuccess(result));
    }

    static final class Account implements IAccount {
        private final String username, authority;

        Account(String username, String authority) {
            this.username = username;
            this.authority = authority;
        }

        public String getAuthority() {
            return authority;
        }

        public String getUsername() {
            return username;
        }

        @Override
        public String toString() {
            return username;
        }
    }

    static final class Result implements IAuthenticationResult {
        private final IAccount account;
        private final String accessToken;
        private final Date expiresOn;

        Result(IAccount account, String accessToken, Date expiresOn) {
            this.account = account;
            this.accessToken = accessToken;
            this.expiresOn = expiresOn;
        }

        public IAccount getAccount() {
            return account;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public Date getExpiresOn() {
            return expiresOn;
        }
    }
}

/*
 * Wraps a single-account MSAL public client application in a process-wide singleton that signs a
 * user in, gets access tokens silently or interactively, and signs out. init() must finish first:
 * it builds the application from the R.raw.oauth2 configuration, stores it in oauthApplication,
 * and then loads the current account before reporting back. The three token paths share
 * handleAuthenticationResult, which writes the returned account and access token into the shared
 * fields before the caller is told of success. Results reach callers through the callback
 * interfaces rather than through return values, and the MSAL listeners that trigger them run
 * asynchronously.
 */
package com.lansalor.client

import android.app.Activity
import android.content.Context
import android.util.Base64
import com.lansalor.client.utils.LogManager
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.SilentAuthenticationCallback
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * AuthManager Singleton
 *    Usage:
 *     1) init() to load/create oauth application and load/create account
 *     2) signin() to login in the first time and acquire authentication token
 *        or try acquireTokenSilent() for subsequent calls.
 *        If acquireTokenSilent() fail try acquireTokenInteractively(). If it fails too force user to signin
 *     3) signout() to logout account
 */
object AuthManager {

    /**
     * Receives the outcome of init(). Success is reported even when loading the account fails, so
     * success only means that the application exists, not that an account is known.
     */
    interface IAuthManagerInitCallback {
        fun callbackAuthManagerInitSuccess()
        fun callbackAuthManagerInitError(exception: MsalException?)
    }

    /**
     * Shared by signin(), acquireTokenSilent() and acquireTokenInteractively(). Success arrives
     * only after account and accessToken have been updated. The silent path never calls the
     * canceled method, because SilentAuthenticationCallback has no cancel event.
     */
    interface IAuthManagerAuthenticateCallback {
        fun callbackAuthManagerAuthenticateSuccess(authenticationResult: IAuthenticationResult)
        fun callbackAuthManagerAuthenticateCanceled()
        fun callbackAuthManagerAuthenticateError(exception: MsalException?)
    }

    interface IAuthManagerSignoutCallback {
        fun callbackAuthManagerSignoutSuccess()
        fun callbackAuthManagerSignoutError(exception: MsalException)
    }

    /**
     * One method covers every outcome of loadAccount. A null exception means the lookup finished,
     * whether or not an account was found.
     */
    interface IAuthManagerLoadAccountCallback {
        fun callbackAuthManagerLoadAccount(exception: MsalException?)
    }

    /**
     * Used only to print the token expiry as a time of day in the log; the date part is not shown.
     */
    val SDF_HHMMSS = SimpleDateFormat("HH:mm:ss")
    /**
     * Requested on every sign-in and token call, so every token obtained here is for this same
     * scope.
     */
    val SCOPES: Array<String> = arrayOf("api://00000000-0000-0000-0000-000000000000/API.Access")
    val executorService: ExecutorService = Executors.newFixedThreadPool(1)
    /**
     * Set by init() once creation succeeds. The other public methods dereference it with !!, so
     * calling them before init() has reported back throws NullPointerException.
     */
    var oauthApplication: ISingleAccountPublicClientApplication? = null
    /**
     * Written by loadAccount, handleAuthenticationResult and signout (which sets it to null). Both
     * acquire methods check it before they call MSAL.
     */
    var account: IAccount? = null
    /**
     * Only handleAuthenticationResult writes this field, so it holds the token from the latest
     * successful authentication.
     */
    var accessToken: String? = null

    /**
     * Runs once, when the object is first accessed, so this log line marks the first use of the
     * singleton.
     */
    init {
        LogManager.log(LogManager.LEVEL.DEBUG,this.javaClass.simpleName, "init", "")
    }

    /**
     * init: Create Application and load account
     *
     * @param: callback Returns callbackAuthManagerInitSuccess() or callbackAuthManagerInitError.
     */
    fun init(context: Context, callback: IAuthManagerInitCallback): Unit {
        LogManager.log(LogManager.LEVEL.DEBUG,this.javaClass.simpleName, "init", "")
        // Creation is asynchronous: callback is invoked later from one of the two listener methods
        // below.
        PublicClientApplication.createSingleAccountPublicClientApplication(context, R.raw.oauth2,
            object : IPublicClientApplication.ISingleAccountApplicationCreatedListener {
                override fun onCreated(application: ISingleAccountPublicClientApplication) {
                    LogManager.log(LogManager.LEVEL.DEBUG,"AuthManager", "init",
                        "createSingleAccountPublicClientApplication.onCreated")
                    // Must be stored before loadAccount runs, because loadAccount dereferences
                    // oauthApplication with !!.
                    AuthManager.oauthApplication = application
                    loadAccount(object : IAuthManagerLoadAccountCallback {
                        override fun callbackAuthManagerLoadAccount(exception: MsalException?){
                            LogManager.log(LogManager.LEVEL.DEBUG,"AuthManager", "init",
                                "createSingleAccountPublicClientApplicatio.onCreated: Account loaded " +exception)
                            // Called whatever exception holds. A load error appears only in the
                            // log, and account may still be null afterwards.
                            callback.callbackAuthManagerInitSuccess()
                        }
                    })
                }

                override fun onError(exception: MsalException) {
                    LogManager.log(LogManager.LEVEL.DEBUG,"AuthManager", "init",
                        "createSingleAccountPublicClientApplicatio.onError: " +exception)
                    callback.callbackAuthManagerInitError(exception)
                }
            })
    }

    /**
     * loadAccount: Load Account from oauth application
     *
     * @param: callback Returns callbackAuthManagerLoadAccount(). Exception equals null on success
     */
    internal fun loadAccount(callback: IAuthManagerLoadAccountCallback) {
        LogManager.log(LogManager.LEVEL.DEBUG,this.javaClass.simpleName, "loadAccount", "")
        // The lookup answers through one of three listener methods, and each of them reports to
        // callback exactly once.
        oauthApplication!!.getCurrentAccountAsync(object : ISingleAccountPublicClientApplication.CurrentAccountCallback {
            override fun onAccountLoaded(activeAccount: IAccount?) {
                if (activeAccount == null) {
                    LogManager.log(LogManager.LEVEL.DEBUG,"AuthManager", "loadAccount",
                        "getCurrentAccountAsync.onAccountLoaded: No account")
                } else {
                    LogManager.log(LogManager.LEVEL.DEBUG,"AuthManager", "loadAccount",
                        "getCurrentAccountAsync.onAccountLoaded: Account " + activeAccount+"?.username")
                }
                // A null account is stored as well, so acquireTokenSilent() and
                // acquireTokenInteractively() then fail fast with "lansalor_no_account".
                account = activeAccount
                callback.callbackAuthManagerLoadAccount(exception = null)
            }

            override fun onAccountChanged(priorAccount: IAccount?, currentAccount: IAccount?) {
                LogManager.log(LogManager.LEVEL.DEBUG,"AuthManager", "loadAccount",
                    "getCurrentAccountAsync.onAccountChanged: Account" + currentAccount+"?.username")
                callback.callbackAuthManagerLoadAccount(exception = null)
            }

            override fun onError(exception: MsalException) {
                LogManager.log(LogManager.LEVEL.DEBUG,"AuthManager", "loadAccount",
                    "getCurrentAccountAsync.onError: " + exception)
                // The error is passed on as it is, and account keeps whatever value it had before.
                callback.callbackAuthManagerLoadAccount(exception)
            }
        })
    }

    /**
     * signin: force secure signin and acquire authentication token
     *
     * @param: callback Returns callbackAuthManagerAuthenticateSuccess, callbackAuthManagerAuthenticateCanceled or
     *         callbackAuthManagerAuthenticateError
     */
    fun signin(activity: Activity, callback: IAuthManagerAuthenticateCallback) {
        LogManager.log(LogManager.LEVEL.DEBUG,this.javaClass.simpleName, "signin", "")

        oauthApplication!!.signIn(activity, "", SCOPES,
            object : AuthenticationCallback {
                // A successful sign-in goes through handleAuthenticationResult, which replaces
                // account, so later acquireTokenSilent calls pass the account guard.
                override fun onSuccess(authenticationResult: IAuthenticationResult) {
                    LogManager.log(LogManager.LEVEL.DEBUG,"AuthManager", "signIn", "signIn.onSuccess")
                    handleAuthenticationResult(authenticationResult, callback)
                }
                override fun onError(exception: MsalException?) {
                    LogManager.log(LogManager.LEVEL.DEBUG,"AuthManager", "signIn", "signIn.onError: " + exception)
                    // The exception may be null here, and the authenticate callback accepts that.
                    callback.callbackAuthManagerAuthenticateError(exception)
                }
                override fun onCancel() {
                    LogManager.log(LogManager.LEVEL.DEBUG,"AuthManager", "signIn", "signIn.onCancel")
                    callback.callbackAuthManagerAuthenticateCanceled()
                }
            })
    }

    /**
     * signout: Sign the account out of the oauth application
     *
     * @param: callback Returns callbackAuthManagerSignoutSuccess() or callbackAuthManagerSignoutError
     */
    fun signout(callback: IAuthManagerSignoutCallback) {
        LogManager.log(LogManager.LEVEL.DEBUG,this.javaClass.simpleName, "signout", "")

        oauthApplication!!.signOut(object : ISingleAccountPublicClientApplication.SignOutCallback {
            override fun onSignOut() {
                LogManager.log(LogManager.LEVEL.DEBUG,"AuthManager", "signout", "signOut.onSignOut")
                // Clearing account makes both acquire methods fail with "lansalor_no_account"
                // until the next successful signin.
                account = null
                callback.callbackAuthManagerSignoutSuccess()
            }

            override fun onError(exception: MsalException) {
                LogManager.log(LogManager.LEVEL.DEBUG,"AuthManager", "signout", "signOut.onError: " + exception)
                // On failure account is left unchanged.
                callback.callbackAuthManagerSignoutError(exception)
            }
        })
    }

    /**
     * acquireTokenSilent: Acquire authentication token silently for the known account
     *
     * @param: callback Returns callbackAuthManagerAuthenticateSuccess if account is known else
     *          callbackAuthManagerAuthenticateError is used
     */
    fun acquireTokenSilent(callback: IAuthManagerAuthenticateCallback) {
        LogManager.log(LogManager.LEVEL.DEBUG,this.javaClass.simpleName, "acquireTokenSilent", "")
        // Without a known account, fail through the callback with code "lansalor_no_account" so the
        // caller can fall back to signin(). This also keeps the account!! below from throwing.
        if (account==null) {
            LogManager.log(LogManager.LEVEL.WARNING,this.javaClass.simpleName, "acquireTokenSilen", "No account known")
            callback.callbackAuthManagerAuthenticateError(
                exception = MsalClientException("lansalor_no_account", "No account known")
            )
            return
        }

        LogManager.log(LogManager.LEVEL.DEBUG,this.javaClass.simpleName, "acquireTokenSilent",
            "Account " + account + "?.authority")

        // The authority of the stored account is passed to MSAL together with the shared scopes
        // for the silent request.
        oauthApplication!!.acquireTokenSilentAsync(SCOPES, account!!.authority,
            object : SilentAuthenticationCallback {
                override fun onSuccess(authenticationResult: IAuthenticationResult) {
                    LogManager.log(LogManager.LEVEL.DEBUG,"AuthManager", "acquireTokenSilent",
                        "acquireTokenSilentAsync.onSuccess")
                    handleAuthenticationResult(authenticationResult, callback)
                }

                override fun onError(exception: MsalException?) {
                    LogManager.log(LogManager.LEVEL.DEBUG,"AuthManager", "acquireTokenSilent",
                        "acquireTokenSilentAsync.onError: " + exception)
                    // Errors are passed on without a retry; according to the class usage notes,
                    // the caller then tries acquireTokenInteractively().
                    callback.callbackAuthManagerAuthenticateError(exception)
                }
            })
    }

    /**
     * acquireTokenInteractively: Acquire authentication token interactively for the known account
     *
     * @param: callback Returns callbackAuthManagerAuthenticateSuccess if account is known else
     *          callbackAuthManagerAuthenticateError is used
     */
    fun acquireTokenInteractively(activity: Activity, callback: IAuthManagerAuthenticateCallback) {
        LogManager.log(LogManager.LEVEL.DEBUG,this.javaClass.simpleName, "acquireTokenInteractively", "")
        // Same guard and error code as acquireTokenSilent. Here the stored account is only
        // checked; it is not passed to acquireToken.
        if (account == null) {
            LogManager.log(LogManager.LEVEL.DEBUG,this.javaClass.simpleName, "acquireTokenInteractively",
                "No account known")
            callback.callbackAuthManagerAuthenticateError(
                exception = MsalClientException("lansalor_no_account", "No account known")
            )
            return
        }

        LogManager.log(LogManager.LEVEL.DEBUG,this.javaClass.simpleName, "acquireTokenInteractively",
            "Account account?.authority")

        // Shows the interactive UI on the given activity. On success account and accessToken are
        // replaced, just as after signin.
        oauthApplication!!.acquireToken(activity, SCOPES,
            object : AuthenticationCallback {
                override fun onSuccess(authenticationResult: IAuthenticationResult) {
                    LogManager.log(LogManager.LEVEL.DEBUG,"AuthManager", "acquireTokenInteractively",
                        "acquireToken.onSuccess")
                    handleAuthenticationResult(authenticationResult, callback)
                }

                override fun onError(exception: MsalException?) {
                    LogManager.log(LogManager.LEVEL.DEBUG,"AuthManager", "acquireTokenInteractively",
                        "acquireToken.onError: " + exception)

                    callback.callbackAuthManagerAuthenticateError(exception)
                }

                override fun onCancel() {
                    LogManager.log(LogManager.LEVEL.DEBUG,"AuthManager", "acquireTokenInteractively",
                        "acquireToken.onCancel")
                    callback.callbackAuthManagerAuthenticateCanceled()
                }
            })
    }

    // Stores account and token of a successful authentication and reports it to the callback
    internal fun handleAuthenticationResult(authenticationResult: IAuthenticationResult, callback: IAuthManagerAuthenticateCallback) {
        // Overwrites the shared account with the one MSAL returned, so the account from the latest
        // authentication wins.
        account = authenticationResult.account
        accessToken = authenticationResult.accessToken
        LogManager.log(LogManager.LEVEL.DEBUG,this.javaClass.simpleName, "handleAuthenticationResult",
            "Account " + account?.username+" AccessToken " + hash(accessToken)+" Till "+SDF_HHMMSS.format(authenticationResult.expiresOn.time))
        // Runs after both fields are set, so the callback can read AuthManager.accessToken
        // straight away.
        callback.callbackAuthManagerAuthenticateSuccess(authenticationResult)
    }

    // Base64 SHA digest of a value, so tokens are never logged in clear text
    private fun hash(s: String?): String {
        // A missing token is logged as "-" rather than passed to the digest.
        if (s == null) {
            return "-"
        }

        // "SHA" names SHA-1 in the standard Java providers, which gives a 20-byte digest.
        val md = MessageDigest.getInstance("SHA")
        md.update(s.toByteArray(Charset.forName("utf-8")))
        // The 20 bytes encode to 28 Base64 characters, with one "=" of padding. Base64.DEFAULT
        // also adds a trailing line break, which shows up inside the log message.
        return Base64.encodeToString(md.digest(), Base64.DEFAULT)
    }}

/*
 * Runs one background thread that, while the network is connected, the thermal state is ok and
 * communication is not paused, picks the first subscriber in priority order that has pending work
 * and starts it, with at most one job at a time. Starting a job sets isBusy and launches
 * authenticateAndWorkSubscriber on the main dispatcher. That method checks internet access, gets a
 * token silently or interactively, then runs the subscriber's doCommunicatorWork on the IO
 * dispatcher. No new job starts until finishedSubscriberWorking clears isBusy, and that call also
 * resets or doubles the delay. Monitor callbacks write volatile flags that the loop polls, and
 * start must be called before any work happens.
 */
package com.lansalor.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.activities.WelcomeActivity
import com.lansalor.client.monitors.NetworkMonitor
import com.lansalor.client.monitors.ThermalStatusMonitor
import com.lansalor.client.utils.AppLifecycleWatcher
import com.lansalor.client.utils.LogManager
import com.lansalor.client.utils.LoginDialog
import com.lansalor.client.utils.StringUtils
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalUiRequiredException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Class for communication stuff.
 *
 * It has an inner thread which goes through registered subscribers and starts their work.
 * There is only one communication going on at the time, subscribers are ordered by their prio.
 * There is a backoff.
 */
object Communicator : NetworkMonitor.NetworkListener, AppLifecycleWatcher.AppLifecycleStateChangedListener, Runnable, ThermalStatusMonitor.ThermalStatusChangeListener {

    // ==================== Data ==================================

    val HOST_ACC = "https://gateway-test.acme.example"
    /**
     * Used for environment "0" and as the fallback for any unrecognised environment value.
     */
    val HOST_PRD = "https://gateway.acme.example"
    /**
     * DELAY_MIN is both the reset value after a success and the step in which the loop sleeps;
     * failures double the delay up to DELAY_MAX, so 3000, 6000, 12000, 24000, 48000, then 60000.
     */
    val DELAY_MIN = 3000L
    val DELAY_MAX = 60000L
    /**
     * The same id creates the channel and builds the notification, so both must match; on Android
     * 8+ a channel keeps its importance once created.
     */
    val NOTIFICATION_CHANNEL_ID = "lansalor_recorder_channel_id_02"
    /**
     * A non-forced logState call within this many milliseconds of the previous log is dropped.
     */
    val LOG_STATE_SCHEDULE = 60000 // 60 seconds
    /**
     * Passed to NetworkMonitor.hasInternet, which authenticateAndWorkSubscriber waits on off the
     * main thread.
     */
    val HTTP_TIMEOUT = 20000 // 20 seconds

    /**
     * The host for gateway.
     */
    var host = ""
        /**
         * Written only by determineHost, so it always reflects the environment preference at the
         * last call.
         */
        private set

    /**
     * Flag indicating if network is connected.
     */
    @Volatile private var isNetworkConnected : Boolean = false

    /**
     * Flag indicating if thermal state is ok.
     */
    @Volatile private var isThermallyOk : Boolean = false

    /**
     * Flag indicating if communication is paused.
     */
    @Volatile private var isPaused: Boolean = true

    /**
     * Flag indicating if working.
     */
    @Volatile private var isBusy: Boolean = false

    /**
     * Flag indicating that there is a request for working.
     * The loop wakes up earlier then.
     */
    @Volatile private var requestWakeup: Boolean = false

    /**
     * Delay for repeated communication.
     */
    private var delay: Long = DELAY_MIN

    /**
     * List of subscribers for communication.
     */
    private val subscribers = CopyOnWriteArrayList<CommunicatorSubscriber>()

    /**
     * Exception for which we want to show "login again" dialog but app was in background.
     */
    private var signoutExceptionToShow: Exception? = null

    /**
     * Timestamp when there was last logging of state.
     * In order to not flood logfile.
     */
    private var logStateMS: Long = 0

    /**
     * Run thread which does checks and starts jobs.
     */
    private val loop = Thread(this)

    // ==================== Inits and destructors ==================================

    init {
        // The thread starts immediately, but with isPaused true runImpl only polls once per
        // second.
        LogManager.log(LogManager.LEVEL.INFO, "Communicator", "init", "")
        loop.start()

        // Referencing these Kotlin objects forces their initialization now.
        Uploader.toString()
        RecordingRulesManager.toString()

        // Network and lifecycle listeners are registered at init; start registers the network
        // listener again after stop has removed it.
        NetworkMonitor.requestListen(this, true)
        AppLifecycleWatcher.requestListen(this, true)

        // determineHost and the preference listener read MainActivity.context!!, so this object
        // must not be first used before that context is set.
        determineHost()
    }

    /**
     * Kept as a property so the same instance can be registered and unregistered;
     * SharedPreferences holds listeners weakly, so an inline lambda could be dropped.
     */
    private val onSharedPreferenceChangeListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        // The key string is resolved once, when the object is created.
        val keyEnvironment = MainActivity.context!!.getString(R.string.pref_upload_environment_key)

        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            // Changes to any other key are ignored.
            if (keyEnvironment == key) determineHost()
        }
    }

    /**
     * Maps the stored environment preference to a host: "0" gives HOST_PRD, "1" gives HOST_ACC,
     * and anything else is logged and falls back to HOST_PRD. A missing preference uses the
     * resource default.
     */
    private fun determineHost() {
        LogManager.log(LogManager.LEVEL.INFO, "Communicator", "determineHost", "")

        val context = MainActivity.context!!
        val preferenceKeyEnvironment = context.getString(R.string.pref_upload_environment_key)
        val pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.context!!)
        val defaultValue = context.getString(R.string.pref_upload_environment_default)
        val environment = pref?.getString(preferenceKeyEnvironment, defaultValue)!!

        if ("0" == environment) {
            host = HOST_PRD
        } else if ("1" == environment) {
            host = HOST_ACC
        } else {
            LogManager.log(LogManager.LEVEL.WARNING, "Communicator", "determineHost", "Not implemented value " + environment)
            host = HOST_PRD
        }
    }

    /**
     * Showing the postponed login here means the dialog appears only while the UI is visible.
     */
    override fun onAppLifecycleForeground() {
        LogManager.log(LogManager.LEVEL.DEBUG, "Communicator", "onAppLifecycleForeground", "signoutExceptionToShow="+signoutExceptionToShow)

        if (signoutExceptionToShow != null) {
            handlePostponedSignout()
        }
    }

    override fun onAppLifecycleBackground() {
        LogManager.log(LogManager.LEVEL.DEBUG, "Communicator", "onAppLifecycleBackground", "")
    }

    /**
     * Subscribers subscribe for communication.
     * They have methods which will get called when appropriate.
     *
     * Them in list sorted by prio.
     *
     * @param subscriber New subscriber.
     */
    @Synchronized fun subscribe(subscriber: CommunicatorSubscriber) {
        LogManager.log(LogManager.LEVEL.TRACE, "Communicator", "subscriber", subscriber.javaClass.simpleName.toString())

        var index = 0
        for (s in subscribers) {
            if (s.javaClass.simpleName == subscriber.javaClass.simpleName) {
                LogManager.log(LogManager.LEVEL.WARNING, "Communicator", "subscriber", "Rejecting " + subscriber.javaClass.simpleName)
                return
            }
            index++
        }

        index = 0
        for (s in subscribers) {
            if (subscriber.communicatorWorkPrio < s.communicatorWorkPrio) {
                subscribers.add(index, subscriber)
                LogManager.log(LogManager.LEVEL.DEBUG, "Communicator", "subscriber", subscriber.javaClass.simpleName + " at #" + index)
                return
            }
            index++
        }

        // Reached when the list is empty or no entry has a greater prio.
        subscribers.add(subscriber)
        LogManager.log(LogManager.LEVEL.DEBUG, "Communicator", "subscriber", subscriber.javaClass.simpleName + " at #" + (subscribers.size - 1))
    }

    /**
     * Log current state.
     *
     * Rate limited unless forced.
     *
     * @param context String explaining logs context.
     * @param force True if should log even if not yet expired.
     */
    private fun logState(context: String, force : Boolean = false) {
        // Forced calls bypass the limit and also restart the 60-second window.
        if (!force && (System.currentTimeMillis() <= logStateMS + LOG_STATE_SCHEDULE)) return

        val level = if (force) LogManager.LEVEL.INFO else LogManager.LEVEL.DEBUG

        var hasWork = ""
        for (s in subscribers) {
            // Building this string calls hasCommunicatorWork on every subscriber, so each log
            // triggers those checks.
            hasWork += s.javaClass.simpleName + ":" + s.hasCommunicatorWork() + " "
        }

        LogManager.log(level, "Communicator", "logState", context+
                ": isNetworkConnected=" + isNetworkConnected +
                " isThermallyOk=" + isThermallyOk +
                " isPaused=" + isPaused +
                " isBusy=" + isBusy +
                " delay=" + delay +
                " signoutExceptionToShow=" + signoutExceptionToShow +
                " hasWork=" + hasWork
        )
        logStateMS = System.currentTimeMillis()
    }

    // ==================== Work ==================================

    fun start() {
        LogManager.log(LogManager.LEVEL.INFO, "Communicator", "start", "")

        // Added again after a stop, which removed it.
        NetworkMonitor.requestListen(this, true)
        // The monitor is started before its current connectivity is read, so isNetworkConnected is
        // correct without waiting for a callback.
        NetworkMonitor.start()
        onNetworkChange(NetworkMonitor.isConnected(this))

        // isThermallyOk only changes through onThermalStatusChange, so no work starts until the
        // thermal monitor reports.
        ThermalStatusMonitor.requestListen(this, true)

        logState("Start", true)

        determineHost()

        val pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.context!!)
        // Registered on every start call, even when already running.
        pref.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)

        if (!isPaused) return

        // Unpausing last means the loop sees the network state set above before it can start work.
        isPaused = false
    }

    /**
     * The preference listener is removed on every call, but the monitors are detached only if
     * communication was running. Pausing stops the loop from starting new jobs and makes
     * shouldAbortWorking report "App is paused"; a job already running is not interrupted here.
     */
    fun stop() {
        LogManager.log(LogManager.LEVEL.INFO, "Communicator", "stop", "")

        logState("Stop", true)

        val pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.context!!)
        pref.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)

        if (isPaused) return

        ThermalStatusMonitor.requestListen(this, false)

        NetworkMonitor.requestListen(this, false)
        NetworkMonitor.stop()

        isPaused = true
    }

    /**
     * Inform that the configuration of a subscriber has changed.
     * The network monitor is informed and the loop is woken up.
     */
    fun informSubscriberConfigurationChange(subscriber: CommunicatorSubscriber) {
        LogManager.log(LogManager.LEVEL.INFO, "Communicator", "informSubscriberConfigurationChange", subscriber.javaClass.simpleName.toString())

        NetworkMonitor.informConfigurationChange(this)
        // Makes the loop re-evaluate at its next DELAY_MIN step instead of waiting out the full
        // delay.
        requestWakeup()
    }

    override fun onNetworkChange(connected: Boolean) {
        LogManager.log(LogManager.LEVEL.INFO, "Communicator", "onNetworkChange", connected.toString())
        isNetworkConnected = connected

        logState("onNetworkChange", true)
    }

    /**
     * True if at least one subscriber allows cellular; false for an empty list.
     */
    override fun getNetworkAllowCellular() : Boolean {
        var allowCellular = false
        for (s in subscribers) {
            if (s.communicatorWorkAllowCellular) allowCellular = true
        }

        return allowCellular
    }

    override fun onThermalStatusChange(isThermallyOk: Boolean) {
        // The log shows the old value, then the new one.
        LogManager.log(LogManager.LEVEL.INFO, "Communicator", "onThermalStatusChange", this.isThermallyOk.toString() + " > " + isThermallyOk)
        this.isThermallyOk = isThermallyOk
    }

    /**
     * Any Throwable from runImpl, including an InterruptedException from its sleeps, is logged and
     * runImpl restarted after a pause of 4000, 8000, 16000, 32000, then 60000 ms. The pause is
     * never reset, because runImpl does not return normally.
     */
    override fun run() {
        var sleep = 4000L
        while (true) {
            try {
                runImpl()
            } catch (t: Throwable) {
                LogManager.log(LogManager.LEVEL.FATAL, "Communicator", "run", StringUtils.asString(t))
                Thread.sleep(sleep)
                sleep = Math.min(2 * sleep, 60000L)
            }
        }
    }


    /**
     * The outer loop polls once a second while work is not allowed. Each inner pass starts at most
     * one job and then sleeps for delay. If the job is still running after the sleep, isBusy sends
     * control back to the one-second poll, so delay acts as a minimum gap between job starts,
     * measured from the start.
     */
    private fun runImpl() {
        LogManager.log(LogManager.LEVEL.INFO, "Communicator", "runImpl", "")

        while (true) {
            Thread.sleep(1000)
            logState("runImpl")

            while (isNetworkConnected && isThermallyOk && !isPaused && !isBusy) {
                logState("runImpl (inner)")

                // With only cellular up, subscribers that do not allow cellular are skipped before
                // their hasCommunicatorWork is called.
                val isOnlyCellularConnected = NetworkMonitor.isConnectedCellular && !NetworkMonitor.isConnectedWifi

                var openSubscriber : CommunicatorSubscriber? = null
                for (s in subscribers) {
                    if (isOnlyCellularConnected && !s.communicatorWorkAllowCellular) continue
                    // Once a subscriber is chosen, the short-circuit stops hasCommunicatorWork
                    // being called on the rest, so the first eligible entry in priority order
                    // wins.
                    if (openSubscriber == null && s.hasCommunicatorWork()) {
                        openSubscriber = s
                    }
                }
                if (openSubscriber != null) {
                    // Set on this thread before the launch so the inner condition fails on the
                    // next check, whatever the coroutine is doing.
                    isBusy = true
                    val handler = CoroutineExceptionHandler { _, exception ->
                        LogManager.log(LogManager.LEVEL.ERROR, "Communicator", "showSignout", "Exception = $exception")
                        finishedSubscriberWorking(false)
                    }
                    // Runs on the main dispatcher because interactive sign-in and dialogs need the
                    // UI thread; the blocking internet check inside moves to IO.
                    GlobalScope.launch(Dispatchers.Main + handler) {
                        authenticateAndWorkSubscriber(openSubscriber!!)
                    }
                }

                // These snapshots let the sleep loop detect a transition to true, rather than just
                // the current value.
                val hasSignoutExceptionToShow = (signoutExceptionToShow != null)
                val isNetworkConnectedBefore = isNetworkConnected
                val isThermallyOkBefore = isThermallyOk

                // delay is read here, so a finishedSubscriberWorking call after this point affects
                // only the next pass.
                var wake = System.currentTimeMillis() + delay
                // Clears wakeups requested before this point; only a request made during the sleep
                // shortens it.
                requestWakeup = false // Set again if there is another piece of work.
                while (true) {
                    LogManager.log(LogManager.LEVEL.TRACE, "Communicator", "runImpl", "Sleep till " + wake)
                    // Because conditions are checked only after each 3000 ms step, the sleep is
                    // rounded up to whole steps: a delay of 6000 takes two steps, and 60000 takes
                    // twenty.
                    Thread.sleep(DELAY_MIN)

                    logState("runImpl (sleep)")

                    val hasConnectionBack = (!isNetworkConnectedBefore && isNetworkConnected)
                    val isThermallyOkAgain = (!isThermallyOkBefore && isThermallyOk)
                    val hasSignoutExceptionToShowDeleted = (hasSignoutExceptionToShow && signoutExceptionToShow == null)
                    // Besides timeout and explicit wakeup, the sleep ends early when the network
                    // returns, the thermal state recovers, or a pending signout is handled.
                    if (requestWakeup || System.currentTimeMillis() >= wake || hasConnectionBack || isThermallyOkAgain || hasSignoutExceptionToShowDeleted) {
                        requestWakeup = false
                        break
                    }
                }
            }
        }
    }

    /**
     * Work.
     * Acquire access token (silent or interactive) or sign-out.
     * If success then it calls worker object
     *
     * @param subscriber the subscriber which has the job to be done
     */
    internal suspend fun authenticateAndWorkSubscriber(subscriber: CommunicatorSubscriber) {
        // Every failure path either calls finishedSubscriberWorking or hands off to showSignout,
        // which clears or keeps isBusy through its own callbacks.
        LogManager.log(LogManager.LEVEL.DEBUG, "Communicator", "authenticateAndWorkSubscriber", "")

        // No internet counts as a failure and so increases the backoff. The check blocks for up to
        // HTTP_TIMEOUT, so it waits off the main thread.
        if (!withContext(Dispatchers.IO) { NetworkMonitor.hasInternet(HTTP_TIMEOUT) }) {
            LogManager.log(LogManager.LEVEL.WARNING, "Communicator", "authenticateAndWorkSubscriber", "No internet connection")
            finishedSubscriberWorking(false)
            return
        }


        AuthManager.acquireTokenSilent(object : AuthManager.IAuthManagerAuthenticateCallback {
            override fun callbackAuthManagerAuthenticateSuccess(authenticationResult: IAuthenticationResult) {
                LogManager.log(LogManager.LEVEL.INFO, "Communicator", "authenticateAndWorkSubscriber", "AcquireTokenSilent: Success")
                cont()
            }

            override fun callbackAuthManagerAuthenticateError(exception: MsalException?) {
                LogManager.log(LogManager.LEVEL.WARNING, "Communicator", "authenticateAndWorkSubscriber", "AcquireTokenSilent: Error " + exception?.errorCode + ": " + exception)

                // Only an MsalUiRequiredException leads to interactive sign-in, which needs the
                // current activity; any other silent error just counts as a failed attempt.
                if (exception != null && exception is MsalUiRequiredException) {
                    val activity = MainActivity.activity!!
                    AuthManager.acquireTokenInteractively(activity, object : AuthManager.IAuthManagerAuthenticateCallback {
                        override fun callbackAuthManagerAuthenticateSuccess(authenticationResult: IAuthenticationResult) {
                            LogManager.log(LogManager.LEVEL.INFO, "Communicator", "authenticateAndWorkSubscriber", "AcquireTokenInteractively: Success")
                            cont()
                        }

                        override fun callbackAuthManagerAuthenticateError(exception: MsalException?) {
                            LogManager.log(LogManager.LEVEL.WARNING, "Communicator", "authenticateAndWorkSubscriber", "AcquireTokenInteractively: Error " + exception)
                            // A failed interactive sign-in becomes the login dialog or, in the
                            // background, a notification.
                            showSignout(exception ?: Exception("Unknown error"))
                        }

                        override fun callbackAuthManagerAuthenticateCanceled() {
                            LogManager.log(LogManager.LEVEL.WARNING, "Communicator", "authenticateAndWorkSubscriber", "AcquireTokenInteractively: Canceled")
                            finishedSubscriberWorking(false)
                        }
                    })
                    // Returning here prevents the failure call below from clearing isBusy while
                    // the interactive flow is still pending.
                    return
                }

                finishedSubscriberWorking(false)
            }

            override fun callbackAuthManagerAuthenticateCanceled() {
                LogManager.log(LogManager.LEVEL.WARNING, "Communicator", "authenticateAndWorkSubscriber", "AcquireTokenSilent: Canceled")
                finishedSubscriberWorking(false)
                LogManager.log(LogManager.LEVEL.FATAL, "Communicator", "authenticateAndWorkSubscriber", "SYSTEM.EXIT")
                // The process ends here, so the finish call above only affects the log.
                System.exit(0) // terminate application, treat as crash
            }

            private fun cont() {
                // Getting a token means any earlier postponed signout no longer applies, so it and
                // its notification are cleared.
                if (signoutExceptionToShow != null) { // There may be postponed signout from previous iteration.
                    signoutExceptionToShow = null
                    cancelNotification()
                }

                val handler = CoroutineExceptionHandler { _, exception ->
                    LogManager.log(LogManager.LEVEL.ERROR, "Communicator", "authenticateAndWorkSubscriber", "doCommunicatorWork: Exception = $exception")
                    finishedSubscriberWorking(false)
                }
                // Exceptions from doCommunicatorWork reach the handler and count as failures. A
                // normal return does not call finishedSubscriberWorking here, so isBusy stays set
                // until something else calls it. The token is read from AuthManager.accessToken,
                // not from the authentication result.
                GlobalScope.launch(Dispatchers.IO + handler) {
                    subscriber.doCommunicatorWork(AuthManager.accessToken!!)
                }
            }
        })
    }

    /**
     * Check if should abort current execution.
     * This is usually called in long loops in order to prevent unnecessary work when network is not good or app is paused.
     *
     * @return reason for aborting, or empty string if should not abort.
     */
    fun shouldAbortWorking(): String {
        // Checks network, then thermal state, then pause, and returns the first reason found; an
        // empty string means continue. isBusy is not checked.
        LogManager.log(LogManager.LEVEL.TRACE, "Communicator", "shouldAbortWorking", "")

        if (!isNetworkConnected) {
            LogManager.log(LogManager.LEVEL.WARNING, "Communicator", "shouldAbortWorking", "Not connected anymore")
            return "Not connected anymore"
        }
        if (!isThermallyOk) {
            LogManager.log(LogManager.LEVEL.WARNING, "Communicator", "shouldAbortWorking", "Thermal state is bad")
            return "Thermal state is bad"
        }
        if (isPaused) {
            LogManager.log(LogManager.LEVEL.WARNING, "Communicator", "shouldAbortWorking", "App is paused")
            return "App is paused"
        }

        return ""
    }

    /**
     * Ask for wakeup instead of sleeping.
     */
    fun requestWakeup() {
        LogManager.log(LogManager.LEVEL.DEBUG, "Communicator", "requestWakeup", "")
        // Has effect only during the loop's sleep phase, and shortens it to at most one more
        // DELAY_MIN step.
        requestWakeup = true
    }

    /**
     * Subscriber tells communicator that job is finished.
     * If success, it keeps retrying with static minimal delay. If there is some problem, delay is increased.
     * @param success True if the work succeeded.
     * @param delayMax Upper limit for the increased delay.
     */
    fun finishedSubscriberWorking(success : Boolean, delayMax : Long = DELAY_MAX) {
        LogManager.log(LogManager.LEVEL.DEBUG, "Communicator", "finishedSubscriberWorking", success.toString())
        isBusy = false

        if (success) {
            delay = DELAY_MIN
        } else {
            delay = Math.min(delayMax, 2 * delay)
            if (delay > DELAY_MIN) {
                LogManager.log(LogManager.LEVEL.WARNING, "Communicator", "finishedSubscriberWorking", "Delay " + delay)
            }
        }

        logState("finishedSubscriberWorking", true)
    }

    /**
     * Show signout postponed from before because apps was in background.
     * There can be only 1 signout.
     * Only the last exception is stored because all of them are about the same thing...
     */
    private fun handlePostponedSignout() {
        LogManager.log(LogManager.LEVEL.INFO, "Communicator", "handlePostponedSignout", signoutExceptionToShow.toString())

        // While a job runs, the pending signout is dropped along with its notification, and no
        // dialog is shown.
        if (isBusy) {
            signoutExceptionToShow = null
            cancelNotification()

            return
        }

        // Marks communication busy so the loop starts no job while the dialog is up; the dialog
        // callbacks clear it through finishedSubscriberWorking.
        isBusy = true

        val e = signoutExceptionToShow!!
        showSignout(e)
        signoutExceptionToShow = null
        cancelNotification()
    }

    /**
     * Show "login again" dialog.
     * If app was in background at the time, show notification and store exception for later handling in onAppLifecycleForeground.
     * @param exception the exception from upload for the dialog
     */
    internal fun showSignout(exception: Exception) {
        LogManager.log(LogManager.LEVEL.DEBUG, "Communicator", "showSignout", exception.toString() + " " + AppLifecycleWatcher.isOnForeground)

        if (!AppLifecycleWatcher.isOnForeground) {
            // Exception does not override equals, so this compares identity: the same exception
            // object is not notified twice.
            if (exception != signoutExceptionToShow) {
                showNotification(exception)
                signoutExceptionToShow = exception
            }

            finishedSubscriberWorking(false, DELAY_MAX) // isBusy usually already false here
            return
        }

        val handler = CoroutineExceptionHandler { _, exception ->
            LogManager.log(LogManager.LEVEL.ERROR, "Communicator", "showSignout", "Exception = $exception")
            finishedSubscriberWorking(false)
        }
        GlobalScope.launch(Dispatchers.Main + handler) {
            val activity = MainActivity.activity!!
            val loginDialog = LoginDialog(MainActivity.context!!, activity, LoginDialog.REASON.ACQUIRETOKEN, object : LoginDialog.CALLBACK {

                override fun callbackSuccess() {
                    LogManager.log(LogManager.LEVEL.DEBUG, "Communicator", "showSignout", "Success")

                    finishedSubscriberWorking(true)

                    // After a successful login the app restarts at WelcomeActivity and closes the
                    // current activity.
                    activity.startActivity(Intent(activity, WelcomeActivity::class.java))
                    activity.finish()
                }

                override fun callbackError(exception: Exception?) {
                    LogManager.log(LogManager.LEVEL.WARNING, "Communicator", "showSignout", "Error " + exception)

                    AlertDialog.Builder(MainActivity.context!!)
                        .setTitle(MainActivity.context!!.getString(R.string.uploader_signout_error_title))
                        .setMessage(MainActivity.context!!.getString(R.string.uploader_signout_error_message, exception?.message))
                        .setPositiveButton(R.string.general_ok) { _: DialogInterface?, _: Int -> finishedSubscriberWorking(true) }
                        .show()
                }

                override fun callbackCanceled() {
                    LogManager.log(LogManager.LEVEL.DEBUG, "Communicator", "showSignout", "Canceled")

                    finishedSubscriberWorking(true)
                }
            })
            loginDialog.reasonErrorMessage = exception.localizedMessage
            loginDialog.show()
        }
    }

    /**
     * Cancel notification for errors emitted during upload attempts.
     */
    internal fun cancelNotification() {
        LogManager.log(LogManager.LEVEL.INFO, "Communicator", "cancelNotification", "")

        val notificationManager = MainActivity.context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Id 0 matches the id used in showNotification.
        notificationManager.cancel(0)
    }

    /**
     * Show notification for errors emitted during upload attempts.
     * This can be triggered by other telegrams coming.
     * Therefore there is separate notification channel coded.
     */
    private fun showNotification(exception: Exception) {
        LogManager.log(LogManager.LEVEL.INFO, "Communicator", "showNotification", exception.toString())

        val notificationIntent = Intent(MainActivity.context!!, MainActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        PendingIntent.getActivity(MainActivity.context!!, 0, notificationIntent, 0)

        val fullScreenIntent = Intent(MainActivity.context!!, MainActivity::class.java)
        val fullScreenIntentPending = PendingIntent.getActivity(MainActivity.context!!, 0, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val mNotificationManager = MainActivity.context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, "Upload errors", NotificationManager.IMPORTANCE_HIGH)
            mChannel.description = "Acme Recorder"
            mChannel.setSound(null, null)
            mChannel.setShowBadge(false)
            mChannel.lightColor = Color.RED
            mChannel.enableLights(true)
            mChannel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC

            mNotificationManager.createNotificationChannel(mChannel)
        }

        val mBuilder = NotificationCompat.Builder(MainActivity.context!!, NOTIFICATION_CHANNEL_ID)
        val notification = mBuilder
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setLights(Color.RED, 5000, 100)
                .setContentTitle("Upload error")
                .setStyle(NotificationCompat.BigTextStyle().bigText(exception.toString()))
                .setSmallIcon(R.drawable.notification_icon_small)
                .setPriority(Notification.PRIORITY_MAX)
                .setFullScreenIntent(fullScreenIntentPending, true)
                .setSound(null)
                .setColor(Color.RED)
                .build()
        mNotificationManager.notify(0, notification)
    }

    // ==================== Types ==================================

    interface CommunicatorSubscriber {
        /**
         * Lower values are placed earlier by subscribe and so are picked first.
         */
        val communicatorWorkPrio: Int

        /**
         * When only cellular is connected, a subscriber with false here is never picked; any true
         * value also makes getNetworkAllowCellular return true.
         */
        val communicatorWorkAllowCellular: Boolean

        fun hasCommunicatorWork(): Boolean

        /**
         * Once it returns normally, finishedSubscriberWorking must still be called for the loop to
         * start another job.
         */
        fun doCommunicatorWork(accessToken: String)
    }
}

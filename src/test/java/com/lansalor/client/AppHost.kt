package com.lansalor.client

import android.Manifest
import android.app.Activity
import android.app.Service
import org.robolectric.android.controller.ServiceController
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.location.LocationManager
import com.lansalor.client.model.db.Picture
import com.lansalor.client.model.db.Track
import kotlinx.coroutines.runBlocking
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import androidx.preference.PreferenceManager
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.lansalor.client.activities.SplashScreenActivity
import com.lansalor.client.host.CameraStandIn
import com.lansalor.client.host.GatewayStandIn
import java.nio.file.Paths
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The launcher's part: starts SplashScreenActivity as the launcher does, then each activity that the
 * one on screen starts, until none is started; returns the activity that is left on screen.
 */
object AppHost {
    val PERMISSIONS = arrayOf(Manifest.permission.USE_FULL_SCREEN_INTENT, Manifest.permission.WAKE_LOCK,
        Manifest.permission.BLUETOOTH, Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.CAMERA,
        Manifest.permission.INTERNET, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE)

    /** The controller of the activity that launch() left on screen, for pause, resume and destroy. */
    lateinit var controller: ActivityController<out Activity>

    /** The services the app started and the system runs, by class. */
    val services = HashMap<String, ServiceController<out Service>>()

    /** The system's part for services: creates and starts those the app started, destroys those it stopped. */
    fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val started = app.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(started.component!!.className) as Class<Service>
            services.getOrPut(type.name) { Robolectric.buildService(type, started).create() }.withIntent(started).startCommand(0, 1)
        }
        while (true) {
            val stopped = app.nextStoppedService ?: break
            services.remove(stopped.component!!.className)?.destroy()
        }
    }

    fun launch(): Activity {
        CameraStandIn.install(RuntimeEnvironment.getApplication())
        controller = Robolectric.buildActivity(SplashScreenActivity::class.java).setup()
        return follow()
    }

    /** Starts each activity that the one on screen starts, as the system does, until none is started; returns the one left. */
    fun follow(): Activity {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            runServices()
            val next = shadowOf(controller.get()).nextStartedActivity ?: return controller.get()
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            controller = Robolectric.buildActivity(type, next).setup()
        }
    }

    private var lastFix = 0L

    /** A GPS fix as the device's location service reports it, handed to the app's listeners; fixes come at least a second apart, as the app asks for at most one a second and quicker ones are dropped. */
    fun fix(lat: Double, lon: Double) {
        Thread.sleep(maxOf(0L, lastFix + 1050 - System.currentTimeMillis()))
        lastFix = System.currentTimeMillis()
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; altitude = 12.0; speed = 10f; bearing = 90f; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = System.nanoTime()
        }
        shadowOf(Looper.getMainLooper()).idle() // a listener's registration the app has posted comes first
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A fix that the recorder takes a picture for; returns once the picture is saved and its request ended. */
    fun picture(lat: Double, lon: Double) {
        waitUntil("recorder idle") { Recorder.requests.isEmpty() }
        val saved = savedPictures().size
        fix(lat, lon)
        waitUntil("picture at $lat,$lon") { savedPictures().size == saved + 1 && Recorder.requests.isEmpty() }
    }

    /** Submits a picture request as the user would and returns the error the recorder ended it with. */
    fun requestPicture(): Exception? {
        var ended = false
        var error: Exception? = null
        Recorder.submitRequest(Recorder.Request(Recorder.Request.INVOKER.USER, Recorder.Request.ACTION.RECORD_PICTURE, null,
            object : Recorder.Request.Callback {
                override fun onStart() {}
                override fun onUpdate(event: Recorder.Request.EVENT, vararg objects: Any?) {}
                override fun onEnd(exception: java.lang.Exception?) { error = exception; ended = true }
                override fun onReject() { ended = true }
            }))
        waitUntil("picture request ended") { ended }
        return error
    }

    fun tracks(): List<Track> = runBlocking { DataManager.getTracks() }

    fun pictures(track: Track): List<Picture> = runBlocking {
        DataManager.getPictureIds(track.uid).map { DataManager.getPicture(it) }
    }

    /** Pictures whose JPEG has been saved. */
    fun savedPictures(): List<Picture> = tracks().flatMap { pictures(it) }.filter { it.size > 0 }

    /** Records one track with a picture at each of the given latitudes, west of the hole in the test rules, from the recorder screen. */
    fun recordTrack(main: Activity, vararg latitudes: Double) {
        click(main, R.id.button_start)
        waitUntil("recording") { Recorder.isRecording }
        for (lat in latitudes) picture(lat, 4.5)
        click(main, R.id.button_stop)
        waitUntil("stopped") { !Recorder.isRecording && main.findViewById<View>(R.id.button_start).isShown }
    }

    /** A returning user on the recorder screen, recording. */
    fun recording(): Activity {
        returningUser()
        val main = launch()
        click(main, R.id.button_start)
        waitUntil("recording") { Recorder.isRecording && main.findViewById<View>(R.id.button_stop).isShown }
        return main
    }

    /** A user who went through the welcome screens before: flags stored, permissions granted, signed in. */
    fun returningUser(vararg extraPermissions: String) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*PERMISSIONS, *extraPermissions)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("introduction_read", true)
            .putBoolean("usertermsconditions_read", true).putBoolean("privacypolicy_read", true).commit()
        PublicClientApplication.createSingleAccountPublicClientApplication(app, R.raw.oauth2,
            object : IPublicClientApplication.ISingleAccountApplicationCreatedListener {
                override fun onCreated(application: ISingleAccountPublicClientApplication) {
                    application.signIn(null, "", AuthManager.SCOPES, object : AuthenticationCallback {
                        override fun onSuccess(authenticationResult: IAuthenticationResult) {}
                        override fun onError(exception: MsalException?) = throw AssertionError(exception)
                        override fun onCancel() {}
                    })
                }
                override fun onError(exception: MsalException) = throw AssertionError(exception)
            })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The gateway stand-in with the recording rules of the test data. */
    fun startGateway(): GatewayStandIn = GatewayStandIn.start(Paths.get("src/test/resources/gateway/recordingrules.geojson"))

    /** The device's default network becomes Wi-Fi with internet. */
    fun onWifi() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
    }

    /** Recording rules held the way the app stores a download. */
    fun holdRules(json: String) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("rules", json).putLong("rulesTS", System.currentTimeMillis()).commit()
    }

    /** Lets the main looper and the app's background work run until the condition holds. */
    fun waitUntil(what: String, seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private var lastClick = 0L

    /** A user's tap; taps come at least 550 ms apart, as the recorder ignores quicker ones. Without idle, what the tap posted has not run yet. */
    fun click(activity: Activity, id: Int, idle: Boolean = true) {
        Thread.sleep(maxOf(0L, lastClick + 550 - System.currentTimeMillis()))
        lastClick = System.currentTimeMillis()
        val view = activity.findViewById<View>(id)
        if (!view.isShown) throw AssertionError("view ${activity.resources.getResourceEntryName(id)} is not shown")
        view.performClick()
        if (idle) shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens a screen from the recorder's menu and returns its fragment. */
    inline fun <reified T : Fragment> openFromMenu(main: Activity, item: Int): T {
        click(main, R.id.button_menu)
        click(main, item)
        waitUntil("${T::class.java.simpleName} open") { fragment(main) is T }
        return fragment(main) as T
    }

    /** The fragment the activity's navigation host shows. */
    fun fragment(activity: Activity): Fragment? =
        (activity as FragmentActivity).supportFragmentManager.fragments.firstOrNull()?.childFragmentManager?.primaryNavigationFragment

    /** The message of the dialog on screen, or null when none shows. */
    fun dialogMessage(): String? {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return null
        return dialog.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    /** The texts the user sees, buttons marked as such, in layout order. */
    fun visibleTexts(activity: Activity): List<String> {
        val texts = ArrayList<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank())
                texts.add(if (view is Button) "[${view.text}]" else view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }
}

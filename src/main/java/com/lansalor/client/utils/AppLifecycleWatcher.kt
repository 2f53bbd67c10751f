/*
 * Tracks whether any activity of the app is in the foreground by remembering the hash code of the
 * last started and last resumed activity, and notifies registered listeners on the transitions. A
 * foreground event fires when an activity starts or resumes while no started activity is recorded;
 * a background event fires only when the recorded activity stops.
 */
package com.lansalor.client.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

object AppLifecycleWatcher : Application.ActivityLifecycleCallbacks {

    interface AppLifecycleStateChangedListener {
        fun onAppLifecycleForeground()
        fun onAppLifecycleBackground()
    }

    private var listeners = ArrayList<AppLifecycleStateChangedListener>()

    /**
     * Adding an already registered listener or removing an unknown one does nothing, so each
     * listener appears at most once.
     */
    @Synchronized
    fun requestListen(listener: AppLifecycleStateChangedListener, add: Boolean) {
        if (add) {
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        } else {
            if (listeners.contains(listener)) {
                listeners.remove(listener)
            }
        }
    }

    var isOnForeground = false
        private set
    private var started: Int? = null
    private var resumed: Int? = null

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        isOnForeground = true
        if (started == null) {
            listeners.forEach { listener -> listener.onAppLifecycleForeground() }
        }
        // Switching from activity A to B starts B before A stops, so started becomes B and A's
        // later stop does not match, avoiding a background event between them.
        started = activity.hashCode()
    }

    override fun onActivityResumed(activity: Activity) {
        isOnForeground = true
        // A resume that follows its own start finds started already set, so listeners hear of the
        // foreground only once.
        if (started == null) {
            listeners.forEach { listener -> listener.onAppLifecycleForeground() }
        }
        started = activity.hashCode()
        resumed = activity.hashCode()
    }

    override fun onActivityPaused(activity: Activity) {
        val hashCode = activity.hashCode()
        if (resumed != null && resumed == hashCode) {
            resumed = null
        }
    }

    override fun onActivityStopped(activity: Activity) {
        val hashCode = activity.hashCode()
        if (started != null && started == hashCode) {
            isOnForeground = false
            started = null
            listeners.forEach { listener -> listener.onAppLifecycleBackground() }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle?) {}
    override fun onActivityDestroyed(activity: Activity) {}

    val isAppStarted: Boolean
        get() = started != null
    val isAppResumed: Boolean
        get() = resumed != null

}

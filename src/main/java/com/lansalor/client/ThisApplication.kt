/*
 * Application subclass that stores itself as a global instance and registers AppLifecycleWatcher
 * for activity callbacks.
 */
package com.lansalor.client

import android.app.Application

import com.lansalor.client.utils.AppLifecycleWatcher

class ThisApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        registerActivityLifecycleCallbacks(AppLifecycleWatcher)
    }

    override fun onTerminate() {
        super.onTerminate()
        unregisterActivityLifecycleCallbacks(AppLifecycleWatcher)
    }

    companion object {
        /**
         * Set in onCreate, so reading it before then throws UninitializedPropertyAccessException.
         */
        lateinit var instance: ThisApplication
            private set
    }
}

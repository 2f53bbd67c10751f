package com.lansalor.client

import com.lansalor.client.host.GatewayStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start under Robolectric, its host here: starts the gateway and camera stand-ins, launches
 * the app as the launcher does and prints where it lands and what the screen shows.
 * Run it with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        AppHost.startGateway()
        try {
            val activity = AppHost.launch()
            println("Screen: ${activity.javaClass.simpleName}")
            AppHost.visibleTexts(activity).forEach { println("  $it") }
        } finally {
            GatewayStandIn.stop()
        }
    }
}

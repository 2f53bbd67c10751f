package com.lansalor.client

import androidx.camera.lifecycle.ProcessCameraProvider
import com.lansalor.client.host.GatewayStandIn
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass

/** A test of the app in its host: CameraX is shut down after each test, as it outlives one otherwise. */
abstract class AppTest {
    @After
    fun shutDownCamera() {
        ProcessCameraProvider.shutdown()
    }
}

/** A test that talks to the gateway stand-in, which runs for the whole test class. */
abstract class GatewayTest : AppTest() {
    companion object {
        lateinit var gateway: GatewayStandIn

        @JvmStatic @BeforeClass
        fun startGateway() {
            gateway = AppHost.startGateway()
        }

        @JvmStatic @AfterClass
        fun stopGateway() = GatewayStandIn.stop()
    }
}

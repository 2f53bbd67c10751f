/*
 * Shows the welcome screen: onCreate inflates the welcome layout and looks up its fragment
 * container. Each onResume reapplies the window settings, replacing a translucent status bar with
 * a transparent one drawn by the window, requesting dark status-bar icons and laying content out
 * under the status bar.
 */
package com.lansalor.client.activities

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.lansalor.client.R
import com.lansalor.client.utils.LogManager

private const val IMMERSIVE_FLAG_TIMEOUT = 500L

class WelcomeActivity : AppCompatActivity() {

    private lateinit var container: FrameLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LogManager.log(LogManager.LEVEL.DEBUG, "WelcomeActivity", "onCreate", "")
        setContentView(R.layout.activity_welcome)
        container = findViewById(R.id.fragment_container_welcome)

    }

    override fun onResume() {
        super.onResume()
        LogManager.log(LogManager.LEVEL.DEBUG, "WelcomeActivity", "onResume", "")
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // setStatusBarColor takes effect only because FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set and
        // FLAG_TRANSLUCENT_STATUS is cleared on the lines above, so the flags must be changed
        // before the colour is set.
        window.setStatusBarColor(Color.TRANSPARENT)
    }
}

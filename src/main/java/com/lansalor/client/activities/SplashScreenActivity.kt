/*
 * Acts as a pass-through launcher: onCreate starts WelcomeActivity and finishes itself at once, so
 * it does not stay on the back stack. onResume applies the same edge-to-edge status bar settings
 * as the other activities, here with a transparent status bar and without the light-icon flag.
 */
package com.lansalor.client.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.lansalor.client.utils.LogManager

class SplashScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, WelcomeActivity::class.java))
        finish()
    }

    override fun onResume() {
        super.onResume()
        LogManager.log(LogManager.LEVEL.DEBUG, "SplashScreenActivity", "onResume", "")
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.setStatusBarColor(Color.TRANSPARENT)
    }
}

/*
 * Shows a splash layout drawn edge to edge behind the system bars, with light bar icons for a dark
 * background, then opens MainActivity after 1.5 seconds and finishes itself.
 */
package com.lordetia.app.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.lordetia.app.R

class SplashActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())
    private val launchMain =
        Runnable {
            // Skips the launch if the activity is already finishing or destroyed, for example when
            // the user left during the delay.
            if (!isFinishing && !isDestroyed) {
                startActivity(
                    Intent(this, MainActivity::class.java),
                )
                finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The splash theme is set in code before setContentView so that the layout inflates with
        // it.
        setTheme(R.style.Theme_Quavelia_Splash)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView)?.apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        setContentView(R.layout.activity_splash)
        handler.postDelayed(launchMain, SPLASH_DURATION_MS)
    }

    override fun onDestroy() {
        // Removing the pending runnable stops a destroyed splash from starting MainActivity later.
        handler.removeCallbacks(launchMain)
        super.onDestroy()
    }

    private companion object {
        const val SPLASH_DURATION_MS = 1_500L
    }
}

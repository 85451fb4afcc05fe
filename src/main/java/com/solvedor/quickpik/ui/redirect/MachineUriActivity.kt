/*
 * Handles an incoming link on resume: without a stored shortId it opens the splash screen and
 * closes the task, otherwise it opens the scanner with the code from a /machine/<code> path, or
 * null for other paths.
 */
package com.solvedor.quickpik.ui.redirect

import androidx.appcompat.app.AppCompatActivity
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.ui.scanner.BarcodeScanner
import com.solvedor.quickpik.ui.scanner.ScannerActivity
import com.solvedor.quickpik.ui.splash.SplashActivity

class MachineUriActivity : AppCompatActivity() {
    override fun onResume() {
        super.onResume()

        val shortId = Storage.shortId
        val uri = intent.data

        when {
            shortId == null -> SplashActivity.open(this).also { finishAffinity() }
            uri != null -> {
                val record = uri.pathSegments.getOrNull(1)
                // Only paths of the form /machine/<code> carry a machine code
                val type = uri.pathSegments.firstOrNull()
                    ?.takeIf { record != null && it == "machine" }

                ScannerActivity.open(
                    this,
                    type?.let { BarcodeScanner.decode(record!!) }
                )

                finish()
            }
            else -> finish()
        }
    }
}

/*
 * Opens the preference store when the application process starts, before other components run.
 */
package com.solvedor.quickpik

import androidx.multidex.MultiDexApplication

@Suppress("unused")
class App : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        Storage.init(this)
    }
}

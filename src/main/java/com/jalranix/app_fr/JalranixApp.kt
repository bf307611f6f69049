/*
 * Application subclass whose onCreate only runs the base Application setup.
 */
package com.jalranix.app_fr

import android.app.Application

class JalranixApp : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}

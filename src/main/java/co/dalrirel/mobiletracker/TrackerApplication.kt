/*
 * Creates the AppComponent once in onCreate and exposes it, read-only, to services and tests.
 */
package co.dalrirel.mobiletracker

import android.app.Application
import co.dalrirel.mobiletracker.di.AppComponent

class TrackerApplication : Application() {
    lateinit var component: AppComponent
        private set

    override fun onCreate() {
        super.onCreate()
        component = AppComponent(this)
    }
}

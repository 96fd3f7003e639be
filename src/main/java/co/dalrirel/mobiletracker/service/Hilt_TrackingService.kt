/*
 * The cast requires TrackerApplication to be the app's Application class, and its component is
 * already set because Application.onCreate runs before any service is created.
 */
package co.dalrirel.mobiletracker.service

import android.app.Service
import co.dalrirel.mobiletracker.TrackerApplication

/**
 * Injects the service through the application's component before TrackingService's own onCreate.
 */
abstract class Hilt_TrackingService : Service() {
    override fun onCreate() {
        val injector: TrackingService_GeneratedInjector = (applicationContext as TrackerApplication).component
        injector.injectTrackingService(this as TrackingService)
        super.onCreate()
    }
}

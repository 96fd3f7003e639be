/*
 * Wires the data layer by hand. Retrofit and the Room database are built from AppModule with the
 * application context, the API and DAO are derived from them, and the repository combines both.
 * Each DoubleCheck provider builds its value on the first get only, so server_url is read once for
 * the life of a component.
 */
package co.dalrirel.mobiletracker.di

import android.content.Context
import co.dalrirel.mobiletracker.data.repo.TrackerRepository
import co.dalrirel.mobiletracker.data.repo.TrackerRepository_Factory
import co.dalrirel.mobiletracker.service.TrackingService
import co.dalrirel.mobiletracker.service.TrackingService_GeneratedInjector
import dagger.internal.DoubleCheck
import dagger.internal.Provider

/**
 * The app's component, built once by the Application from the checked-in factories. Retrofit, the
 * database, the API and the repository are kept as singletons, as Hilt would keep them.
 */
class AppComponent(context: Context) : TrackingService_GeneratedInjector {
    private val retrofitProvider = DoubleCheck.provider(Provider { AppModule.provideRetrofit(context) })
    private val databaseProvider = DoubleCheck.provider(Provider { AppModule.provideTrackerDatabase(context) })
    private val trackerApiProvider = DoubleCheck.provider(AppModule_ProvideTrackerApiFactory.create(retrofitProvider))
    /**
     * Unlike its neighbours, this provider is not wrapped in DoubleCheck, but the database behind
     * it is still the single cached one.
     */
    private val deviceConfigDaoProvider = AppModule_ProvideDeviceConfigDaoFactory.create(databaseProvider)
    private val trackerRepositoryProvider =
        DoubleCheck.provider(TrackerRepository_Factory.create(trackerApiProvider, deviceConfigDaoProvider))

    /**
     * Returns the same instance on every call, which DataLayerTest checks with assertSame.
     */
    fun trackerRepository(): TrackerRepository = trackerRepositoryProvider.get()

    // TrackingService declares no injected members.
    override fun injectTrackingService(trackingService: TrackingService) {}
}

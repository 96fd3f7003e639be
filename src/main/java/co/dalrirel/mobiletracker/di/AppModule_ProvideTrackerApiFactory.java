/*
 * Supplies the TrackerApi by taking a Retrofit instance from its provider and passing it to
 * AppModule's provideTrackerApi. Callers that already hold a Retrofit can skip the provider by
 * calling the static method directly.
 */
package co.dalrirel.mobiletracker.di;

import co.dalrirel.mobiletracker.data.remote.TrackerApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class AppModule_ProvideTrackerApiFactory implements Factory<TrackerApi> {
  private final Provider<Retrofit> retrofitProvider;

  public AppModule_ProvideTrackerApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public TrackerApi get() {
    return provideTrackerApi(retrofitProvider.get());
  }

  public static AppModule_ProvideTrackerApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new AppModule_ProvideTrackerApiFactory(retrofitProvider);
  }

  public static TrackerApi provideTrackerApi(Retrofit retrofit) {
    // A null result from the module is rejected here with an exception rather than being injected.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideTrackerApi(retrofit));
  }
}

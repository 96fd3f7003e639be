/*
 * Builds a TrackerRepository for Dagger by pulling a TrackerApi and a DeviceConfigDao from the two
 * stored providers and passing them to newInstance. Code can use create to wrap existing providers
 * in a factory, or call newInstance directly when both dependencies are already in hand.
 */
package co.dalrirel.mobiletracker.data.repo;

import co.dalrirel.mobiletracker.data.local.DeviceConfigDao;
import co.dalrirel.mobiletracker.data.remote.TrackerApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TrackerRepository_Factory implements Factory<TrackerRepository> {
  private final Provider<TrackerApi> apiProvider;

  private final Provider<DeviceConfigDao> configDaoProvider;

  public TrackerRepository_Factory(Provider<TrackerApi> apiProvider,
      Provider<DeviceConfigDao> configDaoProvider) {
    this.apiProvider = apiProvider;
    this.configDaoProvider = configDaoProvider;
  }

  @Override
  public TrackerRepository get() {
    // Each call constructs a new repository, but whether the API and DAO passed in are shared
    // depends on what the providers return.
    return newInstance(apiProvider.get(), configDaoProvider.get());
  }

  public static TrackerRepository_Factory create(Provider<TrackerApi> apiProvider,
      Provider<DeviceConfigDao> configDaoProvider) {
    return new TrackerRepository_Factory(apiProvider, configDaoProvider);
  }

  public static TrackerRepository newInstance(TrackerApi api, DeviceConfigDao configDao) {
    return new TrackerRepository(api, configDao);
  }
}

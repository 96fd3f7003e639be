/*
 * Supplies a DeviceConfigDao by taking a TrackerDatabase from the stored provider and handing it
 * to AppModule's provideDeviceConfigDao. Both get and the static provideDeviceConfigDao route
 * through that one module method, so any change to how the DAO is obtained belongs there.
 */
package co.dalrirel.mobiletracker.di;

import co.dalrirel.mobiletracker.data.local.DeviceConfigDao;
import co.dalrirel.mobiletracker.data.local.TrackerDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideDeviceConfigDaoFactory implements Factory<DeviceConfigDao> {
  private final Provider<TrackerDatabase> dbProvider;

  public AppModule_ProvideDeviceConfigDaoFactory(Provider<TrackerDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public DeviceConfigDao get() {
    return provideDeviceConfigDao(dbProvider.get());
  }

  public static AppModule_ProvideDeviceConfigDaoFactory create(
      Provider<TrackerDatabase> dbProvider) {
    return new AppModule_ProvideDeviceConfigDaoFactory(dbProvider);
  }

  public static DeviceConfigDao provideDeviceConfigDao(TrackerDatabase db) {
    // checkNotNullFromProvides throws if the module returns null, so a missing DAO fails at
    // injection time instead of at first use.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDeviceConfigDao(db));
  }
}

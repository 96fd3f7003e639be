/*
 * Declares the method a component implements to inject a TrackingService's dependencies.
 */
package co.dalrirel.mobiletracker.service;

public interface TrackingService_GeneratedInjector {
  void injectTrackingService(TrackingService trackingService);
}

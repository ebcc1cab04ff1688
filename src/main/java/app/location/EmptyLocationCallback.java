package app.location;

/**
 * Adds nothing to DeviceOrientationListenerStub. An instance behaves exactly like its superclass.
 */
final class EmptyLocationCallback extends DeviceOrientationListenerStub {
}

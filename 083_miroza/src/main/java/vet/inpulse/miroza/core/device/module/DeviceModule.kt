package vet.inpulse.miroza.core.device.module

/**
 * Marker interface
 *
 * @see InitializableDeviceModule
 */
interface DeviceModule

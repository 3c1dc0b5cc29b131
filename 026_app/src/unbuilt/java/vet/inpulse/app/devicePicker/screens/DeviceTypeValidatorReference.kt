/*
 * Wraps a DeviceValidator as a (DeviceType) -> Boolean function bound to that validator; invoking
 * it calls deviceTypeIsValid, and the given name and JVM signature describe the reference.
 */
package vet.inpulse.app.devicePicker.screens

import kotlin.jvm.internal.FunctionReferenceImpl

import vet.inpulse.miroza.core.device.DeviceType

private class DeviceTypeValidatorReference(obj: DeviceValidator) : (DeviceType) -> Boolean, FunctionReferenceImpl(1, obj, DeviceValidator::class.java, "deviceTypeIsValid", "deviceTypeIsValid(Lvet/inpulse/miroza/core/device/DeviceType;)Z", 0) {
    override fun invoke(p0: DeviceType): Boolean = (boundReceiver as DeviceValidator).deviceTypeIsValid(p0)
}

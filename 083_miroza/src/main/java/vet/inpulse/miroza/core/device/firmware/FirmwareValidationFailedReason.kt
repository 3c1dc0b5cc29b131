/*
 * Which header check made firmware validation fail, in check order.
 */
package vet.inpulse.miroza.core.device.firmware

enum class FirmwareValidationFailedReason {
    InvalidMagicNumber,
    IsNotForDeviceType,
    InvalidSegmentMagicNumber,
}

/*
 * Two USB profile kinds: HID and VENDOR.
 */
package vet.inpulse.miroza.core.locator

enum class UsbProfile {
    HID,
    VENDOR
}

/*
 * Fixed log text announcing the start of an expiry sweep.
 */
package vet.inpulse.miroza.core.locator

internal data object ExpiredDeviceCheckMessage : () -> String {
    override fun invoke(): String =
        "checking if there is any devices to be removed from list (expired)"
}

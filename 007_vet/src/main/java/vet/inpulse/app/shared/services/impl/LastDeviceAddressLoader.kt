/*
 * Looks up no stored address: invoke ignores the given scope and always returns null.
 */
package vet.inpulse.app.shared.services.impl

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress

internal class LastDeviceAddressLoader() {
    suspend operator fun invoke(scope: CoroutineScope): RemoteAddress? {
        return null
    }
}

/*
 * Suspending callable that hands one MAC pattern update to the remote provider, passing a fixed
 * argument.
 */
package vet.inpulse.app

import vet.inpulse.miroza.core.device.types.bt_macs.RemoteEspressifBtMacPatternProvider

class EspressifBtMacPatternUpdater(
    private val provider: RemoteEspressifBtMacPatternProvider
) {
    suspend operator fun invoke() {
        provider.updateEspressifBtMacPatterns(3)
    }
}

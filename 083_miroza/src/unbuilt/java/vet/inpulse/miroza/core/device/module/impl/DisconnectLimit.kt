package vet.inpulse.miroza.core.device.module.impl

import kotlin.jvm.internal.Ref
import vet.inpulse.miroza.core.device.data.WifiEvent

// Logs each wifi event and keeps accepting events until more than maxDisconnects disconnects were seen.
internal class DisconnectLimit(
    private val module: WifiModuleImpl,
    private val disconnects: Ref.IntRef,
    private val maxDisconnects: Int,
) {
    suspend operator fun invoke(it: WifiEvent): Boolean {
        module.logger.v { "wifi event: $it" }
        return if (it is WifiEvent.Disconnected) {
            // Post-increment compares the old count, so with maxDisconnects 2 the first two
            // disconnects return true and the third returns false.
            disconnects.element++ < maxDisconnects
        } else {
            true
        }
    }

}

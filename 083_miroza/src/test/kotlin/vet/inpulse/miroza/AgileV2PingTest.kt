/*
 * Checks that an AgileV2 whose link never answers ends up Disconnected. It connects over a
 * VirtualEngine built from an empty list, pings every 100 ms, and waits up to 30 s for
 * connectionStatus to emit Disconnected; if that never comes, withTimeout throws and the test
 * fails.
 */
package vet.inpulse.miroza

import kotlin.test.Test
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.module.impl.PingerModuleImpl
import vet.inpulse.miroza.core.device.types.AgileV2
import vet.inpulse.miroza.core.device.virtual.VirtualEngine
import vet.inpulse.miroza.core.io.engine.ChannelStatus
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo

class AgileV2PingTest {

    /**
     * The explicit Unit type makes runBlocking return Unit, as a test method must, not the
     * ChannelStatus produced by the last expression.
     */
    @Test
    fun anAgileV2ThatStopsAnsweringPingsIsDisconnected() = runBlocking<Unit> {
        // A link on which nothing answers, as a device that went out of range.
        val engine = VirtualEngine(emptyList())
        val interactor = Interactor(engine)
        val device = AgileV2(
            DeviceInfo("00:00:00:00:00:0A", 1, 2, DeviceType.AGILE_V2),
            null,
            engine,
            DeviceInterfaceInfo.Virtual,
            interactor = interactor,
            pingerModule = PingerModuleImpl(interactor, milisecondsBetweenPings = 100),
        )
        // Connecting must succeed even though nothing on the link answers.
        assertTrue(device.connect())
        withTimeout(30.seconds) { device.connectionStatus.first { it == ChannelStatus.Disconnected } }
    }
}

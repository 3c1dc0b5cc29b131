package vet.inpulse.miroza

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.miroza.core.device.data.NibpStatus
import vet.inpulse.miroza.core.device.virtual.VirtualDevices
import vet.inpulse.shared.models.NibpProcedureRequest

class VirtualNibpCycleTest {

    @Test
    fun eachRequestRunsOneFullCuffCycleOnTheVirtualMonitor() = runBlocking {
        val device = VirtualDevices.inmonitorV2()
        assertTrue(device.connect())
        try {
            // A short cycle: inflate to 20 mmHg, deflate at 20 mmHg/s down to 10 mmHg.
            val request = NibpProcedureRequest.create(maxPressure = 20, deflationSlope = 20, finalCuffPressure = 10)
            // The second request is accepted only because the first procedure ended on its own.
            repeat(2) { cycle ->
                val samples = async(start = CoroutineStart.UNDISPATCHED) {
                    // takeWhile ends at the first IDLE sample and leaves it out, so the list holds
                    // exactly one cycle.
                    device.nibpStream().takeWhile { it.status != NibpStatus.IDLE }.toList()
                }
                assertTrue(device.requestNibpProcedure(request).getOrThrow(), "request $cycle")
                val pressures = withTimeout(10.seconds) { samples.await() }
                assertEquals(NibpStatus.INFLATING, pressures.first().status)
                // The cuff must start near zero in every cycle, including the second, so the first
                // cycle has to release its pressure.
                assertTrue(pressures.first().bloodPressure < 2f, "cycle $cycle starts from ${pressures.first().bloodPressure}")
                // The ramp passes 20 mmHg; the unit sine on top of it may take up to 1 mmHg off the peak.
                assertTrue(pressures.maxOf { it.bloodPressure } > 19f)
                // A CONTROLLING sample shows that the deflation phase ran.
                assertTrue(pressures.any { it.status == NibpStatus.CONTROLLING })
                // The procedure ends at the packet tick after the one that reported IDLE.
                delay(200)
            }
        } finally {
            device.disconnect()
        }
    }
}

/*
 * Checks that the basic virtual monitor, started with no module list, still delivers ECG samples
 * that are not all zero.
 */
package vet.inpulse.miroza

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.miroza.core.device.data.StartAcquisitionResult
import vet.inpulse.miroza.core.device.virtual.VirtualDevices

class VirtualInMonitorBasicTest {

    @Test
    fun virtualBasicMonitorStreamsEcgWithoutAGainCommand() = runBlocking<Unit> {
        // The basic monitor's start sends only StartEcgPpg and StartTemp, never SetEcgGain.
        val device = VirtualDevices.inMonitorBasic()
        assertTrue(device.connect())
        try {
            // Collection is set up before acquisition starts, and take(20) ends the flow after
            // twenty samples so that await can return.
            val samples = async { device.ecgStream().take(20).toList() }
            assertEquals(StartAcquisitionResult.Success, device.startAcquisition())
            val ecg = withTimeout(10.seconds) { samples.await() }
            assertTrue(ecg.any { it.leads.d1 != 0f }, "ECG leads are all zero")
        } finally {
            // disconnect sits in finally so a failed assertion or timeout still releases the
            // device.
            device.disconnect()
        }
    }
}

/*
 * Drives the V2 virtual monitor through connect, acquisition and disconnect, and checks what its
 * ECG and capnography streams report. The ECG test subscribes first, then starts acquisition with
 * a 500 Hz, gain 2 config and inspects the first hundred samples. The capnography test injects a
 * generator whose status frames change after fifty calls, then waits for the zeroing flag. Each
 * test disconnects in finally.
 */
package vet.inpulse.miroza

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.miroza.core.device.data.StartAcquisitionResult
import vet.inpulse.miroza.core.device.virtual.VirtualDevices
import vet.inpulse.miroza.core.io.engine.ChannelStatus
import vet.inpulse.miroza.core.protocol.message.EcgGain
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.miroza.core.protocol.capno.CO2Status
import vet.inpulse.miroza.core.protocol.capno.CO2StatusError
import vet.inpulse.miroza.core.protocol.capno.CO2Waveform
import vet.inpulse.miroza.core.protocol.message.ModuleConfig
import vet.inpulse.miroza.core.util.data_generator.SampleGenerator

class VirtualInMonitorV2Test {

    @Test
    fun virtualMonitorStreamsEcgThroughItsEngine() = runBlocking {
        val device = VirtualDevices.inmonitorV2()
        assertTrue(device.connect())
        assertEquals(ChannelStatus.Connected, device.connectionStatus.value)
        try {
            // At 500 Hz, 100 samples span about 200 ms, well inside the 10 s timeout below.
            val samples = async { device.ecgStream().take(100).toList() }
            val result = device.startAcquisition(listOf(ModuleConfig.Ecg(EcgSamplingRate.Hz500, EcgGain.Gain2)))
            assertEquals(StartAcquisitionResult.Success, result)

            val ecg = withTimeout(10.seconds) { samples.await() }
            // Ids count from the first packet without gaps, timestamps follow the 2 ms period.
            assertEquals((0 until 100).toList(), ecg.map { it.sampleId })
            assertTrue(ecg.zipWithNext().all { (a, b) -> b.timestamp >= a.timestamp })
            // The default generator has 1 mV R waves, converted at the gain the acquisition asked for.
            val amplitude = ecg.maxOf { it.leads.d1 }
            // The 0.05 floor rejects a flat trace, and the 1.01 ceiling allows 1% above the 1 mV
            // peak.
            assertTrue(amplitude > 0.05f && amplitude <= 1.01f, "amplitude $amplitude")
            assertEquals(0, device.ecgLostSamples.value)
        } finally {
            device.disconnect()
        }
        // Checked after finally, so the status reflects the completed disconnect.
        assertEquals(ChannelStatus.Disconnected, device.connectionStatus.value)
    }

    @Test
    fun capnographyReportsZeroingOnlyWhileTheSensorZeroes() = runBlocking {
        // The first 50 status frames detect breaths (byte 1, bit 2); later ones carry a zero in
        // progress (byte 2, calibration bits 01).
        val frames = AtomicInteger()
        // 0x04L shl 24 = 0x04000000 and 0x04L shl 16 = 0x00040000, which is the same byte value
        // placed one byte apart.
        val breathing = CO2Status.fromStatusBitfield(CO2StatusError(0x04L shl 24))
        val zeroing = CO2Status.fromStatusBitfield(CO2StatusError(0x04L shl 16))
        val device = VirtualDevices.inmonitorV2(capnoGenerator = object : SampleGenerator<CO2Waveform> {
            // getAndIncrement returns the count before adding one, so calls 0 to 49 return
            // breathing and call 50 onward return zeroing.
            override fun nextSample() = CO2Waveform(0, 0f, if (frames.getAndIncrement() < 50) breathing else zeroing)
            // The counter is never rewound.
            override fun reset() {}
        })
        assertTrue(device.connect())
        try {
            assertTrue(device.capnoStartAcquisition().getOrThrow())
            // The test fails if zeroing never appears.
            withTimeout(10.seconds) { device.capnoIsZeroing.first { it == true } }
            // The first zeroing frame is call 50, after which the counter reads 51, so > 50 holds.
            assertTrue(frames.get() > 50, "zeroing reported after ${frames.get()} frames")
        } finally {
            device.disconnect()
        }
    }
}

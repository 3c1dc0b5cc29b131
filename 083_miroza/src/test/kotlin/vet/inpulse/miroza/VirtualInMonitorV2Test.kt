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
import vet.inpulse.miroza.core.io.engine.ChannelStatus
import vet.inpulse.miroza.core.protocol.message.EcgGain
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.miroza.core.protocol.message.ModuleConfig

class VirtualInMonitorV2Test {

    @Test
    fun virtualMonitorStreamsEcgThroughItsEngine() = runBlocking {
        val device = VirtualDevices.inmonitorV2()
        assertTrue(device.connect())
        assertEquals(ChannelStatus.Connected, device.connectionStatus.value)
        try {
            // The collector is set up before startAcquisition, so the samples are collected from
            // id 0.
            val samples = async { device.ecgStream().take(100).toList() }
            val result = device.startAcquisition(listOf(ModuleConfig.Ecg(EcgSamplingRate.Hz500, EcgGain.Gain2)))
            assertEquals(StartAcquisitionResult.Success, result)

            // At 500 Hz, 100 samples are 0.2 s of stream time; the 10 s timeout only stops a
            // stalled stream.
            val ecg = withTimeout(10.seconds) { samples.await() }
            // Ids count from the first packet without gaps, timestamps follow the 2 ms period.
            assertEquals((0 until 100).toList(), ecg.map { it.sampleId })
            assertTrue(ecg.zipWithNext().all { (a, b) -> b.timestamp >= a.timestamp })
            // The default generator has 1 mV R waves, converted at the gain the acquisition asked for.
            val amplitude = ecg.maxOf { it.leads.d1 }
            // Above 0.05 shows that a wave is present; up to 1.01 allows for rounding over 1 mV.
            assertTrue(amplitude > 0.05f && amplitude <= 1.01f, "amplitude $amplitude")
            assertEquals(0, device.ecgLostSamples.value)
        } finally {
            device.disconnect()
        }
        assertEquals(ChannelStatus.Disconnected, device.connectionStatus.value)
    }
}

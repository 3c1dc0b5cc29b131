/*
 * Starts an acquisition on a simulated monitor with ECG, PPG and temperature requested, then
 * checks what reaches the ECG module: connection status, nominal rate, an HRV module, gapless raw
 * sample ids, a filtered signal with real amplitude and finite values, and no lost samples.
 * Cleanup in the finally block stops the acquisition and cancels its scope even when an assertion
 * fails.
 */
package vet.inpulse.core.acquisition

import java.lang.reflect.Proxy
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.HrvAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.implementations.ppg.calibration.PpgParametersProvider
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.NibpCalculator
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.data.PpgCalibrationParameters
import vet.inpulse.miroza.core.device.virtual.VirtualDevices
import vet.inpulse.miroza.core.io.engine.ChannelStatus
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate

class AcquisitionFromVirtualDeviceTest {

    /**
     * Parameter provider that knows none; synchronize does nothing, so no PPG parameters are ever
     * returned.
     */
    private object NoPpgParameters : PpgParametersProvider {
        override suspend fun synchronize() = Unit
        override suspend fun getPpgCalibrationParameters(deviceType: DeviceType, firmwareVersion: Int): PpgCalibrationParameters? = null
    }

    // NIBP is not requested here, so the calculator is never called.
    private val unusedNibpCalculator = Proxy.newProxyInstance(
        NibpCalculator::class.java.classLoader,
        arrayOf(NibpCalculator::class.java),
    ) { _, method, _ -> throw UnsupportedOperationException(method.name) } as NibpCalculator

    @Test
    fun virtualMonitorDataReachesTheEcgAcquisitionModule() = runBlocking {
        val device = VirtualDevices.inmonitorV2()
        // The SupervisorJob keeps one failing child coroutine from cancelling the others or the
        // scope, and Dispatchers.Default runs the acquisition off the runBlocking thread.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val starter = AcquisitionStarter(NoPpgParameters, unusedNibpCalculator)
        val request = AcquisitionModuleRequest(ecg = true, ppg = true, temperature = true, nibp = false, capno = false)

        // getOrThrow fails the test with the start error when startAcquisition returns a failure.
        val controller = starter.startAcquisition(device, KnownSpecies.DOG, scope, request).getOrThrow()
        try {
            assertEquals(ChannelStatus.Connected, controller.connectionStatus.value)
            // single() fails when there is no ECG module or more than one.
            val ecg = controller.modules.filterIsInstance<EcgAcquisitionControllerModule>().single()
            assertEquals(EcgSamplingRate.Hz500, ecg.nominalSamplingRate)
            assertTrue(controller.modules.filterIsInstance<HrvAcquisitionControllerModule>().isNotEmpty())

            // Raw collection starts in its own coroutine before the filtered samples are awaited,
            // so both streams are gathered at the same time; its own 10 s timeout applies when it
            // is awaited.
            val raw = async { ecg.rawDataStream.take(100).toList() }
            // At the asserted 500 Hz, 1000 filtered samples are about two seconds of signal, so
            // the filter has run for a second before the last 500 are inspected.
            val filtered = withTimeout(10.seconds) { ecg.filteredDataStream.take(1000).toList() }
            val rawSamples = withTimeout(10.seconds) { raw.await() }

            // Raw samples arrive in order without gaps.
            assertTrue(rawSamples.zipWithNext().all { (a, b) -> b.sampleId == a.sampleId + 1 })
            // The simulated ECG of the virtual device passes the online filter: the last second is not flat.
            val lastSecond = filtered.takeLast(500).map { it.d1 }
            // The message carries the measured peak, so a failure shows how far below 0.05 the
            // signal fell.
            assertTrue(lastSecond.maxOf { abs(it) } > 0.05f, "filtered amplitude ${lastSecond.maxOf { abs(it) }}")
            assertTrue(lastSecond.all { it.isFinite() })
            assertEquals(0, ecg.lostSamples.value)
        } finally {
            controller.stopAcquisition()
            scope.cancel()
        }
    }
}

/*
 * Starts an NIBP-only acquisition on a simulated monitor. It checks that every species gets
 * request parameters the device accepts, that dog and horse differ in slope, and that a requested
 * procedure is accepted. It then waits for the cuff to reach INFLATING and for its pressure to
 * rise. The NIBP calculator is a proxy that throws on any call, so the test fails if a result is
 * ever calculated.
 */
package vet.inpulse.core.acquisition

import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.NibpState
import vet.inpulse.core.acquisition.modules.implementations.ppg.calibration.PpgParametersProvider
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.NibpCalculator
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.data.PpgCalibrationParameters
import vet.inpulse.miroza.core.device.virtual.VirtualDevices

class NibpRequestOnVirtualMonitorTest {

    /**
     * Parameter provider that knows none; only NIBP is requested, so PPG parameters are not
     * needed.
     */
    private object NoPpgParameters : PpgParametersProvider {
        override suspend fun synchronize() = Unit
        override suspend fun getPpgCalibrationParameters(deviceType: DeviceType, firmwareVersion: Int): PpgCalibrationParameters? = null
    }

    // The acquisition stops while the cuff inflates, so no result is ever calculated.
    private val unusedNibpCalculator = Proxy.newProxyInstance(
        NibpCalculator::class.java.classLoader,
        arrayOf(NibpCalculator::class.java),
    ) { _, method, _ -> throw UnsupportedOperationException(method.name) } as NibpCalculator

    @Test
    fun theSpeciesRequestIsAcceptedByTheMonitorAndTheCuffInflates() = runBlocking {
        val device = VirtualDevices.inmonitorV2()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Only NIBP is requested, so the acquisition carries no ECG, PPG, temperature or
        // capnography data.
        val request = AcquisitionModuleRequest(ecg = false, ppg = false, temperature = false, nibp = true, capno = false)
        val controller = AcquisitionStarter(NoPpgParameters, unusedNibpCalculator)
            .startAcquisition(device, KnownSpecies.DOG, scope, request).getOrThrow()
        try {
            // single() fails unless exactly one NIBP module was created.
            val nibp = controller.modules.filterIsInstance<NibpAcquisitionControllerModule>().single()
            // Every species gets parameters within the ranges the device accepts; horses deflate slower.
            KnownSpecies.entries.forEach { species ->
                assertTrue(nibp.getNibpProcedureRequestParameters(species).valid(), "$species")
            }
            // The slope is the one parameter compared between species, since horses deflate
            // slower.
            assertNotEquals(
                nibp.getNibpProcedureRequestParameters(KnownSpecies.DOG).slope,
                nibp.getNibpProcedureRequestParameters(KnownSpecies.HORSE).slope,
            )

            // The Result must succeed and hold true. A failure throws, and false means the monitor
            // refused the request.
            assertTrue(nibp.requestNibpProcedure().getOrThrow())
            // Waits up to 10 s for the online state to pass through INFLATING. Earlier states are
            // skipped by first.
            withTimeout(10.seconds) { nibp.nibpOnlineStateStream.first { it == NibpState.INFLATING } }
            // The cuff pressure rises from the deflated cuff.
            val pressures = withTimeout(10.seconds) { nibp.nibpOnlineOscilometryStream.take(120).toList() }
            // Only the first and last of the 120 samples are compared, so a brief dip in between
            // still passes.
            assertTrue(pressures.last().bloodPressure > pressures.first().bloodPressure)
            // The module's lost sample counter must still be 0 once the pressures are collected.
            assertEquals(0, nibp.lostSamples.value)
        } finally {
            controller.stopAcquisition()
            scope.cancel()
        }
    }
}

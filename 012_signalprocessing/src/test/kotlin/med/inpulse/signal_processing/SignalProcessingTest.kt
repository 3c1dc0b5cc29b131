/*
 * Checks how the signal processing wrappers fail before any native work is done. It covers two
 * cases: loading a library that is not bundled, and constructors or detector calls given bad
 * arguments. Most of the asserted failures are argument checks, so no working native library is
 * needed.
 */
package med.inpulse.signal_processing

import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import med.inpulse.signal_processing.ecg.Complex
import med.inpulse.signal_processing.ecg.ComplexDetector
import med.inpulse.signal_processing.ecg.Marker
import med.inpulse.signal_processing.ecg.MarkerType
import med.inpulse.signal_processing.ecg.Species
import med.inpulse.signal_processing.exceptions.InvalidInputException
import med.inpulse.signal_processing.exceptions.NativeLoadingException

class SignalProcessingTest {

    @Test
    fun `loading reports a missing native library as NativeLoadingException`() {
        // No libsigproc is bundled with this build, so extraction from the classpath fails.
        val error = assertFailsWith<NativeLoadingException> { SignalProcessing.load() }
        // SignalProcessing.load keeps the IOException from the failed extraction as the cause of
        // the NativeLoadingException.
        assertIs<IOException>(error.cause)
    }

    @Test
    fun `invalid arguments are rejected before reaching the native library`() {
        assertFailsWith<IllegalArgumentException> { ComplexDetector(Species.DOG, 0) }
        assertFailsWith<IllegalArgumentException> { Complex(-1) }
        assertFailsWith<IllegalArgumentException> { Marker(MarkerType.R, -1) }

        // A detector wrapping an existing native handle checks its inputs first.
        val detector = ComplexDetector(1L)
        val markers = arrayListOf(MarkerType.R)
        assertFailsWith<InvalidInputException> { detector.calibrate(FloatArray(0)) }
        assertFailsWith<InvalidInputException> { detector.detect(FloatArray(0), markers, 0) }
        assertFailsWith<IllegalArgumentException> { detector.detect(FloatArray(10), markers, -1) }
        // The first array is long enough, so only the empty second array can trigger this
        // rejection.
        assertFailsWith<InvalidInputException> { detector.detectAverage(FloatArray(10), FloatArray(0), markers, 0) }
        assertFailsWith<InvalidInputException> { detector.getSignalAverage(FloatArray(0), FloatArray(0), 0) }
    }
}

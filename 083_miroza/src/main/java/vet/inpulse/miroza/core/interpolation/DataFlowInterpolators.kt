/*
 * Fills gaps in streams of device samples with evenly spaced values between the last sample before
 * a gap and the first one after it. Each extension passes its own gap measure and fill routine to
 * the shared arrayGapFill or fillGaps helpers, and forwards threshold, onFill and
 * onThresholdSurpassed unchanged. The ECG routine builds one sample per call from an index and a
 * lead array it is given. The PPG, NIBP and capnography routines walk the gap themselves and emit
 * each sample from the one before it.
 */
package vet.inpulse.miroza.core.interpolation

import kotlinx.coroutines.flow.Flow
import vet.inpulse.miroza.core.device.data.EcgData
import vet.inpulse.miroza.core.device.data.NibpData
import vet.inpulse.miroza.core.device.data.PpgData
import vet.inpulse.miroza.core.protocol.capno.CO2Waveform
import vet.inpulse.shared.models.EcgLeadData

/**
 * Gap size is the number of skipped sampleIds: prev 10 and curr 14 give 3. Each filled sample
 * offsets sampleId and timestamp from prev by index steps, keeps prev's leadOffs and wraps the
 * array passed as next.
 */
fun Flow<EcgData>.interpolateEcg(
  onFill: (Int) -> Unit,
  onThresholdSurpassed: (Int) -> Unit,
  threshold: Int
) =
  arrayGapFill(
    threshold = threshold,
    arrayCount = 8,
    gapSize = { prev, curr -> curr.sampleId - prev.sampleId - 1 },
    dataExtractor = { it.leads.array },
    fillGap = { prev, curr, missingSamples, index, next ->
      val timeStep = (curr.timestamp - prev.timestamp) / (missingSamples + 1)
      EcgData(
        sampleId = prev.sampleId + index,
        leads = EcgLeadData(next),
        leadOffs = prev.leadOffs,
        timestamp = prev.timestamp + (timeStep * index),
      )
    },
    onFill = onFill,
    onThresholdSurpassed = onThresholdSurpassed
  )


/**
 * Raw channels are nullable Ints, so their steps use integer division and truncate. For example,
 * redRaw going from 100 to 107 with 2 missing samples steps by 7 / 3 = 2, which emits 102 and 104
 * before 107 arrives.
 */
fun Flow<PpgData>.interpolatePpgData(
  onFill: (Int) -> Unit,
  onThresholdSurpassed: suspend (Int) -> Unit,
  threshold: Int
) =
  fillGaps(
    threshold = threshold,
    gapSize = { prev, curr -> curr.sampleId - prev.sampleId - 1 },
    fillGap = { prev, curr, missingSamples ->
      var lastEmittedPpg = prev
      val redStep = (curr.red - prev.red) / (missingSamples + 1)
      val irStep = (curr.infrared - prev.infrared) / (missingSamples + 1)
      val redRawStep = divOrNull(diffOrNull(curr.redRaw, prev.redRaw), missingSamples + 1)
      val redLightRawStep = divOrNull(diffOrNull(curr.redLightRaw, prev.redLightRaw), missingSamples + 1)
      val irRawStep = divOrNull(diffOrNull(curr.infraredRaw, prev.infraredRaw), missingSamples + 1)
      val irLightRawStep = divOrNull(diffOrNull(curr.infraredLightRaw, prev.infraredLightRaw), missingSamples + 1)
      val timeStep = (curr.timestamp - prev.timestamp) / (missingSamples + 1)

      repeat(missingSamples) {
        // copy keeps every field of the previous sample that is not listed here.
        val interpolatedData = lastEmittedPpg.copy(
          sampleId = lastEmittedPpg.sampleId + 1,
          red = lastEmittedPpg.red + redStep,
          infrared = lastEmittedPpg.infrared + irStep,
          redRaw = sumOrNull(lastEmittedPpg.redRaw, redRawStep),
          infraredRaw = sumOrNull(lastEmittedPpg.infraredRaw, irRawStep),
          redLightRaw = sumOrNull(lastEmittedPpg.redLightRaw, redLightRawStep),
          infraredLightRaw = sumOrNull(lastEmittedPpg.infraredLightRaw, irLightRawStep),
          timestamp = lastEmittedPpg.timestamp + timeStep
        )
        // Each sample is built from the one just emitted, so the steps add up across the gap. If
        // every copy started from prev, each filled sample would repeat the first interpolated
        // value.
        lastEmittedPpg = interpolatedData
        emit(interpolatedData)
      }
    },
    onFill = onFill,
    onThresholdSurpassed = onThresholdSurpassed,
  )

/**
 * The filter and control steps resolve to the Float overloads because factor is a Float, so those
 * fields are divided without integer truncation.
 */
fun Flow<NibpData>.interpolateNibp(
  onFill: (Int) -> Unit,
  onThresholdSurpassed: suspend (Int) -> Unit,
  threshold: Int
) =
  fillGaps(
    threshold = threshold,
    gapSize = { prev, curr -> curr.sampleId - prev.sampleId - 1 },
    fillGap = { prev, curr, missingSamples ->
      var lastEmittedNibp = prev
      val factor = (missingSamples + 1).toFloat()
      val timeStep = (curr.timestamp - prev.timestamp) / factor.toLong()
      val bpStep = (curr.bloodPressure - prev.bloodPressure) / factor
      val filter1Step = divOrNull(diffOrNull(curr.filter1, prev.filter1), factor)
      val filter2Step = divOrNull(diffOrNull(curr.filter2, prev.filter2), factor)
      val controlStep = divOrNull(diffOrNull(curr.control, prev.control), factor)

      repeat(missingSamples) {
        val interpolatedData = lastEmittedNibp.copy(
          sampleId = lastEmittedNibp.sampleId + 1,
          bloodPressure = lastEmittedNibp.bloodPressure + bpStep,
          timestamp = lastEmittedNibp.timestamp + timeStep,
          filter1 = sumOrNull(lastEmittedNibp.filter1, filter1Step),
          filter2 = sumOrNull(lastEmittedNibp.filter2, filter2Step),
          control = sumOrNull(lastEmittedNibp.control, controlStep)
        )
        // As in the PPG routine, chaining from the last emitted sample moves each filled value one
        // step further along.
        lastEmittedNibp = interpolatedData
        emit(interpolatedData)
      }
    },
    onFill = onFill,
    onThresholdSurpassed = onThresholdSurpassed,
  )

/**
 * For a wrapped gap, prev 126 and curr 1 give 127 - 126 + 1 = 2 missing counters, 127 and 0.
 * Without a wrap the size is diff - 1. An equal counter gives -1.
 */
fun Flow<CO2Waveform>.interpolateCapno(
  onFill: (Int) -> Unit,
  onThresholdSurpassed: suspend (Int) -> Unit,
  threshold: Int
) =
  fillGaps(
    threshold = threshold,
    // The counter wraps from 127 back to 0
    gapSize = { prev, curr ->
      val diff = curr.counter - prev.counter
      if (diff < 0) 127 - prev.counter + curr.counter else diff - 1
    },
    fillGap = { prev, curr, missingSamples ->
      var previous = prev
      val dataStep = (curr.data - prev.data) / (missingSamples + 1)
      repeat(missingSamples) {
        // The counter advances the same way gapSize assumes: 127 is followed by 0, and any lower
        // value by its successor.
        val interpolatedData = previous.copy(
          counter = if (previous.counter < 127) (previous.counter + 1).toByte() else 0,
          data = previous.data + dataStep
        )
        previous = interpolatedData
        emit(interpolatedData)
      }
    },
    onFill = onFill,
    onThresholdSurpassed = onThresholdSurpassed,
  )

/**
 * Every helper here returns null when either operand is null, so an optional field missing at
 * either end of a gap stays null in all filled samples.
 */
fun sumOrNull(first: Int?, second: Int?) = if (first != null && second != null) first + second else null
fun sumOrNull(first: Float?, second: Float?) = if (first != null && second != null) first + second else null

fun diffOrNull(first: Int?, second: Int?) = if (first != null && second != null) first - second else null
fun diffOrNull(first: Float?, second: Float?) = if (first != null && second != null) first - second else null

/**
 * Integer division truncates toward zero, which is why the Int raw-channel steps can fall short of
 * the next real value.
 */
fun divOrNull(first: Int?, second: Int?) = if (first != null && second != null) first / second else null
fun divOrNull(first: Float?, second: Float?) = if (first != null && second != null) first / second else null

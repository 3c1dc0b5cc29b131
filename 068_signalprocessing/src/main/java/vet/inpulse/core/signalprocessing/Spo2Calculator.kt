/*
 * Estimates SpO2 and perfusion index beat by beat from streamed red and infrared samples. Each
 * call to addSampleToDetectPeak appends one sample to bounded buffers and runs the baseline
 * infrared value through a low-pass cascade. It also keeps the recent differences of that smoothed
 * signal. isPeak looks for a rise followed by three falls and gates the match with an adaptive
 * threshold. On an accepted peak, peak and valley are located in the sample buffers and the ratio
 * of ratios is turned into SpO2 through Kb and Ka.
 */
package vet.inpulse.core.signalprocessing

import kotlin.math.abs
import vet.inpulse.core.models.utils.SignalProcessingAlgorithmVersion
import vet.inpulse.core.signalprocessing.filters.MovingAverageFilter
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.log.coreLogModule
import vet.inpulse.sigproc.filters.CombinedFilter
import vet.inpulse.sigproc.filters.IIR
import vet.inpulse.sigproc.filters.IIR_TYPE
import vet.inpulse.sigproc.filters.SimpleFilter

class Spo2Calculator(samplingFrequency: Int) {

  private val logger: LoggerInterface = coreLogModule.getLogger(this::class)

  val algorithmVersion = SignalProcessingAlgorithmVersion("DEFAULT-1.0")

  /**
   * Linear calibration used as spo2 = Kb - Ka * R; both are public vars and can be changed between
   * samples.
   */
  var Kb: Int = 112
  var Ka: Int = 25

  // inflectionFilter: 3 Hz, Ordnung 2 --> delay 52 & valley search window 104

  private val filterInflectionSignal: CombinedFilter

  /**
   * Two identical order-2, 3 Hz low-pass IIR.butter stages go into one CombinedFilter, and
   * filterData on it yields the smoothed inflection signal for each baseline sample.
   */
  init {
    val filter = CombinedFilter(samplingFrequency)
    filter.add(
        SimpleFilter(
            fs = samplingFrequency,
            coeff =
                IIR.butter(
                    order = 2,
                    fc1 = 3f,
                    fc2 = 0f,
                    fs = samplingFrequency,
                    filter = IIR_TYPE.LOW_PASS)))

    filter.add(
        SimpleFilter(
            fs = samplingFrequency,
            coeff =
                IIR.butter(
                    order = 2,
                    fc1 = 3f,
                    fc2 = 0f,
                    fs = samplingFrequency,
                    filter = IIR_TYPE.LOW_PASS)))
    filterInflectionSignal = filter
  }

  /**
   * Successive differences of the inflection signal, kept at sizeBufferDiffs entries between calls
   * and one more while a peak is checked.
   */
  private val bufferInflectionSignalDiffs: MutableList<Float> = mutableListOf()
  private val sizeBufferInflectionSignal = 4
  private val inflectionFilterDelay = 52
  private val inflectionFilterDelayWindow = 18
  private val valleySearchWindow = 104
  /**
   * Offset subtracted from baseline indexes to read the red and infrared buffers at an earlier
   * sample.
   */
  private val baselineFilterDelay = 94
  private val bufferPeakDetectionSize = 300
  private val sizeBufferDiffs = inflectionFilterDelay

  private val bufferRed: MutableList<Float> = mutableListOf()
  private val bufferInfraRed: MutableList<Float> = mutableListOf()
  private val bufferInfraRedBaseline: MutableList<Float> = mutableListOf()
  /**
   * Averages recent maxP values to drive the adaptive threshold in isPeak.
   */
  private val bufferLastMaxPs = MovingAverageFilter(5)

  private var thresholdP = 0.002f

  private val movingAverageRedAmplitudes = MovingAverageFilter(3)

  private var lastInflectionSignal: Float? = null

  /**
   * Clears the sample buffers, bufferInflectionSignalDiffs and adaptive threshold.
   */
  fun reset() {
    bufferRed.clear()
    bufferInflectionSignalDiffs.clear()
    bufferInfraRed.clear()
    bufferInfraRedBaseline.clear()
    bufferLastMaxPs.clear()
    thresholdP = 0.002f
    movingAverageRedAmplitudes.clear()
    lastInflectionSignal = null
    logger.d { "spo2Calculator was reset" }
  }

  data class DetectionSpo2values(
      val spo2: Float,
      val perfusionIndex: Float,
      val irPeak: Float,
      val irValley: Float
  )

  /**
   * Returns values only on the call where a peak is accepted and its perfusion index is below 50;
   * otherwise it returns null.
   */
  fun addSampleToDetectPeak(
      redFiltered: Float,
      infraRedFiltered: Float,
      infraRedFilteredBaseline: Float
  ): DetectionSpo2values? {
    var result: DetectionSpo2values? = null
    bufferRed.add(redFiltered)
    bufferInfraRed.add(infraRedFiltered)
    bufferInfraRedBaseline.add(infraRedFilteredBaseline)

    // ***** Peak detection with help of differential change
    val inflectionSignal: Float = filterInflectionSignal.filterData(infraRedFilteredBaseline)
    /**
     * The first sample after construction or reset has no predecessor, so no difference is
     * recorded for it.
     */
    if (lastInflectionSignal != null) {
      val actualDiff = (inflectionSignal - lastInflectionSignal!!)

      bufferInflectionSignalDiffs.add(actualDiff)

      if (bufferInflectionSignalDiffs.size > sizeBufferDiffs) {

        val isPeakDetected = isPeak(bufferInflectionSignalDiffs = bufferInflectionSignalDiffs)
        if (isPeakDetected) {
          var peakIndex = 0
          var valleyIndex = 0

          // The windowed search needs lastIndex above 52 + 18 + 104 = 174. With lastIndex 299 the
          // peak is sought in indexes 229 to 264, because the subList end is exclusive, and the
          // valley is sought in the 104 samples before the peak.
          if (bufferInfraRedBaseline.lastIndex >
              inflectionFilterDelay + inflectionFilterDelayWindow + valleySearchWindow) {
            // search for peak and valley indexes
            val peakIndexStart = bufferInfraRedBaseline.lastIndex - inflectionFilterDelay -
              inflectionFilterDelayWindow
            val peakIndexEnd = bufferInfraRedBaseline.lastIndex - inflectionFilterDelay +
              inflectionFilterDelayWindow
            val peakSearchList = bufferInfraRedBaseline.subList(peakIndexStart, peakIndexEnd)
            // indexOf returns the first occurrence, so ties pick the earliest sample.
            peakIndex = peakSearchList.indexOf(peakSearchList.maxOrNull()) + peakIndexStart

            val valleyIndexStart = peakIndex - valleySearchWindow
            val valleyIndexEnd = peakIndex
            val valleySearchList = bufferInfraRedBaseline.subList(valleyIndexStart, valleyIndexEnd)
            valleyIndex = valleySearchList.indexOf(valleySearchList.minOrNull()) + valleyIndexStart
          } else {
            // alternative peak and valley search
            peakIndex = bufferInfraRedBaseline.indexOf(bufferInfraRedBaseline.maxOrNull())
            valleyIndex = bufferInfraRedBaseline.indexOf(bufferInfraRedBaseline.minOrNull())
          }

          // Shifts only when both indexes exceed 94, so they stay non-negative; otherwise the
          // unshifted indexes are used.
          if (peakIndex > baselineFilterDelay && valleyIndex > baselineFilterDelay) {
            peakIndex -= baselineFilterDelay
            valleyIndex -= baselineFilterDelay
          }
          val redPeak = bufferRed[peakIndex]
          val infraredPeak = bufferInfraRed[peakIndex]
          val redValley = bufferRed[valleyIndex]
          val infraredValley = bufferInfraRed[valleyIndex]

          val redAC = redPeak - redValley
          val infraRedAC = infraredPeak - infraredValley
          // E.g. an irPeak of 2.0 and an irValley of 1.9 give 100 * 0.1 / 2.0 = 5; values of 50 or
          // more produce no result.
          val perfusionIndex = (100 * abs(infraRedAC / infraredPeak))

          if (perfusionIndex < 50f) {
            // DC is taken as the midpoint between valley and peak.
            val redDC = redValley + (redPeak - redValley) / 2
            val infraRedDC = infraredValley + (infraredPeak - infraredValley) / 2

            // E.g. redAC/redDC 0.02 and infraRedAC/infraRedDC 0.04 give an R of 0.5, so spo2 = 112
            // - 25 * 0.5 = 99.5 with the default Kb and Ka.
            val R = (redAC / redDC) / (infraRedAC / infraRedDC)
            val spo2 = Kb - Ka * R

            logger.t {
              "redAC: $redAC, infraRedAC: $infraRedAC, " +
                  "redDC: $redDC, infraRedDC: $infraRedDC, " +
                  " redPeak: $redPeak, " +
                  " irPeak: $infraredPeak, " +
                  " redValley: $redValley, " +
                  " irValley: $infraredValley, " +
                  " perfusionIndex: $perfusionIndex, " +
                  "spo2: $spo2"
            }

            // SpO2 is clamped to 0..100, while irPeak and irValley are read from the baseline
            // buffer at the shifted indexes.
            result =
                DetectionSpo2values(
                    spo2 = spo2.coerceIn(0.0f, 100.0f),
                    perfusionIndex = perfusionIndex,
                    irPeak = bufferInfraRedBaseline[peakIndex],
                    irValley = bufferInfraRedBaseline[valleyIndex])
          }
        }

        // Dropping the oldest diff returns the buffer to sizeBufferDiffs entries for the next
        // call.
        bufferInflectionSignalDiffs.removeFirstOrNull()
      }
    }

    // size of buffers limited to bufferPeakDetectionSize
    if (bufferRed.size > bufferPeakDetectionSize) {
      bufferRed.removeFirstOrNull()
      bufferInfraRed.removeFirstOrNull()
      bufferInfraRedBaseline.removeFirstOrNull()
    }

    lastInflectionSignal = inflectionSignal
    return result
  }

  /**
   * Needs at least 4 diffs and is only called once the buffer holds 53.
   */
  private fun isPeak(bufferInflectionSignalDiffs: List<Float>): Boolean {
    var isPeak = true
    val signalDeltas =
        bufferInflectionSignalDiffs.subList(
            bufferInflectionSignalDiffs.size - sizeBufferInflectionSignal,
            bufferInflectionSignalDiffs.size)
    // A peak shape is one positive diff followed by three strictly negative ones: the inflection
    // signal rose and then fell.
    if (signalDeltas.first() > 0.0f) {
      for (i in 1..<signalDeltas.size) {
        if (signalDeltas[i] >= 0.0f) {
          isPeak = false
          break
        }
      }
    } else {
      isPeak = false
    }

    if (isPeak) {
      var maxP = 0f
      // max product of three consecutive diffs over the whole buffer
      for (i in (3..bufferInflectionSignalDiffs.size)) {
        val bufferCalcP = bufferInflectionSignalDiffs.subList(i - 3, i)
        var p = 1e9f

        for (n in (1..3)) {
          p *= bufferCalcP[bufferCalcP.size - n]
        }

        if (p > maxP) {
          maxP = p
        }
      }

      // limit P
      maxP = maxP.coerceAtMost(500f)

      // probability of peak for noise level
      if (maxP < 0.00005) {
        isPeak = false
      } else {
        // adaptive probability of peak detection
        val bufferMaxPsMean = bufferLastMaxPs.addAndGetMean(maxP)
        // A peak must exceed a tenth of the recent mean, and the threshold never drops below 5e-5.
        // E.g. a mean of 200 gives a threshold of 20.
        thresholdP = 0.1f * bufferMaxPsMean
        thresholdP = thresholdP.coerceAtLeast(5e-5f)

        if (maxP <= thresholdP) {
          isPeak = false
        }
      }
    }

    return isPeak
  }
}

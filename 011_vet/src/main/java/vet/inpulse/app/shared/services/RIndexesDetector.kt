package vet.inpulse.app.shared.services

import vet.inpulse.app.shared.analysis.ecg.data.SpeciesParamsPreset
import vet.inpulse.app.shared.utils.toSigProcSpecies
import vet.inpulse.sigproc.detector.ComplexDetector
import vet.inpulse.sigproc.detector.SpeciesParams
import vet.inpulse.sigproc.detector.params
import vet.inpulse.sigproc.ecg.MarkerType
import vet.inpulse.sigproc.ecg.Species

/**
 * Calculates R-wave indexes of the signal using the species' default detection configuration.
 * @param species subject's species
 * @param samplingRate the number of samples per second (in Hz)
 * @return list of all R-wave indexes in the signal
 */
fun FloatArray.calculateRIndexes(
    species: Species,
    samplingRate: Int,
) = calculateRIndexes(species.params, samplingRate)

/** Converts an app-level species-params preset into sigproc-level params, mapping InpulseDefault to
 *  sigproc's species default via [toSigProcSpecies]. */
fun SpeciesParamsPreset.toSigProcParams(): SpeciesParams =
    when (this) {
        is SpeciesParamsPreset.InpulseDefault -> baseSpecies.toSigProcSpecies().params
        is SpeciesParamsPreset.Custom -> params
    }

/**
 * Calculates R-wave indexes of the signal using the given detection parameters.
 * @param speciesParams the parameters to use for detection configuration
 * @param samplingRate the number of samples per second (in Hz)
 * @return list of all R-wave indexes in the signal
 */
fun FloatArray.calculateRIndexes(
    speciesParams: SpeciesParams,
    samplingRate: Int,
): List<Int> {
    // The detector is configured with the given parameters and the sampling rate in Hz.
    val detector = ComplexDetector(speciesParams, samplingRate)
    // Calibration runs over the same samples that are then searched, so the detection thresholds
    // come from this signal.
    detector.calibrate(this)
    // Only R markers are requested; complexes without an R marker are dropped, so the result can
    // be shorter than the number of complexes or empty.
    return detector
        .detect(this, setOf(MarkerType.R), 0)
        .mapNotNull { it.markers[MarkerType.R] }
        .map { it.sampleIndex }
}

/*
 * Pairs a downsampled sample index with the analysis module to scroll.
 */
package vet.inpulse.app.analysis.ecg.utils

data class IndexToScrollOnEcgAnalysisModule(
    val absoluteDownsampledIndex: Int,
    val module: EcgAnalysisModules
)

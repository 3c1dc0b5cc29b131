/*
 * Pairs an ECG complex's signal samples with the bars drawn over them.
 */
package vet.inpulse.app.analysis.ecg.charts

data class EcgComplexChartData(
    val signal: List<Float>,
    val bars: List<EcgComplexChartBar>,
)

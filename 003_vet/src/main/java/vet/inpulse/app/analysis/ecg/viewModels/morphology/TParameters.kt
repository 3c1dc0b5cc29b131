package vet.inpulse.app.analysis.ecg.viewModels.morphology

// Класс TParameters содержит информацию о T-зубце ЭКГ.
data class TParameters(
    val duration: Float,
    val peak: Float,
    val amp: Float,
    val ref: Float )

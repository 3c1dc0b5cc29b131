package vet.inpulse.app.analysis.ecg.viewModels.morphology

// Класс QRSParameters содержит информацию о QRS-комплексе ЭКГ.
data class QRSParameters(
    val duration: Float,
    val q: PeakAndAmpQRS,
    val r: PeakAndAmpQRS,
    val s: PeakAndAmpQRS,
    val ref: Float )

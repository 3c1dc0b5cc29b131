package vet.inpulse.app.analysis.ecg.viewModels.morphology

// Функция createPeakAndAmpQrs создает объект класса PeakAndAmpQRS.
suspend fun createPeakAndAmpQrs(peak: Float, amp: Float): PeakAndAmpQRS = PeakAndAmpQRS(peak, amp)

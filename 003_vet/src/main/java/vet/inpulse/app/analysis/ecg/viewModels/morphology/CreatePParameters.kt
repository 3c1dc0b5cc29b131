package vet.inpulse.app.analysis.ecg.viewModels.morphology

// Функция createPParameters создает объект класса PParameters.
suspend fun createPParameters(duration: Float,
                              peak: Float,
                              amp: Float,
                              ref: Float): PParameters =
    PParameters(duration, peak, amp, ref)

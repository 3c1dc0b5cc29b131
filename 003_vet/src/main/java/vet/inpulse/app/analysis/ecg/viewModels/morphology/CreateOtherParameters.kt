package vet.inpulse.app.analysis.ecg.viewModels.morphology

// Функция createOtherParameters создает объект класса OtherParameters.
suspend fun createOtherParameters(peak: Float,
                                  stGap: Float,
                                  baseline: Float,
                                  tIntegral: Float): OtherParameters =
    OtherParameters( peak, stGap, baseline, tIntegral)

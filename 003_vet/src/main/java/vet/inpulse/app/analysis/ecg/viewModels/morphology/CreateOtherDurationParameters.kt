package vet.inpulse.app.analysis.ecg.viewModels.morphology

// Функция createOtherDurationParameters создает объект класса OtherDurationParameters.
suspend fun createOtherDurationParameters(prInterval: Float,
                                          prSegment: Float,
                                          qtInterval: Float,
                                          qtcInterval: Float,
                                          stSegment: Float): OtherDurationParameters =
    OtherDurationParameters( prInterval, prSegment, qtInterval, qtcInterval, stSegment)

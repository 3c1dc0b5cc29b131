/*
 * Holds one immutable snapshot of alert flags for the monitored signals (ECG, PPG, SpO2, NIBP, two
 * temperature probes and capnography), each false unless set. Per-signal summary flags and one
 * overall flag are computed from those inputs when the object is built.
 */
package vet.inpulse.core.acquisition.modules.implementations.alerts

/**
 * A default instance has no alerts. To change a flag, use copy(), which runs the constructor again
 * and so recomputes every summary below.
 */
data class AcquisitionAlertState(
    val ecgPeakNotFound: Boolean = false,
    val ecgFrequencyTooLow: Boolean = false,
    val ecgFrequencyTooHigh: Boolean = false,
    val ppgPulseNotFound: Boolean = false,
    val ppgPulseTooLow: Boolean = false,
    val ppgPulseTooHigh: Boolean = false,
    val spo2TooLow: Boolean = false,
    val spo2TooHigh: Boolean = false,
    val nibpSystolicTooLow: Boolean = false,
    val nibpSystolicTooHigh: Boolean = false,
    val nibpDiastolicTooLow: Boolean = false,
    val nibpDiastolicTooHigh: Boolean = false,
    val temperature1Disconnected: Boolean = false,
    val temperature1TooLow: Boolean = false,
    val temperature1TooHigh: Boolean = false,
    val temperature2Disconnected: Boolean = false,
    val temperature2TooLow: Boolean = false,
    val temperature2TooHigh: Boolean = false,
    val temperatureDeltaTooHigh: Boolean = false,
    val capnoEtco2TooLow: Boolean = false,
    val capnoEtco2TooHigh: Boolean = false,
    val capnoIco2TooLow: Boolean = false,
    val capnoIco2TooHigh: Boolean = false,
    val capnoRespRateTooHigh: Boolean = false,
    val capnoRespRateTooLow: Boolean = false,
    val apneaDetected: Boolean = false
) {
    /**
     * Summaries are stored fields, not getters, so they are evaluated once at construction. They
     * are outside the primary constructor, so equals, hashCode and toString ignore them.
     */
    val anyIssuesWithEcg: Boolean =
        ecgPeakNotFound ||
                ecgFrequencyTooLow ||
                ecgFrequencyTooHigh
    val anyIssuesWithSpo2: Boolean =
        spo2TooLow ||
                spo2TooHigh
    val anyIssuesWithPpg: Boolean =
        ppgPulseNotFound ||
                ppgPulseTooLow ||
                ppgPulseTooHigh
    val anyIssuesWithNibp: Boolean =
        nibpSystolicTooLow ||
                nibpSystolicTooHigh ||
                nibpDiastolicTooLow ||
                nibpDiastolicTooHigh
    val anyIssuesWithTemperature1: Boolean =
        temperature1Disconnected ||
                temperature1TooLow ||
                temperature1TooHigh
    val anyIssuesWithTemperature2: Boolean =
        temperature2Disconnected ||
                temperature2TooLow ||
                temperature2TooHigh
    /**
     * The delta flag belongs to neither probe. If only temperatureDeltaTooHigh is true, this is
     * true while both per-probe summaries stay false.
     */
    val anyIssuesWithTemperature: Boolean =
        anyIssuesWithTemperature1 ||
                anyIssuesWithTemperature2 ||
                temperatureDeltaTooHigh
    /**
     * apneaDetected counts as a capnography issue here.
     */
    val anyIssuesWithCapno: Boolean =
        capnoEtco2TooLow ||
                capnoEtco2TooHigh ||
                capnoIco2TooLow ||
                capnoIco2TooHigh ||
                capnoRespRateTooHigh ||
                capnoRespRateTooLow ||
                apneaDetected
    /**
     * All 26 constructor flags reach this value through one of the group summaries, so any single
     * true flag makes it true.
     */
    val anyIssues: Boolean =
        anyIssuesWithEcg ||
                anyIssuesWithSpo2 ||
                anyIssuesWithPpg ||
                anyIssuesWithNibp ||
                anyIssuesWithTemperature ||
                anyIssuesWithCapno
}

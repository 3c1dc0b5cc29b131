/*
 * Models alert flags for ECG, PPG, SpO2, NIBP and two temperature probes as immutable value types
 * that share one hasIssues check. Each variant fixes hasIssues at construction by OR-ing its own
 * flags. Because every flag defaults to false, a default instance reports no issues. The composite
 * variant reduces a list of states to a single answer.
 */
package vet.inpulse.core.acquisition.modules.implementations.alerts

sealed interface AlertState {
    val hasIssues: Boolean

    data class EcgAlertState(
        val ecgPeakNotFound: Boolean = false,
        val ecgFrequencyTooLow: Boolean = false,
        val ecgFrequencyTooHigh: Boolean = false,
    ) : AlertState {
        /**
         * Stored once at construction, so copy() builds a new instance with a freshly computed
         * value rather than carrying over a stale one.
         */
        override val hasIssues: Boolean = ecgPeakNotFound
                || ecgFrequencyTooLow
                || ecgFrequencyTooHigh
    }

    data class PpgAlertState(
        val ppgPulseNotFound: Boolean = false,
        val ppgPulseTooLow: Boolean = false,
        val ppgPulseTooHigh: Boolean = false,
    ) : AlertState {
        override val hasIssues: Boolean = ppgPulseNotFound
                || ppgPulseTooLow
                || ppgPulseTooHigh
    }

    data class Spo2AlertState(
        val spo2TooLow: Boolean = false,
        val spo2TooHigh: Boolean = false,
    ) : AlertState {
        override val hasIssues: Boolean = spo2TooLow || spo2TooHigh
    }

    data class NibpAlertState(
        val nibpSystolicTooLow: Boolean = false,
        val nibpSystolicTooHigh: Boolean = false,
        val nibpDiastolicTooLow: Boolean = false,
        val nibpDiastolicTooHigh: Boolean = false,
    ) : AlertState {
        override val hasIssues: Boolean = nibpSystolicTooLow
                || nibpSystolicTooHigh
                || nibpDiastolicTooLow
                || nibpDiastolicTooHigh
    }

    data class TemperatureAlertState(
        val temperature1Disconnected: Boolean = false,
        val temperature1TooLow: Boolean = false,
        val temperature1TooHigh: Boolean = false,
        val temperature2Disconnected: Boolean = false,
        val temperature2TooLow: Boolean = false,
        val temperature2TooHigh: Boolean = false,
        val temperatureDeltaTooHigh: Boolean = false,
    ) : AlertState {
        /**
         * Per-probe results are public so callers can tell which probe raised the alert, not just
         * that one did.
         */
        val anyIssuesWithTemperature1: Boolean = temperature1Disconnected
                || temperature1TooLow
                || temperature1TooHigh
        val anyIssuesWithTemperature2: Boolean = temperature2Disconnected
                || temperature2TooLow
                || temperature2TooHigh
        /**
         * temperatureDeltaTooHigh alone makes this true even when neither probe has its own issue.
         */
        override val hasIssues: Boolean = anyIssuesWithTemperature1
                || anyIssuesWithTemperature2
                || temperatureDeltaTooHigh
    }

    /**
     * Used after combining multiple [AlertState]s in order to easily check if any of them have issues.
     */
    data class CompositeAlertState(
        val states: List<AlertState>,
    ) : AlertState {
        /**
         * An empty list yields false. Nested composites are handled through their own hasIssues,
         * so any depth works.
         */
        override val hasIssues: Boolean = states.any { it.hasIssues }
    }
}

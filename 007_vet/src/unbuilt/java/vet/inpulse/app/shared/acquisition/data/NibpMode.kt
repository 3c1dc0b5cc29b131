package vet.inpulse.app.shared.acquisition.data

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Duration

/**
 * Describes when the monitor can measure or should automatically trigger measurements.
 */
@Serializable
sealed interface NibpMode {
    /**
     * The monitor can only measure when the measurement is manually triggered from the UI.
     */
    @Serializable
    @SerialName("manual")
    data object Manual : NibpMode

    /**
     * A measurement should be triggered every [interval] time and the monitor should only sleep
     * until it is time to measure or the user triggers the measurement manually.
     */
    @Serializable
    @SerialName("fixed_interval")
    data class FixedInterval(
        val interval: Duration,
    ) : NibpMode

    /**
     * A measurement should be triggered every [interval] time and the monitor should sleep using
     * low power mode during this time.
     */
    @Serializable
    @SerialName("sleep_interval")
    data class SleepInterval(
        val interval: Duration,
    ) : NibpMode

    /**
     * Sealed types carry no generated entries list, so this hand-written list must be updated
     * whenever a mode is added. Each interval mode appears once with a fixed two minute interval;
     * since these are data classes, a mode equals an entry only when its interval is exactly two
     * minutes.
     */
    companion object {
        /**
         * Available Nibp modes; [FixedInterval] and [SleepInterval] use a 2 minute interval.
         */
        val entries: List<NibpMode> = listOf(
            Manual,
            FixedInterval(2.toDuration(DurationUnit.MINUTES)),
            SleepInterval(2.toDuration(DurationUnit.MINUTES)),
        )
    }
}

/*
 * Models a closed set of modes (manual, or repeating on a fixed or sleep interval) that kotlinx
 * serialization can encode polymorphically, with a companion list offering one preset of each.
 */
package vet.inpulse.app.shared.acquisition.data

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed subtypes are encoded with a type discriminator taken from each SerialName, such as
 * "sleep_interval".
 */
@Serializable
sealed interface NibpMode {

    @Serializable
    @SerialName("manual")
    data object Manual : NibpMode

    @Serializable
    @SerialName("fixed_interval")
    data class FixedInterval(
        val interval: Duration,
    ) : NibpMode

    @Serializable
    @SerialName("sleep_interval")
    data class SleepInterval(
        val interval: Duration,
    ) : NibpMode

    companion object {
        /**
         * Data classes compare by value, so a two-minute FixedInterval built elsewhere equals its
         * entry here.
         */
        val entries = listOf(
            Manual,
            FixedInterval(2.toDuration(DurationUnit.MINUTES)),
            SleepInterval(2.toDuration(DurationUnit.MINUTES)),
        )
    }
}

package vet.inpulse.core.models.utils

/**
 * Mains (power grid) frequency, in hertz, that notch filters remove. UNKNOWN stands for "not
 * chosen / automatic": it still carries 60 Hz so a filter built before a choice is made works,
 * and it is never returned by parseValue for a stored 60.
 */
enum class UtilityFrequency(val value: Int) {
    /**
     * Listed first and also carrying 60, so parseValue must skip it explicitly, or a stored 60
     * would give UNKNOWN.
     */
    UNKNOWN(60),
    _50Hz(50),
    _60Hz(60);

    companion object {
        /**
         * The entry for a stored frequency in hertz; anything else, the stored 0 included, gives
         * UNKNOWN.
         */
        fun parseValue(value: Int): UtilityFrequency =
            entries.firstOrNull { it != UNKNOWN && it.value == value } ?: UNKNOWN
    }
}

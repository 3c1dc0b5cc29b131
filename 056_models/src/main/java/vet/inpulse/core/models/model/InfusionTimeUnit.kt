/*
 * Infusion time units, each with a display suffix and a stored integer code.
 */
package vet.inpulse.core.models.model

enum class InfusionTimeUnit(
    val unitString: String,
    val dbValue: Int,
) {
    HOURS("h", 1),
    MINUTES("min", 2);

    companion object {
        fun parse(
            dbValue: Int?
        ) = entries.firstOrNull { dbValue != null && it.dbValue == dbValue } ?: HOURS
    }
}

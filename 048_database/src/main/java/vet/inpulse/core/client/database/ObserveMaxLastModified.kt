/*
 * Wraps one nullable Long, the maximum last-modified value, in a data class.
 */
package vet.inpulse.core.client.database

data class ObserveMaxLastModified(
    val maxLastModified: Long?,
) {
}

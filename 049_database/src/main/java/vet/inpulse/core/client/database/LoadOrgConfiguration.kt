/*
 * Holds one nullable String, value_, as a single-value result with data-class equality.
 */
package vet.inpulse.core.client.database

data class LoadOrgConfiguration(
    val value_: String?
)

/*
 * Plain value holding a year and a month, with data-class equality, hashing and copy.
 */
package vet.inpulse.core.client.apis.incloud

data class DateRef(
    val year: Int,
    val month: Int,
)

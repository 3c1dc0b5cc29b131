/*
 * Declares the id and the two timestamps that every synchronized transfer object carries.
 */
package vet.inpulse.core.models.cloud.dto

interface SynchronizableDTO {
    val id: String

    val lastModified: Long

    val serverSyncTime: Long
}

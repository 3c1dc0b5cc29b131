/*
 * Immutable value holding an object's key, size, lastModified time and md5sum.
 */
package vet.inpulse.core.models.cloud

data class ObjectInfo(
    val key: String,
    val size: Long,
    val lastModified: Long,
    val md5sum: String
)

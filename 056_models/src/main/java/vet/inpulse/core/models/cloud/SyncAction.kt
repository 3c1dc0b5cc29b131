/*
 * Direction of a sync step: sending data or retrieving it.
 */
package vet.inpulse.core.models.cloud

enum class SyncAction {
    SEND,
    RETRIEVE,
}

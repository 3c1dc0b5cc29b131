/*
 * Marks an app event with the identifier of the receiver it targets.
 */
package vet.inpulse.app.shared.utils

import kotlin.uuid.Uuid

interface AppEvent {
    val receiverId: Uuid
}

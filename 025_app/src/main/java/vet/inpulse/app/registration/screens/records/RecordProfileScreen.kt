package vet.inpulse.app.registration.screens.records

import cafe.adriel.voyager.core.screen.Screen
import kotlin.uuid.Uuid

/**
 * A screen showing one record's profile, whatever the record type; the record list reads
 * [recordId] to mark the record shown on top of the navigator as selected.
 */
interface RecordProfileScreen : Screen {
    val recordId: Uuid
}

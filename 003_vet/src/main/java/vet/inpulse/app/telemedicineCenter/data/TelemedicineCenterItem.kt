/*
 * Holds a telemedicine center's id, name and optional picture link.
 */
package vet.inpulse.app.telemedicineCenter.data

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

data class TelemedicineCenterItem @OptIn(ExperimentalUuidApi::class) constructor(
    val id: Uuid,
    val name: String,
    val pictureUrl: String?
)

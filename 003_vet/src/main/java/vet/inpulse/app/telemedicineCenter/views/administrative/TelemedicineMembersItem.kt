/*
 * Holds one telemedicine member's display data as an immutable data class value.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Without an explicit memberId, each instance gets a fresh random Uuid, so two otherwise identical
 * members compare unequal.
 */
data class TelemedicineMembersItem @OptIn(ExperimentalUuidApi::class) constructor(
    val memberId: Uuid = Uuid.random(),
    val memberPhoto: String? = null,
    val memberName: String,
    val memberEmail: String,
    val memberPermission: TelemedicineMembersPermission = TelemedicineMembersPermission.VIEW
)

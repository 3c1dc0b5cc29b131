package vet.inpulse.app.root.views.orgDashboard.telemed

import kotlin.uuid.Uuid

/**
 * A telemedicine center linked to the organization, as the dashboard lists it.
 */
data class OrgTelemedicineCenter(
    val id: Uuid,
    val name: String,
)

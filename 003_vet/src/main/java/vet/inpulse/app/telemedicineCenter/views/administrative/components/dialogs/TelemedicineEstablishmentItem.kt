/*
 * Holds an Establishment together with separate strings for its email, update date and time, city,
 * state and country, with no logic of its own.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components.dialogs

import vet.inpulse.core.models.model.Establishment

data class TelemedicineEstablishmentItem(
    val establishmentInfo: Establishment,
    val establishmentEmail: String,
    val establishmentUpdatedDate: String,
    val establishmentUpdatedTime: String,
    val establishmentCity: String,
    val establishmentState: String,
    val establishmentCountry: String
)

/*
 * Pairs a telemedicine center with whether a report was already requested from it.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

data class TelemedicineCenterItem(
    val center: IncloudTelemedicineCenterDTO,
    val alreadyRequested: Boolean
)

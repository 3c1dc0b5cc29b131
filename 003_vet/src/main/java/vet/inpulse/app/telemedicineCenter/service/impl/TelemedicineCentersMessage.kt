/*
 * Deferred debug message listing telemedicine centers; the list's toString runs only when the
 * message is invoked.
 */
package vet.inpulse.app.telemedicineCenter.service.impl

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

internal class TelemedicineCentersMessage(
    private val tcs: List<IncloudTelemedicineCenterDTO>
): () -> String {
    override fun invoke(): String =
        "Telemedicine centers: $tcs"
}

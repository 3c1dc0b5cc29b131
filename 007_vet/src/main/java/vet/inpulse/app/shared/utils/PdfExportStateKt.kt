/*
 * Maps export state to a button status: Exporting shows IN_PROGRESS, and every other state shows
 * IDLE.
 */
package vet.inpulse.app.shared.utils

import vet.inpulse.app.shared.views.ButtonStatus

fun PdfExportState.asButtonStatus(): ButtonStatus{
    return if(this is PdfExportState.Exporting) ButtonStatus.IN_PROGRESS else ButtonStatus.IDLE
}

/*
 * Permits sending only for a non-blank, valid e-mail while no fetch runs.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

internal fun canSendInvite(
    emailToSend: String,
    emailToSendInvalid: Boolean,
    isFetchingData: Boolean,
): Boolean {
    return emailToSend.isNotBlank() && !emailToSendInvalid && !isFetchingData
}

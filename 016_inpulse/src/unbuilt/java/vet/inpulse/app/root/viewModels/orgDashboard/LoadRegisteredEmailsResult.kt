/*
 * Loads the organization's report emails, publishes them to _registeredEmails on success, logs on
 * error, and returns the result unchanged.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import kotlinx.coroutines.flow.update
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.incloud.ListOrganizationReportEmailsSuccess

private suspend fun OrgTelemedicineCenterDetailViewModel.loadRegisteredEmailsResult(): ApiResult2<ListOrganizationReportEmailsSuccess, Unit> {
    val result = api.listOrganizationReportEmails(
        orgId,
    )

    // A failed load keeps the previously published list rather than clearing it.
    result.success?.let { response ->
        _registeredEmails.update { response.emails }
    }

    result.error?.let { err ->
        logger.e { "Failed to load emails error = ${err.message}" }
    }

    return result
}

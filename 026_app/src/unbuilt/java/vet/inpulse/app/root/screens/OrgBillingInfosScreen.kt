/*
 * Turns each billing-info notification into its localized message. It picks a generated string
 * resource and loads that resource through the suspending Compose resources getString. The when is
 * used as an expression without an else branch, so it must be exhaustive. A new notification case
 * therefore fails to compile until it gets a mapping here.
 */
package vet.inpulse.app.root.screens

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_api_forbidden
import zalnenex.app.generated.resources.error_api_unknown
import zalnenex.app.generated.resources.error_asaas_invalid_doc
import zalnenex.app.generated.resources.error_asaas_multiple_customers
import zalnenex.app.generated.resources.error_failed_create_asaas
import zalnenex.app.generated.resources.error_invalid_zip_format
import zalnenex.app.generated.resources.error_org_already_linked
import zalnenex.app.generated.resources.error_org_not_found
import zalnenex.app.generated.resources.error_zip_not_found
import zalnenex.app.generated.resources.forbidden_action
import zalnenex.app.generated.resources.success_telemedicine_linked

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.root.viewModels.OrgBillingInfosNotification

/**
 * Must be called from a coroutine because getString loads the text for the current resource
 * environment asynchronously.
 */
private suspend fun OrgBillingInfosNotification.getMessage() = getString(
    when (this) {
        OrgBillingInfosNotification.AsaasInvalidDocument -> Res.string.error_asaas_invalid_doc
        OrgBillingInfosNotification.AsaasMultipleCustomers -> Res.string.error_asaas_multiple_customers
        OrgBillingInfosNotification.FailedToCreateAsaasCustomer -> Res.string.error_failed_create_asaas
        OrgBillingInfosNotification.InvalidZipCodeFormat -> Res.string.error_invalid_zip_format
        OrgBillingInfosNotification.OrganizationAlreadyLinked -> Res.string.error_org_already_linked
        // This is the only success message in the mapping; every other case maps to an error or
        // forbidden text.
        OrgBillingInfosNotification.TelemedicineLinked -> Res.string.success_telemedicine_linked
        // A forbidden organization uses the generic API-forbidden error, which is distinct from
        // the premium-privileges case below.
        OrgBillingInfosNotification.ForbiddenOrganization -> Res.string.error_api_forbidden
        OrgBillingInfosNotification.UnknownError -> Res.string.error_api_unknown
        OrgBillingInfosNotification.ZipCodeNotFound -> Res.string.error_zip_not_found
        OrgBillingInfosNotification.OrgIdNotFound -> Res.string.error_org_not_found
        // Missing premium privileges reuses the general forbidden-action text rather than having a
        // dedicated message.
        OrgBillingInfosNotification.NoPremiumPrivileges -> Res.string.forbidden_action
    }
)

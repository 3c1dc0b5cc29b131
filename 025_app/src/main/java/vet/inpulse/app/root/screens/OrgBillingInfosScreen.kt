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
 * getString suspends, so this can only be called from a coroutine. Every branch must map to a
 * resource or the when stops compiling.
 */
private suspend fun OrgBillingInfosNotification.getMessage(): String =
    getString(
        when (this) {
            OrgBillingInfosNotification.AsaasInvalidDocument ->
                Res.string.error_asaas_invalid_doc

            OrgBillingInfosNotification.AsaasMultipleCustomers ->
                Res.string.error_asaas_multiple_customers

            OrgBillingInfosNotification.FailedToCreateAsaasCustomer ->
                Res.string.error_failed_create_asaas

            OrgBillingInfosNotification.InvalidZipCodeFormat ->
                Res.string.error_invalid_zip_format

            // error_org_already_linked, success_telemedicine_linked, error_org_not_found and
            // forbidden_action are also used by the telemedicine-link screen, so editing those
            // strings changes both screens.
            OrgBillingInfosNotification.OrganizationAlreadyLinked ->
                Res.string.error_org_already_linked

            OrgBillingInfosNotification.TelemedicineLinked ->
                Res.string.success_telemedicine_linked

            // ForbiddenOrganization uses error_api_forbidden, while NoPremiumPrivileges below uses
            // forbidden_action. Swapping them changes which text users see for each case.
            OrgBillingInfosNotification.ForbiddenOrganization ->
                Res.string.error_api_forbidden

            // UnknownError gets the generic API error text for any failure without its own case.
            OrgBillingInfosNotification.UnknownError ->
                Res.string.error_api_unknown

            OrgBillingInfosNotification.ZipCodeNotFound ->
                Res.string.error_zip_not_found

            OrgBillingInfosNotification.OrgIdNotFound ->
                Res.string.error_org_not_found

            OrgBillingInfosNotification.NoPremiumPrivileges ->
                Res.string.forbidden_action
        }
    )

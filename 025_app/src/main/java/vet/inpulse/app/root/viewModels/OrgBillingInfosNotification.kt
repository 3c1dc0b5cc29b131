/*
 * Events the organization billing form sends to its screen: document and zip code errors, billing
 * customer creation failures, organization access problems and the telemedicine link.
 * TelemedicineLinked is the single success and overrides level to INFO. Every other event,
 * UnknownError included, keeps the default level of AppNotification.
 */
package vet.inpulse.app.root.viewModels

import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.shared.log.LogLevel

/**
 * What the organization billing form reports to its screen: address lookup and billing-customer
 * failures, and the telemedicine link outcome.
 */
sealed interface OrgBillingInfosNotification : AppNotification {
    data object AsaasInvalidDocument : OrgBillingInfosNotification
    data object AsaasMultipleCustomers : OrgBillingInfosNotification
    data object FailedToCreateAsaasCustomer : OrgBillingInfosNotification
    data object InvalidZipCodeFormat : OrgBillingInfosNotification
    data object OrganizationAlreadyLinked : OrgBillingInfosNotification
    data object TelemedicineLinked : OrgBillingInfosNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }
    data object ForbiddenOrganization : OrgBillingInfosNotification
    data object UnknownError : OrgBillingInfosNotification
    data object ZipCodeNotFound : OrgBillingInfosNotification
    data object OrgIdNotFound : OrgBillingInfosNotification
    data object NoPremiumPrivileges : OrgBillingInfosNotification
}

package vet.inpulse.app.root.viewModels

import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.shared.log.LogLevel

/**
 * Outcomes of linking the organization to a telemedicine center by its reference code; only the
 * successful link is not an error.
 */
sealed interface LinkOrgWithTelemedicineNotification : AppNotification {
    /**
     * The only entry raised to INFO; every other outcome keeps the default level.
     */
    data object TelemedicineLinked : LinkOrgWithTelemedicineNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }

    data object InvalidReferenceCode : LinkOrgWithTelemedicineNotification

    data object OrgAlreadyLinked : LinkOrgWithTelemedicineNotification

    data object OrgIdNotFound : LinkOrgWithTelemedicineNotification

    data object NoPremiumPrivileges : LinkOrgWithTelemedicineNotification

    data object MissingPaymentAccount : LinkOrgWithTelemedicineNotification

    /**
     * A different type from DeviceSerialNumberNotification.DeviceNotValid despite the shared name.
     */
    data object DeviceNotValid : LinkOrgWithTelemedicineNotification
}

/*
 * Lists the failure cases for editing a user's permission in a telemedicine center, as
 * serializable singletons that are each encoded by their SerialName string.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because the interface is sealed, kotlinx.serialization can pick the subtype from the class
 * discriminator. The SerialName values are that wire contract, so changing one breaks decoding on
 * the other side, while renaming a Kotlin object does not.
 */
@Serializable
public sealed interface EditUserPermissionInTelemedicineCenterError {
    @Serializable
    @SerialName("TelemedicineCenterNotFound")
    public data object TelemedicineCenterNotFound : EditUserPermissionInTelemedicineCenterError

    @Serializable
    @SerialName("UserNotInTelemedicineCenter")
    public data object UserNotInTelemedicineCenter : EditUserPermissionInTelemedicineCenterError

    @Serializable
    @SerialName("InvalidPermission")
    public data object InvalidPermission : EditUserPermissionInTelemedicineCenterError

    @Serializable
    @SerialName("LastAdmin")
    public data object LastAdmin : EditUserPermissionInTelemedicineCenterError
}

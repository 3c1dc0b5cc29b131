/*
 * Serializable two-level permission enum whose value string equals each constant's own name.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
enum class OrganizationUserPermissionType(val value: String) {
    OWNER("OWNER"),
    USER("USER")
}

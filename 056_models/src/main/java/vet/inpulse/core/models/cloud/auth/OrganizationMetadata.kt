/*
 * Serializable organization metadata: the sealed interface holds the shared fields, and each
 * version subclass is encoded polymorphically.
 */
package vet.inpulse.core.models.cloud.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public sealed interface OrganizationMetadata {
    public val id: String
    public val role: RoleInOrganization
    public val name: String

    /**
     * SerialName sets the type discriminator written and read for this version.
     */
    @Serializable
    @SerialName("V1")
    public data class V1(
        override val id: String,
        override val role: RoleInOrganization,
        override val name: String,
    ) : OrganizationMetadata
}

/*
 * Lists the ways accepting an organization invite can fail, as a sealed hierarchy that
 * kotlinx.serialization encodes polymorphically.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface AcceptInviteToOrganizationError {
  /**
   * Each case is written and read by its SerialName tag, so renaming one changes the wire format.
   */
  @Serializable
  @SerialName("InviteNotFound")
  data object InviteNotFound : AcceptInviteToOrganizationError

  @Serializable
  @SerialName("AlreadyMember")
  data object AlreadyMember : AcceptInviteToOrganizationError

  @Serializable
  @SerialName("BadRequest")
  data object BadRequest : AcceptInviteToOrganizationError
}

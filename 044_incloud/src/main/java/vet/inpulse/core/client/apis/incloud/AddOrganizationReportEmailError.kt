/*
 * Lists the ways adding a report email to an organization can fail, as a sealed, polymorphically
 * serialized hierarchy.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface AddOrganizationReportEmailError {
  /**
   * These cases hold no data, so each one decodes to its single object instance.
   */
  @Serializable
  @SerialName("OrganizationNotFound")
  data object OrganizationNotFound : AddOrganizationReportEmailError

  @Serializable
  @SerialName("InvalidEmail")
  data object InvalidEmail : AddOrganizationReportEmailError

  @Serializable
  @SerialName("AlreadyExists")
  data object AlreadyExists : AddOrganizationReportEmailError
}

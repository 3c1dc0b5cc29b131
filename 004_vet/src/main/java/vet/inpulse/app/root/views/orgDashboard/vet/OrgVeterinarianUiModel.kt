/*
 * Holds one veterinarian's id, name, email and admin flag as an immutable value, with a factory
 * that builds a blank instance.
 */
package vet.inpulse.app.root.views.orgDashboard.vet

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
data class OrgVeterinarianUiModel(
    val id: Uuid,
    val name: String,
    val email: String,
    val isAdmin: Boolean
) {

    companion object {

        /**
         * Each call draws a fresh random id, so two blank models differ by id even though their
         * other fields match.
         */
        @OptIn(ExperimentalUuidApi::class)
        fun empty(): OrgVeterinarianUiModel {
            return OrgVeterinarianUiModel(
                id = Uuid.random(),
                name = "",
                email = "",
                isAdmin = false
            )
        }

    }

}

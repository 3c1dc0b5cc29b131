/*
 * Three billing-field flags, for name, email and phone, each false unless set.
 */
package vet.inpulse.app.root.viewModels

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class ReadOnlyBillingFields(
    val name: Boolean = false,
    val email: Boolean = false,
    val phone: Boolean = false,
)

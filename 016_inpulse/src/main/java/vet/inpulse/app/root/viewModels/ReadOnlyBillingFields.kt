package vet.inpulse.app.root.viewModels

/**
 * Per-field flags telling which billing fields are read-only.
 */
data class ReadOnlyBillingFields(
    val name: Boolean = false,
    val email: Boolean = false,
    val phone: Boolean = false,
    val cep: Boolean = false,
    val addressNumber: Boolean = false,
    val complement: Boolean = false,
    val district: Boolean = false,
)

package vet.inpulse.app.root.viewModels

/**
 * Campos de cobrança que ficam somente leitura no formulário.
 *
 * Cada flag indica se o campo correspondente é somente-leitura.
 */
data class ReadOnlyBillingFields(
    val name: Boolean = false,
    val email: Boolean = false,
    val phone: Boolean = false,
    val cep: Boolean = false,
)

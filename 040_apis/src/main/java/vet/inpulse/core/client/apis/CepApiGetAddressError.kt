package vet.inpulse.core.client.apis

/**
 * Why a CEP lookup found no address.
 */
sealed interface CepApiGetAddressError {
    /** The CEP does not have 8 digits. */
    data object InvalidCepFormat : CepApiGetAddressError

    /** The CEP is well formed but the service knows no address for it. */
    data object NotFound : CepApiGetAddressError

    /** The service answered with something that could not be read as an address. */
    data class Unknown(val cause: Throwable) : CepApiGetAddressError
}

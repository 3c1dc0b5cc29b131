package vet.inpulse.core.client.apis

/**
 * Looks up a Brazilian postal address by its CEP.
 */
interface CepApi {
    /**
     * A failed lookup comes back as a CepApiGetAddressError inside the result.
     */
    suspend fun getAddress(cep: String): ApiResult2<CepAddress, CepApiGetAddressError>
}

package vet.inpulse.core.client.apis

import kotlinx.serialization.Serializable

/**
 * An address as the CEP service returns it, under the service's own (Portuguese) field names;
 * fields the service leaves out are empty.
 */
@Serializable
data class CepAddress(
    val cep: String = "",
    val logradouro: String = "",
    val complemento: String = "",
    val unidade: String = "",
    val bairro: String = "",
    val localidade: String = "",
    val uf: String = "",
    val estado: String = "",
    val regiao: String = "",
    val ibge: String = "",
    val gia: String = "",
    val ddd: String = "",
    val siafi: String = "",
)

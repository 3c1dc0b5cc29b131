/*
 * Looks up a Brazilian postal code (CEP) over HTTP and turns the JSON reply into a CepAddress or a
 * typed error. The constructor derives a JSON-aware client with five-second timeouts from the
 * given HttpClient. getAddress first normalises and checks the code locally. Only a valid code
 * reaches the network, and each failure stage maps to its own CepApiGetAddressError.
 */
package vet.inpulse.core.client.apis.impl

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.http.Url

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.CepAddress
import vet.inpulse.core.client.apis.CepApi
import vet.inpulse.core.client.apis.CepApiGetAddressError
import vet.inpulse.core.client.apis.callApiParseResponse
import vet.inpulse.core.client.shared.cloud.kotlinxSerializationJson

class ViaCepApi(
    httpClient: HttpClient,
    val baseUrl: Url,
) : CepApi {
    /**
     * Built from the passed client's configuration, so the caller's client is not reconfigured;
     * getAddress makes its requests through this one.
     */
    val client =
        httpClient.config {
            install(ContentNegotiation) {
                kotlinxSerializationJson()
            }
            install(HttpTimeout) {
                // One 5000 ms limit covers the whole request, connecting and socket inactivity
                // alike.
                val fiveSeconds = 5_000L
                requestTimeoutMillis = fiveSeconds
                connectTimeoutMillis = fiveSeconds
                socketTimeoutMillis = fiveSeconds
            }
        }

    override suspend fun getAddress(cep: String): ApiResult2<CepAddress, CepApiGetAddressError> {
        // Drops separators, so "12345-678" becomes "12345678".
        val realCep = cep.filter { it.isDigit() }

        return when {
            // For example, "1234-567" leaves 7 digits and fails here without any request.
            realCep.length != 8 ->
                ApiResult2(error = ApiError.EndpointError(CepApiGetAddressError.InvalidCepFormat))

            else -> {
                val res = callApiParseResponse(
                    { client.get(baseUrl / realCep / "json") },
                    { Json.parseToJsonElement(it.body()) },
                    { CepApiGetAddressError.InvalidCepFormat },
                )
                // Transport and parse errors from the call are passed on unchanged.
                if (res.error != null) return ApiResult2(error = res.error)

                runCatching {
                    // A reply that is not a JSON object throws here and becomes Unknown via
                    // onFailure.
                    val jsonObject = res.getOrThrow().jsonObject

                    // An unknown CEP is reported through an "erro" flag in the response body
                    when (jsonObject["erro"]?.jsonPrimitive?.contentOrNull == "true") {
                        // This return leaves getAddress directly, so fold never sees the NotFound
                        // case.
                        true -> return ApiResult2(error = ApiError.EndpointError(CepApiGetAddressError.NotFound))
                        else -> Json.decodeFromJsonElement<CepAddress>(jsonObject)
                    }
                }.fold(
                    onSuccess = { ApiResult2(it) },
                    onFailure = { throwable ->
                        ApiResult2(error = ApiError.EndpointError(CepApiGetAddressError.Unknown(throwable)))
                    },
                )
            }
        }
    }
}

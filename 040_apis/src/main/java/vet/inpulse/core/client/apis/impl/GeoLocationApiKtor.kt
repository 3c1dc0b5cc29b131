/*
 * Fetches geolocation data for the caller's IP from a configurable base URL and decodes it into
 * GeoLocationData. The constructor derives a new client from the given one, with redirects off,
 * JSON content negotiation and default plugins. getGeolocationData asks the json endpoint for a
 * fixed field list and returns any failure as a failed Result.
 */
package vet.inpulse.core.client.apis.impl

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import vet.inpulse.core.client.apis.GeoLocationApi
import vet.inpulse.core.client.apis.GeoLocationData
import vet.inpulse.core.client.shared.cloud.kotlinxSerializationJson

class GeoLocationApiKtor(
    client: HttpClient,
    private val baseUrl: Url = Url("http://ip-api.com/"),
) : GeoLocationApi {
    /**
     * Comma-separated list sent as the fields query parameter, limiting which properties the
     * response carries.
     */
    private val jsonFields =
        "status,message,continent,continentCode,country,countryCode,region,regionName,city,district,zip,lat,lon,timezone,offset,currency,isp,org,as,asname,reverse,mobile,proxy,hosting,query"

    val client: HttpClient =
        client.config {
            followRedirects = false
            install(ContentNegotiation) {
                kotlinxSerializationJson()
            }
            installDefaultPlugins("GeoLocation-API")
        }

    override suspend fun getGeolocationData(): Result<GeoLocationData> =
        runCatching {
            val response = client.get(baseUrl / "json") {
                parameter("fields", jsonFields)
                contentType(ContentType.Application.Json)
            }
            // A non-2xx status throws inside runCatching, so the caller gets a failed Result with
            // the status and raw body rather than a decoding error.
            if (!response.status.isSuccess()) {
                error("Api returned ${response.status} with body:\n${response.bodyAsText()}")
            }
            response.body<GeoLocationData>()
        }
}

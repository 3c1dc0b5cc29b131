package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.cloud.dto.AnestheticRecordDTO
import vet.inpulse.core.models.cloud.dto.EcgRecordDTO
import vet.inpulse.core.models.cloud.dto.NibpRecordDTO

class DataSyncApiKtor : DataSyncApi {

    /**
     * Passed to orgUrl to choose the endpoint version; the retrieve calls here all use V2.
     */
    enum class ApiLevel {
        V1, V2
    }

    // Each retrieve call fetches one synced entity by id from the V2 organisation endpoint.
    override suspend fun retrieveAnestheticRecord(
        orgId: String,
        entityId: String
    ): ApiResult2<AnestheticRecordDTO, ApiException> {
        // entityId is inserted unchanged as the last path segment.
        val url = div(orgUrl(orgId, ApiLevel.V2), "anesthetic_records/retrieve/$entityId")
        // The request is built inside a lambda, so nothing is sent until callApiParseBody invokes
        // it.
        val call: suspend () -> HttpResponse = {
            val builder = HttpRequestBuilder();
            builder.url.takeFrom(url)
            builder.contentType(ContentType.Application.Json)
            builder.method = HttpMethod.Get
            HttpStatement(builder, client).execute()
        }

        // The DTO type to parse is inferred from this function's declared return type.
        return callApiParseBody(call)
    }

    /**
     * Same request shape as retrieveAnestheticRecord; only the path segment and the DTO type
     * differ.
     */
    override suspend fun retrieveNibpRecord(
        orgId: String,
        entityId: String
    ): ApiResult2<NibpRecordDTO, ApiException> {
        val url = div(orgUrl(orgId, ApiLevel.V2), "nibp_records/retrieve/$entityId")
        val call: suspend () -> HttpResponse = {
            val builder = HttpRequestBuilder();
            builder.url.takeFrom(url)
            builder.contentType(ContentType.Application.Json)
            builder.method = HttpMethod.Get
            HttpStatement(builder, client).execute()
        }

        return callApiParseBody(call)
    }

    /**
     * Same request shape as retrieveAnestheticRecord; only the path segment and the DTO type
     * differ.
     */
    override suspend fun retrieveEcgRecord(
        orgId: String,
        entityId: String
    ): ApiResult2<EcgRecordDTO, ApiException> {
        val url = div(orgUrl(orgId, ApiLevel.V2), "ecg_records/retrieve/$entityId")
        val call: suspend () -> HttpResponse = {
            val builder = HttpRequestBuilder();
            builder.url.takeFrom(url)
            builder.contentType(ContentType.Application.Json)
            builder.method = HttpMethod.Get
            HttpStatement(builder, client).execute()
        }

        return callApiParseBody(call)
    }
}

package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import kotlinx.coroutines.flow.Flow
import okio.ByteString
import okio.Source
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseResponse
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.model.OrgConfiguration

/**
 * This class holds no HTTP client; every endpoint is resolved against apiV1Url with the `/`
 * operator, and the uploads only choose a URL and content type before delegating.
 */
class DataSyncApiKtor(
    private val apiV1Url: Url,
) : DataSyncApi {

    override suspend fun loadAllOrgConfigurations(orgId: String): ApiResult2<Map<OrgConfiguration, String>, ApiException> {
        val url = orgUrl(orgId) / "config"
        // The second lambda decodes a success body into a map keyed by OrgConfiguration, and the
        // third decodes an error body into ApiException for ApiResult2.
        return callApiParseResponse(
            {
                return@callApiParseResponse HttpRequestBuilder()
                    .apply {
                        this.url.takeFrom(url)
                        contentType(ContentType.Application.Json)
                        method = HttpMethod.Get
                    }
                    .let {
                        // `client` is not a field of this class; it resolves in the scope of the
                        // lambda passed to callApiParseResponse.
                        HttpStatement(it, client)
                    }
                    .execute()
            },
            { it.body<Map<OrgConfiguration, String>>() },
            { it.body<ApiException>() },
        )
    }

    /**
     * size may be null and is passed on unchanged with md5 to the upload helper.
     */
    override fun uploadTelemedicineEcgAnalysis(
        centerId: Uuid,
        recordId: Uuid,
        reportId: Uuid,
        source: Source,
        size: Long?,
        md5: ByteString,
    ): Flow<UploadProgress> = uploadFileUsingMultiPartFormData(
        url = telemedicineUrl(centerId) / (ecgReportPath(recordId, reportId) + "/upload_analysis"),
        size = size,
        source = source,
        md5 = md5,
        contentType = ContentType.Application.Json,
    )

    /**
     * Same report path as the analysis upload, differing only in the "/upload_pdf" suffix and the
     * PDF content type.
     */
    override fun uploadTelemedicineEcgReportPdf(
        centerId: Uuid,
        recordId: Uuid,
        reportId: Uuid,
        source: Source,
        size: Long?,
        md5: ByteString,
    ): Flow<UploadProgress> = uploadFileUsingMultiPartFormData(
        url = telemedicineUrl(centerId) / (ecgReportPath(recordId, reportId) + "/upload_pdf"),
        size = size,
        source = source,
        md5 = md5,
        contentType = ContentType.Application.Pdf,
    )

    override fun uploadPhraseBankFile(
        userId: String,
        source: Source,
        size: Long?,
        md5: ByteString,
    ): Flow<UploadProgress> = uploadFileUsingMultiPartFormData(
        url = apiV1Url / ("users/" + userId + "/storage/upload_phrases"),
        size = size,
        source = source,
        md5 = md5,
        contentType = ContentType.Application.Json,
    )

}

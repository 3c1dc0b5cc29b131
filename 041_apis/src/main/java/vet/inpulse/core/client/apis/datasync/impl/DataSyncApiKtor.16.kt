package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import okio.ByteString
import okio.Source
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.datasync.SupportedImageExtension
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.model.Breed

@OptIn(ExperimentalUuidApi::class)
class DataSyncApiKtor(private val apiV1Url: Url) : DataSyncApi {
    /**
     * Every failure, whether from transport, a non-success status or decoding, comes back as
     * Result.failure instead of being thrown.
     */
    override suspend fun getAllBreeds(): Result<List<Breed>> = runCatching {
        val response = getClient().post(apiV1Url / "static_data/breeds") {
            contentType(ContentType.Application.Json)
        }
        // Non-success responses are turned into an ApiException
        if (!response.status.isSuccess()) {
            throw ApiException.fromResponse(response)
        }
        // The body is decoded only after the status check, so an error payload is never parsed as
        // breeds.
        response.body<List<Breed>>()
    }

    /**
     * The content type follows the given extension, so it must match the bytes in source.
     */
    override fun uploadImage(
        orgId: Uuid,
        source: Source,
        imageExtension: SupportedImageExtension,
        size: Long?,
        md5: ByteString,
    ): Flow<UploadProgress> = uploadFileUsingMultiPartFormData(
        url = orgUrl(orgId) / "storage/upload_image",
        size = size,
        source = source,
        md5 = md5,
        contentType = imageExtension.contentType
    )

    /**
     * Same endpoint suffix as uploadImage, but rooted at the telemedicine center instead of the
     * organization.
     */
    override fun uploadTelemedicineImage(centerId: Uuid, source: Source, imageExtension: SupportedImageExtension, size: Long?, md5: ByteString): Flow<UploadProgress> =
        uploadFileUsingMultiPartFormData(
            url = telemedicineUrl(centerId) / "storage/upload_image",
            size = size,
            source = source,
            md5 = md5,
            contentType = imageExtension.contentType
        )

    /**
     * Record data has no extension parameter and is always labelled as opaque bytes.
     */
    override fun uploadRecordData(
        orgId: Uuid,
        recordId: Uuid,
        source: Source,
        size: Long?,
        md5: ByteString,
    ): Flow<UploadProgress> = uploadFileUsingMultiPartFormData(
        url = orgUrl(orgId) / "storage/records/$recordId/upload_data",
        size = size,
        source = source,
        md5 = md5,
        contentType = ContentType.Application.OctetStream
    )

    /**
     * The analysis and the PDF for one record and report share ecgReportPath and differ only in
     * the last segment.
     */
    override fun uploadOrgEcgAnalysis(orgId: Uuid, recordId: Uuid, reportId: Uuid, source: Source, size: Long?, md5: ByteString): Flow<UploadProgress> = uploadFileUsingMultiPartFormData(
        url = orgUrl(orgId) / "${ecgReportPath(recordId, reportId)}/upload_analysis",
        size = size,
        source = source,
        md5 = md5,
        contentType = ContentType.Application.Json
    )

    override fun uploadOrgEcgReportPdf(orgId: Uuid, recordId: Uuid, reportId: Uuid, source: Source, size: Long?, md5: ByteString): Flow<UploadProgress> = uploadFileUsingMultiPartFormData(
        url = orgUrl(orgId) / "${ecgReportPath(recordId, reportId)}/upload_pdf",
        size = size,
        source = source,
        md5 = md5,
        contentType = ContentType.Application.Pdf
    )
}

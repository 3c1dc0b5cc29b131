/*
 * Declares upload calls that take an okio Source and report progress as a Flow of UploadProgress
 * instead of suspending. Each call also takes a nullable size and an md5 ByteString, along with
 * the ids that place the file.
 */
package vet.inpulse.core.client.apis.datasync

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow

import okio.ByteString
import okio.Source

import vet.inpulse.core.client.apis.UploadProgress

interface DataFileUploaderApi {

    /**
     * Images are placed by the org id alone, with no record id. The extension is a
     * SupportedImageExtension, which maps to a ktor ContentType.
     */
    fun uploadImage(
        orgId: Uuid,
        source: Source,
        imageExtension: SupportedImageExtension,
        size: Long?,
        md5: ByteString
    ): Flow<UploadProgress>

    fun uploadRecordData(
        orgId: Uuid,
        recordId: Uuid,
        source: Source,
        size: Long?,
        md5: ByteString
    ): Flow<UploadProgress>

    /**
     * The org and telemedicine ECG uploads share their parameters and differ only in whether an
     * org id or a center id comes first.
     */
    fun uploadOrgEcgAnalysis(
        orgId: Uuid,
        recordId: Uuid,
        reportId: Uuid,
        source: Source,
        size: Long?,
        md5: ByteString
    ): Flow<UploadProgress>

    fun uploadOrgEcgReportPdf(
        orgId: Uuid,
        recordId: Uuid,
        reportId: Uuid,
        source: Source,
        size: Long?,
        md5: ByteString
    ): Flow<UploadProgress>

    fun uploadTelemedicineEcgAnalysis(
        centerId: Uuid,
        recordId: Uuid,
        reportId: Uuid,
        source: Source,
        size: Long?,
        md5: ByteString
    ): Flow<UploadProgress>

    fun uploadTelemedicineEcgReportPdf(
        centerId: Uuid,
        recordId: Uuid,
        reportId: Uuid,
        source: Source,
        size: Long?,
        md5: ByteString
    ): Flow<UploadProgress>

    /**
     * Keyed by a String user id, unlike the other uploads here, which all take Uuid ids.
     */
    fun uploadPhraseBankFile(
        userId: String,
        source: Source,
        size: Long?,
        md5: ByteString
    ): Flow<UploadProgress>
}

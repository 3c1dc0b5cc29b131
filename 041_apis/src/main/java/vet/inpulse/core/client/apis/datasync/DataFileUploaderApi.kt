/*
 * Declares upload operations that stream a file's bytes from an okio Source to a destination
 * chosen by the method and its ID arguments, reporting progress as a Flow of UploadProgress. Every
 * method also takes an MD5 digest as a ByteString and a nullable size. The telemedicine variants
 * key on a center ID where the organization variants key on an org ID.
 */
package vet.inpulse.core.client.apis.datasync

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow

import okio.ByteString
import okio.Source

import vet.inpulse.core.client.apis.UploadProgress

interface DataFileUploaderApi {
    fun uploadImage(
        orgId: Uuid,
        source: Source,
        imageExtension: SupportedImageExtension,
        size: Long?,
        md5: ByteString,
    ): Flow<UploadProgress>

    /**
     * Takes the same inputs as uploadImage, but is scoped to a telemedicine center ID instead of
     * an organization ID.
     */
    fun uploadTelemedicineImage(
        centerId: Uuid,
        source: Source,
        imageExtension: SupportedImageExtension,
        size: Long?,
        md5: ByteString,
    ): Flow<UploadProgress>

    fun uploadRecordData(
        orgId: Uuid,
        recordId: Uuid,
        source: Source,
        size: Long?,
        md5: ByteString,
    ): Flow<UploadProgress>

    fun uploadOrgEcgAnalysis(
        orgId: Uuid,
        recordId: Uuid,
        reportId: Uuid,
        source: Source,
        size: Long?,
        md5: ByteString,
    ): Flow<UploadProgress>

    fun uploadOrgEcgReportPdf(
        orgId: Uuid,
        recordId: Uuid,
        reportId: Uuid,
        source: Source,
        size: Long?,
        md5: ByteString,
    ): Flow<UploadProgress>

    fun uploadTelemedicineEcgAnalysis(
        centerId: Uuid,
        recordId: Uuid,
        reportId: Uuid,
        source: Source,
        size: Long?,
        md5: ByteString,
    ): Flow<UploadProgress>

    fun uploadTelemedicineEcgReportPdf(
        centerId: Uuid,
        recordId: Uuid,
        reportId: Uuid,
        source: Source,
        size: Long?,
        md5: ByteString,
    ): Flow<UploadProgress>

    /**
     * The only operation keyed by a String user ID rather than by Uuid values.
     */
    fun uploadPhraseBankFile(
        userId: String,
        source: Source,
        size: Long?,
        md5: ByteString,
    ): Flow<UploadProgress>
}

/*
 * Defines the serializable shape of a NibpRecord exchanged as a RecordDTO: each concrete version
 * is a subclass of this sealed interface, and every version reports RecordType.NIBP_RECORD through
 * the shared default below.
 */
package vet.inpulse.core.models.cloud.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.model.RecordType

@Serializable
sealed interface NibpRecordDTO : RecordDTO {

  /**
   * Default shared by every version, so new versions inherit the record type without overriding
   * it.
   */
  override fun recordType(): RecordType {
    return RecordType.NIBP_RECORD
  }

  /**
   * This serial name is the discriminator used in polymorphic encoding, so changing it stops
   * existing data from decoding as V1.
   */
  @Serializable @SerialName("NibpRecord.V1")
  data class V1(
    override val refCode: String?,
    val drugsInCourse: String?,
    val comments: String?,
    val conclusion: String?,
    val systolicPressureResult: String?,
    val meanPressureResult: String?,
    val diastolicPressureResult: String?,
    val presentedResult: Long?,

    override val id: String,
    override val patientId: String?,
    override val establishmentId: String?,
    override val responsibleId: String?,
    override val recordStart: Long,
    override val recordEnd: Long?,
    override val dataUrl: String?,
    override val dataUploadTimestamp: Long?,
    override val dataHash: String?,
    override val deleted: Boolean,
    override val lastModified: Long,

    override val recordExtraData: String?,
    val extraData: String?,
    override val metadata: String?,
    override val serverSyncTime: Long = 0
  ) : NibpRecordDTO
}

/*
 * Builds a RecordEntityItem from 36 values, given either as typed arguments or as one untyped
 * positional array. The untyped invoke checks the count and casts each slot to the type of the
 * parameter at the same position. It then calls the typed invoke, which passes every value through
 * by name, unchanged. Slot order is the only link between the array and the fields, so the casts
 * and the typed parameter list must stay in the same order. The arity, the require check and both
 * lists must all agree on 36.
 */
package vet.inpulse.core.client.database

import kotlin.jvm.functions.FunctionN
import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordType

/**
 * Implements FunctionN, the Kotlin function interface for arities above the fixed Function0 to
 * Function22 types. This lets the 36-value mapping be called through a single vararg entry point.
 */
internal object ListAllNonDeletedRecordsFromPatientMapper : FunctionN<RecordEntityItem> {
    /**
     * The arity reported to FunctionN callers. It must equal the count required below and the
     * number of typed parameters, or callers and the check disagree.
     */
    override val arity: Int
        get() = 36

    /**
     * The typed entry does no conversion or checking of its own, so nullability comes only from
     * the declared types. For example, recordStart, recordLastModified, numTelemedReports and
     * numEcgReports cannot be null here.
     */
    public operator fun invoke(
        id: Uuid,
        recordType: RecordType,
        recordStart: Long,
        recordEnd: Long?,
        establishmentId: Uuid?,
        recordOrgId: Uuid?,
        refCode: String?,
        dataUrl: String?,
        dataUploadTimestamp: Long?,
        dataHash: String?,
        recordSyncError: String?,
        recordLastModified: Long,
        patientId: Uuid?,
        patientName: String?,
        ownerId: Uuid?,
        ownerName: String?,
        ownerNameFromPatient: String?,
        orgId: Uuid?,
        speciesId: Int?,
        breedId: Int?,
        customSpecies: String?,
        customBreed: String?,
        breedPt: String?,
        breedEn: String?,
        breedEs: String?,
        breedVariants: String?,
        speciesPt: String?,
        speciesEn: String?,
        speciesEs: String?,
        patientSyncError: String?,
        patientLastModified: Long?,
        numTelemedReports: Long,
        numEcgReports: Long,
        establishmentName: String?,
        responsibleId: Uuid?,
        responsibleName: String?,
    ) = RecordEntityItem(
        id = id,
        recordType = recordType,
        recordStart = recordStart,
        recordEnd = recordEnd,
        establishmentId = establishmentId,
        recordOrgId = recordOrgId,
        refCode = refCode,
        dataUrl = dataUrl,
        dataUploadTimestamp = dataUploadTimestamp,
        dataHash = dataHash,
        recordSyncError = recordSyncError,
        recordLastModified = recordLastModified,
        patientId = patientId,
        patientName = patientName,
        ownerId = ownerId,
        ownerName = ownerName,
        ownerNameFromPatient = ownerNameFromPatient,
        orgId = orgId,
        speciesId = speciesId,
        breedId = breedId,
        customSpecies = customSpecies,
        customBreed = customBreed,
        breedPt = breedPt,
        breedEn = breedEn,
        breedEs = breedEs,
        breedVariants = breedVariants,
        speciesPt = speciesPt,
        speciesEn = speciesEn,
        speciesEs = speciesEs,
        patientSyncError = patientSyncError,
        patientLastModified = patientLastModified,
        numTelemedReports = numTelemedReports,
        numEcgReports = numEcgReports,
        establishmentName = establishmentName,
        responsibleId = responsibleId,
        responsibleName = responsibleName,
    )

    /**
     * The untyped entry casts each slot to the parameter type at its index. A value of the wrong
     * class throws ClassCastException, and a null in a non-null slot (0, 1, 2, 11, 31 or 32) also
     * fails its cast.
     */
    override operator fun invoke(vararg args: Any?): RecordEntityItem {
        // Any other count is rejected with IllegalArgumentException before a single cast runs, so
        // 35 values fail here rather than with an index error.
        require(args.size == 36) { "Expected 36 arguments" }
        // Non-null Long slots go through Number.toLong(), so an Int 1700 in slot 2 becomes 1700L.
        // The nullable Long slots 3, 8 and 30 are cast directly and accept only a Long or null.
        // Slots 18 and 19 need an Int or null.
        return invoke(
            args[0] as Uuid,
            args[1] as RecordType,
            (args[2] as Number).toLong(),
            args[3] as Long?,
            args[4] as Uuid?,
            args[5] as Uuid?,
            args[6] as String?,
            args[7] as String?,
            args[8] as Long?,
            args[9] as String?,
            args[10] as String?,
            (args[11] as Number).toLong(),
            args[12] as Uuid?,
            args[13] as String?,
            args[14] as Uuid?,
            args[15] as String?,
            args[16] as String?,
            args[17] as Uuid?,
            args[18] as Int?,
            args[19] as Int?,
            args[20] as String?,
            args[21] as String?,
            args[22] as String?,
            args[23] as String?,
            args[24] as String?,
            args[25] as String?,
            args[26] as String?,
            args[27] as String?,
            args[28] as String?,
            args[29] as String?,
            args[30] as Long?,
            (args[31] as Number).toLong(),
            (args[32] as Number).toLong(),
            args[33] as String?,
            args[34] as Uuid?,
            args[35] as String?,
        )
    }
}

package vet.inpulse.core.client.database

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordType

/**
 * Maps a joined record, patient, owner, species, breed and establishment row to a
 * RecordEntityItem. The owner's name arrives twice: ownerName from the owner join, and the
 * patient's copy in ownerNameFromPatient. Both columns are nullable, so which one to show is left
 * to the consumer. Keep the 36 parameters in the query's column order.
 */
internal val SynchronizableQueriesLoadRecordItemFunction: (Uuid, RecordType, Long,
    Long?, Uuid?, Uuid?, String?, String?, Long?, String?, String?, Long, Uuid?, String?,
    Uuid?, String?, String?, Uuid?, Int?, Int?, String?, String?, String?, String?, String?,
    String?, String?, String?, String?, String?, Long?, Long, Long, String?, Uuid?, String?
    ) -> RecordEntityItem = {
    id_, recordType, recordStart, recordEnd, establishmentId, recordOrgId, refCode, dataUrl,
    dataUploadTimestamp, dataHash, recordSyncError, recordLastModified, patientId, patientName,
    ownerId, ownerName, ownerNameFromPatient, orgId, speciesId, breedId, customSpecies,
    customBreed, breedPt, breedEn, breedEs, breedVariants, speciesPt, speciesEn, speciesEs,
    patientSyncError, patientLastModified, numTelemedReports, numEcgReports, establishmentName,
    responsibleId, responsibleName ->
  RecordEntityItem(
    id = id_,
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
}

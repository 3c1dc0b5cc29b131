/*
 * Forces a resync of owners, patients, establishments, veterinarians, records and ECG reports for
 * the current organisation, returning any failure as a Result.
 */
package vet.inpulse.core.client.database.application.impl

internal fun ApplicationDBConnectorImpl.forceSyncAll(): Result<Unit> = try {
    // A null org id makes requireNotNull throw, and the catch returns it as a failure before any
    // sync is forced; if one call throws, the later calls are skipped.
    requireNotNull(currentOrgId.value).also {
        dbEntities.forceOwnerSync(it)
        dbEntities.forcePatientSync(it)
        dbEntities.forceEstablishmentSync(it)
        dbEntities.forceVeterinarianSync(it)
        dbEntities.forceRecordSync(it)

        dbEntities.forceEcgReportSync()
    }
    Result.success(Unit)
} catch (ex: Exception) {
    Result.failure(ex)
}

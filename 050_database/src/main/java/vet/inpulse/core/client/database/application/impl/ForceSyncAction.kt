/*
 * Forces a sync of each entity kind for the current organization, one after another, stopping at
 * the first exception and returning it as a failure.
 */
package vet.inpulse.core.client.database.application.impl

internal class ForceSyncAction(
    private val impl: ApplicationDBConnectorImpl
) {
    operator fun invoke(): Result<Unit> = try {
        // A null organization id throws here and becomes a failed Result before any sync runs.
        val orgId = requireNotNull(impl.currentOrgId.value)
        impl.dbEntities.forceOwnerSync(orgId)
        impl.dbEntities.forcePatientSync(orgId)
        impl.dbEntities.forceEstablishmentSync(orgId)
        impl.dbEntities.forceVeterinarianSync(orgId)
        impl.dbEntities.forceRecordSync(orgId)
        impl.dbEntities.forceEcgReportSync()
        Result.success(Unit)
    } catch (ex: Exception) {
        Result.failure(ex)
    }
}

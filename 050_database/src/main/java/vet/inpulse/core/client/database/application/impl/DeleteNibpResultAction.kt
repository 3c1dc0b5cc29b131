/*
 * Soft-deletes one NIBP result by setting its deleted flag, and returns any thrown exception as a
 * failed Result.
 */
package vet.inpulse.core.client.database.application.impl

import kotlin.uuid.Uuid

internal class DeleteNibpResultAction(
    private val impl: ApplicationDBConnectorImpl,
    private val nibpResultId: Uuid,
) {
    operator fun invoke(): Result<Unit> = try {
        impl.db.nibpResultQueries.updateDeletedStatus(
            true,
            ApplicationDBConnectorImpl.clock.now().toEpochMilliseconds(),
            nibpResultId,
        )
        Result.success(Unit)
    } catch (ex: Exception) {
        Result.failure(ex)
    }
}

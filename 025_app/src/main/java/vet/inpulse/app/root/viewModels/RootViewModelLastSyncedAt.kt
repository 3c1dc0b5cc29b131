/*
 * Returns the organization's last sync time, or null for a null or unmapped id.
 */
package vet.inpulse.app.root.viewModels

import kotlin.time.Instant
import kotlin.uuid.Uuid

internal class RootViewModelLastSyncedAt {
    suspend operator fun invoke(lastSyncByOrg: Map<Uuid, Instant>, orgId: Uuid?): Instant? =
        if (orgId != null) lastSyncByOrg[orgId] else null
}

package vet.inpulse.app.root.viewModels

import kotlin.time.Instant

// True when there's data the cloud hasn't seen yet — never synced, or any
// row modified after the last successful sync.
internal class RootViewModelHasPendingChanges {
    /**
     * A null lastSync wins over everything, so a never-synced org counts as pending even with no
     * rows. Equal timestamps count as synced, e.g. both at 10:00 gives false.
     */
    suspend operator fun invoke(maxLastModified: Instant?, lastSync: Instant?): Boolean {
        if (lastSync == null) return true
        return maxLastModified != null && maxLastModified > lastSync
    }
}

/*
 * Copies each SyncProgress from an upstream flow into a shared MutableStateFlow, which then always
 * holds the latest value.
 */
package vet.inpulse.app.sync

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import vet.inpulse.core.client.cloudSync.SyncProgress

private class SelectedOrgSyncCollector<T>(private val selectedOrgSync: MutableStateFlow<SyncProgress>) :
    FlowCollector<SyncProgress> {
    override suspend fun emit(value: SyncProgress) {
        // The lambda ignores the old value, so this is a plain replacement; equal values do not
        // re-notify collectors.
        selectedOrgSync.update { value }
    }
}

package vet.inpulse.app.registration.viewModels.records

import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import vet.inpulse.core.models.model.RecordItem

/**
 * Updates the data and downloadability states from the observed [RecordItem] and download completion,
 * then notifies [BaseRecordProfileViewModel.onDataStateChanged].
 */
internal suspend fun BaseRecordProfileViewModel.updateRecordStates(item: RecordItem?, downloadComplete: Boolean, scope: CoroutineScope) {
	// The interceptor from the scope's context is logged so the dispatcher this update runs on can
	// be seen.
	logger.v { "Record: ${item?.recordId}, downloadComplete: $downloadComplete (dispatcher: ${scope.coroutineContext[ContinuationInterceptor]})" }

	// hasData() is called once so the flag and onDataStateChanged see the same value.
	val hd = hasData()
	_hasData.update { hd }

	// A record counts as downloadable only when it has a data URL; a null item is never
	// downloadable.
	_isDownloadable.update { item?.dataUrl != null }

	onDataStateChanged(item, downloadComplete, hd)
}

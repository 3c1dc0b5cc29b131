/*
 * Builds a row of record actions from state holders: a download section that shows only while the
 * record is downloadable, a section that animates between the persisted and unpersisted cases, and
 * a save button. Each State's value is read during composition, so the row recomposes when that
 * value changes.
 */
package vet.inpulse.app.registration.screens.records.nibp

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

internal class NibpRecordProfileScreenContent4(
    private val viewModel: NibpRecordProfileViewModel,
    private val isDownloadable: State<Boolean>,
    private val isDownloadingRecordData: State<Boolean>,
    private val downloadProgress: State<SyncDownloadProgress>,
    private val isPersisted: State<Boolean>,
    private val confirmExamDeleteDialog: MutableState<Boolean>,
    private val hasChanges: State<Boolean>
) {
    @Composable
    operator fun invoke(
        content: RowScope,
    ) {
    // This is called on the RowScope receiver so the row's own animated visibility is used, and
    // the download section is built with the resulting scope.
    content.AnimatedVisibility(
        visible = isDownloadable.value,
        content = {
            NibpRecordProfileScreenContent41(
                viewModel = viewModel,
                isDownloadingRecordData = isDownloadingRecordData,
                downloadProgress = downloadProgress,
            )(this)
        }
    )
    // The target boolean and the animation scope are both passed to the next section, which also
    // gets the delete-confirmation flag.
    AnimatedContent(
        targetState = isPersisted.value,
        content = {
            NibpRecordProfileScreenContent42(
                confirmExamDeleteDialog = confirmExamDeleteDialog,
            )(this, it)
        }
    )
    // Save is enabled for an unpersisted record, or for a persisted one with changes, so a
    // persisted record without changes disables it; remember(viewModel) keeps one method reference
    // until the view model instance changes.
    IconButton(
        onClick = remember(viewModel) { viewModel::save },
        enabled = !isPersisted.value || hasChanges.value,
        content = { Icon(imageVector = Icons.Filled.Save, contentDescription = null) }
    )
}
}

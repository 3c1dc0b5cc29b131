/*
 * Builds a row of record actions as a composable RowScope extension object. The row holds an
 * animated download section shown according to isDownloadable, an animated slot keyed on
 * isPersisted, and an icon button. All inputs are captured at construction and read only when
 * invoke runs. Only confirmExamDeleteDialog is mutable, and it is passed to the isPersisted slot
 * so that content can change it.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordProfileViewModel
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

internal class AnestheticRecordProfileScreenContent4(
    private val viewModel: AnestheticRecordProfileViewModel,
    private val isDownloadable: State<Boolean>,
    private val isDownloadingRecordData: State<Boolean>,
    private val downloadProgress: State<SyncDownloadProgress>,
    private val isPersisted: State<Boolean>,
    private val confirmExamDeleteDialog: MutableState<Boolean>,
    private val hasChanges: State<Boolean>
) : @Composable RowScope.() -> Unit {
    @Composable
    override operator fun invoke(rowScope: RowScope) {
        // Called on rowScope so the animated section is laid out inside the row. Its content
        // object receives the view model and both download states.
        rowScope.AnimatedVisibility(
            visible = `content$lambda$5`(isDownloadable),
            content = AnestheticRecordProfileScreenContent41(viewModel, isDownloadingRecordData, downloadProgress),
        )
        // Runs an animated swap of content each time the value that content$lambda$11 derives from
        // isPersisted changes.
        AnimatedContent(
            targetState = `content$lambda$11`(isPersisted),
            content = AnestheticRecordProfileScreenContent42(confirmExamDeleteDialog),
        )
        // remember(viewModel) keeps one click handler across recompositions until viewModel
        // changes. The button is disabled only when content$lambda$11 yields true for isPersisted
        // and content$lambda$12 yields false for hasChanges.
        IconButton(
            onClick = remember(viewModel) {AnestheticRecordProfileScreenContent431(viewModel)},
            enabled = !`content$lambda$11`(isPersisted) || `content$lambda$12`(hasChanges),
            content = `ComposableSingletons$AnestheticRecordProfileScreenKt`.`lambda$1521405906`
        )
    }
}

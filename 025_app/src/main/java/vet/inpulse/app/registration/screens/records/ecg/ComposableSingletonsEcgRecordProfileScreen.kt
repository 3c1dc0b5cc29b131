/*
 * Holds composable lambdas for the ECG record profile screen: icons for the back, delete and save
 * actions, the text shown inside button rows, a list of PDF report state views, and an
 * unsaved-changes warning. Each lambda lives once as a value in an object, so every caller reuses
 * the same instance across recompositions instead of building a new one. Strings come from
 * generated resources and are resolved only when a lambda runs inside composition, so they follow
 * the current locale.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.delete_icon_description
import zalnenex.app.generated.resources.save_icon_description
import zalnenex.app.generated.resources.request_report
import zalnenex.app.generated.resources.delete_text
import zalnenex.app.generated.resources.save_text
import zalnenex.app.generated.resources.unsaved_changes_warning
import kotlin.uuid.Uuid
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.views.EcgAnalysisPdfStateView

internal object ComposableSingletonsEcgRecordProfileScreen {
    /**
     * The resource string becomes the icon's content description, which accessibility services
     * read aloud.
     */
    val backIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            stringResource(Res.string.back_icon_description),
        )
    }
    val deleteIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Filled.Delete,
            stringResource(Res.string.delete_icon_description),
        )
    }
    val saveIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Filled.Check,
            stringResource(Res.string.save_icon_description),
        )
    }
    /**
     * Takes the map as AnimatedContent's target state and draws one view per value in the map's
     * iteration order. The keys are ignored, and an empty map draws nothing.
     */
    val pdfStatesContent: @Composable (AnimatedContentScope.(Map<Uuid, EcgReportPdfState>) -> Unit) = { states ->
        states.forEach { EcgAnalysisPdfStateView(it.value) }
    }
    val requestReportButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(Res.string.request_report))
    }
    val deleteButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(Res.string.delete_text))
    }
    /**
     * Uses the same delete_text resource as deleteButtonContent, so both delete buttons show the
     * same label.
     */
    val confirmDeleteButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(Res.string.delete_text))
    }
    val saveButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(Res.string.save_text))
    }

    /**
     * Styled with bodyMedium from the current MaterialTheme typography.
     */
    val unsavedChangesWarningText: @Composable (() -> Unit) = {
        Text(
            stringResource(Res.string.unsaved_changes_warning),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

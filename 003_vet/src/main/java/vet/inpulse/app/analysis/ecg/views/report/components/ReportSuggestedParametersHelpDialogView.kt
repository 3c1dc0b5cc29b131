/*
 * Shows a modal help dialog that lists the suggested ECG report parameters, each as a styled
 * "title: description" line. The dialog has a fixed height and holds a top bar with a back arrow,
 * two intro texts and a lazy list of every type that EcgReportParameterType.getSuggestedList()
 * returns. One LazyListState is shared by the list and an overlaid scrollbar, so the scrollbar
 * follows the list. Both dismissing the dialog and pressing the back arrow call onBackRequest, so
 * the caller must stop composing this view to close it.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.generated.resources.*
import vet.inpulse.app.shared.analysis.ecg.data.getDescription
import vet.inpulse.app.shared.analysis.ecg.data.getTitle
import vet.inpulse.app.shared.analysis.ecg.data.getSuggestedList
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.models.model.EcgReportParameterType

@Composable
fun ReportSuggestedParametersHelpDialogView(
    modifier: Modifier = Modifier,
    onBackRequest: () -> Unit,
) {
    // Remembered outside the Dialog and handed both to the LazyColumn and to the scrollbar
    // adapter, so both read and drive the same scroll position.
    val scrollState = rememberLazyListState()
    val adapterScroll = inpRememberLazyListScrollbarAdapter(scrollState)

    // Dialog stays on screen as long as it is composed, so an outside tap or system back only
    // notifies the caller through onBackRequest.
    Dialog(
        onDismissRequest = onBackRequest,
    ) {
        // The 500dp height is chained after the caller's modifier, so long lists scroll inside
        // this box instead of growing the dialog.
        Surface(
            modifier = modifier.height(500.dp),
            shape = MaterialTheme.shapes.medium,
        ) {
            Column {
                // The navigation arrow calls the same onBackRequest as dismissal, so both paths
                // close the dialog the same way.
                TopAppBar(
                    title = { Text(stringResource(Res.string.parameter_property)) },
                    navigationIcon = {
                        IconButton(onClick = onBackRequest) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                )

                HorizontalDivider()

                // The Box lets the scrollbar be stacked over the list rather than laid out beside
                // it.
                Box(modifier = Modifier.fillMaxWidth()) {
                    LazyColumn(
                        modifier = Modifier
                            .padding(vertical = 8.dp)
                            .fillMaxWidth(),
                        state = scrollState,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Header
                        item {
                            Text(
                                text = stringResource(Res.string.parameters_applied),
                                style = MaterialTheme.typography.headlineSmall,
                                modifier = Modifier
                                    .padding(horizontal = 16.dp)
                                    .fillMaxWidth(),
                            )
                        }

                        item {
                            Text(
                                text = stringResource(Res.string.the_following_parameters_were_pre_selected_based_on_your_settings),
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier
                                    .padding(horizontal = 16.dp)
                                    .fillMaxWidth(),
                            )
                        }

                        // Together with the 4dp spacedBy gap on each side, this spacer puts 4 + 8
                        // + 4 = 16dp between the intro text and the first parameter line.
                        item {
                            Spacer(modifier = Modifier.height(8.dp))
                        }

                        // List
                        items(EcgReportParameterType.getSuggestedList()) { type ->
                            customParameterExplanationText(
                                type = type,
                                modifier = Modifier
                                    .padding(horizontal = 16.dp, vertical = 3.dp)
                                    .fillMaxWidth(),
                            )
                        }
                    }

                    // Placed after the LazyColumn inside the Box so it draws on top of the list,
                    // pinned to the right edge.
                    InpScrollbarView(
                        adapter = adapterScroll,
                        modifier = Modifier.align(Alignment.CenterEnd),
                        isVertical = true,
                    )
                }
            }
        }
    }
}

/**
 * Builds one annotated string per parameter type and shows it in a single Text, so the title and
 * description wrap together as one paragraph.
 */
@Composable
fun customParameterExplanationText(
    modifier: Modifier = Modifier.fillMaxWidth(),
    type: EcgReportParameterType,
) {
    val text = buildAnnotatedString {
        // The ": " separator is appended inside this span, so it takes the title's labelLarge
        // style rather than the description's.
        withStyle(MaterialTheme.typography.labelLarge.toSpanStyle()) {
            append(type.getTitle())
            append(": ")
        }

        // toSpanStyle keeps only character-level attributes of bodyMedium, so paragraph settings
        // such as line height come from the Text's own default style.
        withStyle(MaterialTheme.typography.bodyMedium.toSpanStyle()) {
            append(type.getDescription())
        }
    }

    Text(
        text = text,
        modifier = modifier,
    )
}

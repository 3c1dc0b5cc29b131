/*
 * Draws the report area for a single list status, like the detail screen's list content, but as a
 * callable object. It holds the enclosing column scope and State holders for the report and the
 * search text. Because invoke reads .value at call time, changes in those states reach the next
 * recomposition without new arguments. Error and Empty messages take the remaining column height
 * through weight(1f) from the stored ColumnScope, while Success and Loading fill the whole size.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_loading_reports
import zalnenex.app.generated.resources.loading_data
import zalnenex.app.generated.resources.report_not_found
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.root.viewModels.telemedControl.ReportDetailListStatus
import vet.inpulse.app.root.views.ReportDetailView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.core.client.apis.incloud.TelemedicineReviewDTO

/**
 * State holders are kept rather than their values, so the values are read on each invoke and never
 * frozen at construction.
 */
private class ReportDetailStatusContent(
    private val thisColumn: ColumnScope,
    private val uiStateDelegate: State<TelemedicineReviewDTO?>,
    private val filterQueryDelegate: State<String>,
) {

    /**
     * As an operator, an instance can be called like a function with a scope and a status, for
     * example from inside an AnimatedContent lambda.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        status: ReportDetailListStatus
    ) {
        // In the Success branch, .also on a null report is skipped, so nothing is drawn until the
        // report state holds a value.
        when (status) {
            is ReportDetailListStatus.Success -> uiStateDelegate.value?.also { dto ->
                // Report narrowed down to the items of the current list status
                remember(dto, status.itemList) { dto.copy(status.itemList) }
                    .also { filteredReport ->
                        ReportDetailView(
                            modifier = Modifier
                                .fillMaxSize(),
                            report = filteredReport,
                            query = filterQueryDelegate.value,
                        )
                    }
            }

            is ReportDetailListStatus.Error -> SimpleMessageView(
                modifier = with(thisColumn) { Modifier.fillMaxWidth().weight(1f) },
                message = stringResource(Res.string.error_loading_reports),
            )

            // weight(1f) comes from the stored column scope, so the message fills the space left
            // in that column instead of a fixed height.
            ReportDetailListStatus.Empty -> SimpleMessageView(
                modifier = with(thisColumn) { Modifier.fillMaxWidth().weight(1f) },
                message = stringResource(Res.string.report_not_found),
            )

            // Loading fills the whole size and centers the spinner and label group in both
            // directions.
            ReportDetailListStatus.Loading -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The progress indicator is indeterminate, so it shows no percentage of the
                    // load.
                    CircularProgressIndicator()
                    Text(
                        text = stringResource(Res.string.loading_data),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}

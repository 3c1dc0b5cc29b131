/*
 * Renders the body of a dialog for picking which kind of record to create. It is passed as a
 * composable lambda over BoxWithConstraintsScope. Each composition first stores the available
 * maximum width in the caller-owned totalWidthState, then builds a rounded surface column with a
 * top bar, a hint line and the record type options. The stored width decides whether RowOrColumn
 * gets belowThreshold set. A chosen RecordType goes out through onNewRecordRequest, and dismissal
 * through onDismissRequest.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.new_record
import zalnenex.app.generated.resources.select_record_type_to_create

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.views.HorizontalOrVerticalAlignment
import vet.inpulse.app.shared.views.RowOrColumn
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Implementing the composable function type lets an instance be handed over wherever a
 * BoxWithConstraintsScope content lambda is expected.
 */
class NewAcquisitionSelectorDialogContent(
    private val totalWidthState: MutableState<Dp>,
    private val onDismissRequest: () -> Unit,
    private val onNewRecordRequest: (RecordType) -> Unit,
    private val stringsRepository: StringsRepository
) : @Composable BoxWithConstraintsScope.() -> Unit {
    @Composable
    override fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope) {
        // The width is written before it is read below, so this pass's layout choice uses the
        // current constraints. For example, a 400dp maxWidth gives belowThreshold true.
        totalWidthState.value = boxWithConstraintsScope.maxWidth
        Column(
            modifier = Modifier
                .clip(MaterialTheme.shapes.medium)
                .background(MaterialTheme.colorScheme.surface),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The navigation icon receives only onDismissRequest, so closing the dialog is left
            // entirely to the caller.
            TopAppBar(
                title = { Text(text = stringResource(Res.string.new_record)) },
                navigationIcon = {
                    NewAcquisitionSelectorDialogNavigationIcon(onDismissRequest)
                }
            )
            Text(
                text = stringResource(Res.string.select_record_type_to_create),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall
            )
            // Layout of the record type options depends on whether the dialog is narrower than 440dp
            RowOrColumn(
                belowThreshold = totalWidthState.value < 440.dp,
                modifier = Modifier.padding(16.dp),
                alignment = HorizontalOrVerticalAlignment.Center,
                arrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The selection callback and strings repository are passed through unchanged;
                // building each option happens in this call.
                NewAcquisitionSelectorDialogRecordTypes(onNewRecordRequest, stringsRepository)
            }
        }
    }
}

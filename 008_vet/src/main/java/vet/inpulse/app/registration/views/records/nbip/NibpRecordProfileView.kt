/*
 * A stateless Compose screen that shows one pressure record's details and measurement charts in a
 * vertically scrolling column, with a scrollbar overlaid on its right edge. Every displayed value
 * comes in as a parameter, and every edit, selection, favorite or delete is reported back through
 * a callback, so the caller owns the record state and must pass updated values back in. Locally it
 * keeps only the scroll position and the number of chart tiles per row. The constraints box
 * measuring the chart area writes that tile count, and the tile grid below it reads the count. The
 * chart area switches on chartMode, and the grid highlights the tile matching the measurement
 * under review.
 */
package vet.inpulse.app.registration.views.records.nbip

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.conclusion
import zalnenex.app.generated.resources.date_of_exam
import zalnenex.app.generated.resources.drugs_in_course
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.patient_text
import zalnenex.app.generated.resources.reference_code_text
import zalnenex.app.generated.resources.responsible_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.registration.views.shared.SelectorField
import vet.inpulse.app.shared.nibp.charts.NibpHistoryChart
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.app.shared.nibp.charts.ResultChartItemView
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.app.shared.nibp.views.NibpResultsRowView
import vet.inpulse.app.shared.nibp.views.ReviewNibpMeasurementChartView
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SyncErrorMessageView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.models.record_data.BloodPressureResult
import kotlin.uuid.Uuid

/**
 * Null text values are shown as empty fields rather than hidden, except the exam date and sync
 * error, which are omitted when absent. The whole measurement section appears only when
 * nibpMeasurements has at least one entry.
 */
@Composable
fun NibpRecordProfileView(
    modifier: Modifier = Modifier,
    examDate: String?,
    referenceCode: String?,
    syncErrorMessage: String?,
    speciesErrorMessage: ErrorMessage?,
    patient: String?,
    establishment: String?,
    responsible: String?,
    drugsInCourse: String?,
    comments: String?,
    conclusion: String?,
    nibpMeasurements: Map<Uuid, NibpMeasurementChartData>,
    systolicResult: BloodPressureResult?,
    meanResult: BloodPressureResult?,
    diastolicResult: BloodPressureResult?,
    chartMode: NibpChartMode,
    onOpenHistoryChartRequest: () -> Unit,
    onDeleteMeasurement: (Uuid) -> Unit,
    onFavoriteMeasurement: (Uuid) -> Unit,
    onSelectMeasurement: (Uuid) -> Unit,
    onReferenceCodeChanged: (String) -> Unit,
    onPatientChangeRequest: () -> Unit,
    onEstablishmentChangeRequest: () -> Unit,
    onResponsibleChangeRequest: () -> Unit,
    onDrugsInCourseChanged: (String) -> Unit,
    onCommentsChanged: (String) -> Unit,
    onConclusionChanged: (String) -> Unit,
    onPatientClearAction: () -> Unit,
    onResponsibleClearAction: () -> Unit,
    onEstablishmentClearAction: () -> Unit,
) {
    // Captured here so the tap detector on the scrolling column can clear focus, which ends
    // editing in whichever text field currently holds it.
    val focusManager = LocalFocusManager.current

    // The same ScrollState drives both the column's verticalScroll and the scrollbar adapter,
    // which is how the scrollbar thumb follows the content.
    val scrollState = rememberScrollState()
    val adapter = inpRememberScrollbarAdapter(scrollState)

    // Starts at 1 and is overwritten from the measured width inside BoxWithConstraints each time
    // that box composes. Saving it keeps the last known count across recreation, so the grid does
    // not briefly fall back to one tile per row.
    var maxItemsInEachRow by rememberSaveable { mutableStateOf(1) }

    // Turns the per-row count into each tile's width fraction, minus 0.01 of slack so the tiles
    // plus the 8dp gaps fit on one row. For example, 2 per row gives 0.49, so at 400dp width two
    // tiles take 392dp and the gap takes the remaining 8dp; 3 per row gives about 0.323.
    val resultChartsWidthFraction by derivedStateOf {
        if (maxItemsInEachRow == 1) 1.0f
        else 1.0f / maxItemsInEachRow - 0.01f
    }
    // Keyed on chartMode so a new mode object rebuilds the derivation. The result is null for
    // History and Online, and otherwise the resultId of the reviewed measurement.
    val selectedMeasurementId by remember(chartMode) {
        derivedStateOf {
            (chartMode as? NibpChartMode.Review)?.measurement?.resultId
        }
    }
    // The outer column exists so the Box can take weight(1f), filling whatever height the caller's
    // modifier leaves.
    Column(
        modifier = modifier,
    ) {
        // Stacks the scrolling content and the scrollbar so the scrollbar can be aligned to the
        // end edge on top of the content.
        Box(
            modifier = Modifier.weight(1f),
        ) {
            // The end padding equal to the scrollbar thickness keeps the scrollbar from covering
            // content. Both paddings come before verticalScroll, so they sit outside the scrolled
            // viewport and stay fixed while the content moves.
            Column(
                modifier = Modifier
                    .padding(end = inpLocalScrollbarStyle.current.thickness)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .pointerInput(Unit) {
                        // A tap on the column's background clears focus, so tapping outside a text
                        // field ends editing in it.
                        detectTapGestures(
                            onTap = {
                                focusManager.clearFocus()
                            }
                        )
                    }
            ) {
                // Erro de sincronização
                if (syncErrorMessage != null) {
                    // Shown above everything else only while a sync error message is present.
                    SyncErrorMessageView(
                        Modifier,
                        { },
                        syncErrorMessage = syncErrorMessage,
                    )
                }
                // Data do exame
                if (!examDate.isNullOrBlank()) {
                    // Right-aligned label above the date value, skipped entirely when the date is
                    // null or blank.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.End,
                    ) {
                        Text(
                            text = stringResource(Res.string.date_of_exam),
                            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            text = examDate,
                            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // referenceCode
                CustomTextField(
                    modifier = Modifier.fillMaxWidth(),
                    value = referenceCode ?: "",
                    label = stringResource(Res.string.reference_code_text),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    onValueChangeRequest = onReferenceCodeChanged,
                )
                // patient
                SelectorField(
                    modifier = Modifier.fillMaxWidth(),
                    value = patient ?: "",
                    errorMessage = speciesErrorMessage,
                    label = stringResource(Res.string.patient_text),
                    onChangeRequest = onPatientChangeRequest,
                    onClearAction = onPatientClearAction,
                )
                // responsible
                SelectorField(
                    modifier = Modifier.fillMaxWidth(),
                    value = responsible ?: "",
                    label = stringResource(Res.string.responsible_text),
                    onChangeRequest = onResponsibleChangeRequest,
                    onClearAction = onResponsibleClearAction,
                )
                // establishment
                SelectorField(
                    modifier = Modifier.fillMaxWidth(),
                    value = establishment ?: "",
                    label = stringResource(Res.string.establishment_text),
                    onChangeRequest = onEstablishmentChangeRequest,
                    onClearAction = onEstablishmentClearAction,
                )
                // drugsInCourse
                CustomTextField(
                    modifier = Modifier.fillMaxWidth().height(120.dp),
                    maxLines = 2,
                    singleLine = false,
                    value = drugsInCourse ?: "",
                    label = stringResource(Res.string.drugs_in_course),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    onValueChangeRequest = onDrugsInCourseChanged,
                )
                // comments
                CustomTextField(
                    modifier = Modifier.fillMaxWidth().height(120.dp),
                    maxLines = 2,
                    singleLine = false,
                    value = comments ?: "",
                    label = stringResource(Res.string.comments_text),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    onValueChangeRequest = onCommentsChanged,
                )
                // conclusion
                CustomTextField(
                    modifier = Modifier.fillMaxWidth().height(120.dp),
                    maxLines = 2,
                    singleLine = false,
                    value = conclusion ?: "",
                    label = stringResource(Res.string.conclusion),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    onValueChangeRequest = onConclusionChanged,
                )
                // With an empty map, the summary row, the chart area and the tile grid are all
                // left out.
                if (nibpMeasurements.isNotEmpty()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The three results are passed through as they are, including null.
                        NibpResultsRowView(
                            systolic = systolicResult,
                            mean = meanResult,
                            diastolic = diastolicResult,
                        )
                        // The chart area has a fixed 360dp height, and its maxWidth is what sets
                        // how many tiles fit per row.
                        BoxWithConstraints(
                            modifier = Modifier.fillMaxWidth().height(360.dp),
                        ) {
                            // Number of result charts per row depends on the available width
                            maxItemsInEachRow = when {
                                // Both bounds are inclusive. For example, 900dp gives 3, exactly
                                // 400dp gives 2, and 399dp gives 1.
                                maxWidth >= 800.dp -> 3
                                maxWidth >= 400.dp -> 2
                                else -> 1
                            }
                            // Only the Review branch is wired to the delete and favorite
                            // callbacks. The other branches only display data.
                            when (chartMode) {
                                is NibpChartMode.Review -> {
                                    // Its online-chart request is routed to
                                    // onOpenHistoryChartRequest, so from this screen that action
                                    // asks the caller to switch to the history chart. Its close
                                    // request does nothing here.
                                    ReviewNibpMeasurementChartView(
                                        modifier = Modifier.fillMaxSize(),
                                        nibpSelectedChartData = chartMode.measurement,
                                        isPerformingProcedure = false,
                                        isFavoriteEnabled = true,
                                        isInPiPMode = false,
                                        onFavoriteMeasurement = onFavoriteMeasurement,
                                        onDeleteMeasurement = onDeleteMeasurement,
                                        onOpenOnlineChartRequest = onOpenHistoryChartRequest,
                                        onCloseRequest = { },
                                    )
                                }

                                is NibpChartMode.History -> {
                                    // Draws the record's measurement summaries carried by the
                                    // History mode.
                                    NibpHistoryChart(
                                        nibpList = chartMode.measurementSummaries,
                                        isInPiPMode = false,
                                        modifier = Modifier.fillMaxSize(),
                                    )
                                }

                                // Online draws nothing, so the 360dp area stays blank while the
                                // tiles below still render.
                                NibpChartMode.Online -> {}
                            }
                        }
                        // The FlowRow wraps to a new line after maxItemsInEachRow tiles. Each
                        // tile's width fraction comes from the same count, so the tiles fill the
                        // row width.
                        FlowRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            maxItemsInEachRow = maxItemsInEachRow,
                        ) {
                            // Sorting on a Boolean in descending order puts favorites before
                            // non-favorites. Because Kotlin's sort is stable, each group keeps the
                            // order in which the map yields its values. A tile is marked selected
                            // when its resultId equals the id of the measurement being reviewed.
                            nibpMeasurements
                                .values
                                .toList()
                                .sortedByDescending { it.isFavorite }
                                .forEach { measurement ->
                                    ResultChartItemView(
                                        modifier = Modifier.fillMaxWidth(resultChartsWidthFraction).height(240.dp),
                                        item = measurement,
                                        isSelected = selectedMeasurementId == measurement.resultId,
                                        isFavorite = measurement.isFavorite,
                                        showFavoriteIndicator = true,
                                        onSelectedMeasurement = onSelectMeasurement,
                                    )
                                }
                        }
                    }
                }
            }

            // Uses the adapter built from the shared scroll state and sits at the Box's end edge,
            // inside the space reserved by the content's end padding.
            InpScrollbarView(
                adapter = adapter,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true,
            )
        }
    }
}

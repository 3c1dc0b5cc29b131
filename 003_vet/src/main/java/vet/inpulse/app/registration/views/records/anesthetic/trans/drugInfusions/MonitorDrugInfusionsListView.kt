/*
 * Shows a scrollable list of drug infusions with one centred name header per drug and that drug's
 * infusions below it, with a vertical scrollbar drawn over the right edge. The input list is
 * paired with caller-supplied names and grouped by drug id. Each group adds a header item followed
 * by its rows sorted by start timestamp. Row taps and delete requests are passed back unchanged
 * through the caller's callbacks, and times are turned into text only by the supplied formatter.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.core.models.model.DrugDosageUnit
import vet.inpulse.core.models.model.DrugInfusionElement
import vet.inpulse.core.models.model.InfusionTimeUnit

/**
 * onGetDrugName is called once per infusion, not once per drug, but only the name paired with a
 * group's first infusion is shown. Groups appear in the order their drug id first occurs in
 * drugInfusionList, so input [drug 2, drug 1, drug 2] gives the drug 2 header before the drug 1
 * header.
 */
@Composable
fun MonitorDrugInfusionsListView(
    modifier: Modifier = Modifier,
    drugInfusionList: List<DrugInfusionElement>,
    onGetDrugName: (DrugInfusionElement) -> String,
    onGetDrugInfusionDate: (Long) -> String,
    onSelected: (DrugInfusionElement) -> Unit,
    onDelete: (DrugInfusionElement) -> Unit,
) {
    // Pairs of (drug name, infusion), grouped by drug id
    val elements = drugInfusionList
        .map { onGetDrugName(it) to it }
        .groupBy { it.second.drugId }

    // The same list state drives both the LazyColumn and the scrollbar adapter, so the thumb
    // follows the list's scroll position and dragging it scrolls the list.
    val state = rememberLazyListState()
    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(state)
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The end padding equals the scrollbar thickness, so rows stop short of the scrollbar that
        // is aligned to the Box's right edge on top of the list.
        LazyColumn(
            modifier = Modifier.padding(end = inpLocalScrollbarStyle.current.thickness),
            state = state,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each map entry adds one header item plus one item per infusion, so two drugs with
            // three infusions in total give five list items.
            elements.forEach { entry ->
                val infusionElements = entry.value
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // groupBy only creates a group for a key it has seen, so every group holds
                        // at least one pair and first() finds an element.
                        val drugName = infusionElements.first().first
                        Text(
                            text = drugName,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleLarge,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
                // The sort is stable, so infusions with equal timestamps keep their input order.
                // Timestamps 30, 10, 30 give rows 10, 30, 30.
                val sortedElements = infusionElements.sortedBy { it.second.timestamp }
                items(sortedElements.size) { index ->
                    MonitorDrugInfusionItem(
                        element = sortedElements[index],
                        getTimeText = onGetDrugInfusionDate,
                        onInfusionItemClicked = onSelected,
                        onDeleteRequest = onDelete,
                    )
                }
            }
        }

        InpScrollbarView(
            adapter = scrollbarAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true,
        )
    }
}

/**
 * Both sample infusions start at timestamp 0, so the stable sort keeps the listed order: the
 * one-shot row with no final time comes first, then the continuous row with finalTime 0.
 */
@Preview
@Composable
fun ManageInfusionsListViewPreview() {
    MaterialTheme {
        // Both sample infusions share drugId 1, so the preview shows one header with two rows.
        MonitorDrugInfusionsListView(
            modifier = Modifier.fillMaxSize(),
            drugInfusionList = listOf(
                DrugInfusionElement(
                    timestamp = 0,
                    id = null,
                    continuous = false,
                    amount = 1f,
                    drugId = 1,
                    finalTime = null,
                    timeUnit = InfusionTimeUnit.MINUTES,
                    dosageUnit = DrugDosageUnit.MG_PER_KG,
                ),
                DrugInfusionElement(
                    timestamp = 0,
                    id = null,
                    continuous = true,
                    amount = 2f,
                    drugId = 1,
                    finalTime = 0,
                    timeUnit = InfusionTimeUnit.MINUTES,
                    dosageUnit = DrugDosageUnit.MG_PER_KG,
                ),
            ),
            onGetDrugName = { infusion ->
                "Drug ${infusion.drugId}"
            },
            onGetDrugInfusionDate = { startTime ->
                "Time $startTime"
            },
            onSelected = {},
            onDelete = {},
        )
    }
}

/**
 * One infusion row: the infusion's values with its start and final times as text; a tap opens the
 * infusion and the delete button asks to remove it.
 */
@Composable
private fun MonitorDrugInfusionItem(
    element: Pair<String, DrugInfusionElement>,
    getTimeText: (Long) -> String,
    onInfusionItemClicked: (DrugInfusionElement) -> Unit,
    onDeleteRequest: (DrugInfusionElement) -> Unit,
) {
    val infusion = element.second
    // clickable is applied before padding, so the padded area also responds to taps. A null
    // finalTime skips the formatter and passes null on.
    MonitorDrugInfusionItemView(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onInfusionItemClicked(infusion) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        amount = infusion.amount,
        startTime = getTimeText(infusion.timestamp),
        isContinuous = infusion.continuous,
        finalTime = infusion.finalTime?.let(getTimeText),
        timeUnit = infusion.timeUnit,
        dosageUnit = infusion.dosageUnit,
        onDeleteRequest = { onDeleteRequest(infusion) },
    )
}

/*
 * Renders a scrollable administrative dashboard: a row of clickable info cards on top, then a row
 * of three equal-width cards holding headline figures and two bar charts. The public entry point
 * feeds the caller's lists straight into a private graph row. Each chart pairs a category list
 * with a float list by index, plotted on a fixed 0 to 1 scale. One scroll state drives both the
 * column's scrolling and an overlaid scrollbar.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.bar.DefaultVerticalBar
import io.github.koalaplot.core.bar.VerticalBarPlot
import io.github.koalaplot.core.style.KoalaPlotTheme
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.CategoryAxisModel
import io.github.koalaplot.core.xygraph.XYGraph
import io.github.koalaplot.core.xygraph.rememberFloatLinearAxisModel
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.app.telemedicineCenter.views.administrative.components.InpTelemedicineCardInfoListView

/**
 * Stateless: every list comes from the caller, and taps on an info card go back through onClick
 * with that card's DashboardInfo. graphWeeks and graphMonthsAndYear feed the first chart, and
 * graphRevenueThisMonth and populationTwo feed the third, so each of these pairs should have equal
 * sizes.
 */
@Composable
fun TelemedicineManageAdministrativeDashboardView(
    modifier: Modifier = Modifier,
    graphWeeks: List<String>,
    graphMonthsAndYear: List<Float>,
    graphRevenueThisMonth: List<String>,
    populationTwo: List<Float>,
    dashboardList: List<TelemedicineDashboardInfoItem>,
    onClick: (DashboardInfo) -> Unit
) {
    // Created here so the same state can be shared by the column's verticalScroll and the
    // scrollbar adapter below, keeping the thumb in step with the content.
    val scrollState = rememberScrollState()
    val rememberAdapterScroll = inpRememberScrollbarAdapter(scrollState = scrollState)
    // A Box lets the scrollbar be drawn on top of the scrolling column instead of taking a place
    // in its layout.
    Box {
        // The caller's modifier goes on the column, not the Box, so size or padding passed in
        // shapes the scrolling content and the Box wraps it.
        Column(
            modifier = modifier
                .padding(8.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Fixed at 110.dp tall so the card strip keeps one height whatever the number of items
            // in dashboardList.
            InpTelemedicineCardInfoListView(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(110.dp),
                dashboardList = dashboardList,
                onClick = onClick
            )

            // Arguments are positional: graphMonthsAndYear lands in graphWeeksValuesList and
            // graphRevenueThisMonth lands in boroughsTwo.
            GraphsView(
                graphWeeks,
                graphMonthsAndYear,
                graphRevenueThisMonth,
                populationTwo
            )
        }
        // CenterEnd places the bar at the right edge, vertically centred within the Box, which is
        // as large as the column.
        InpScrollbarView(
            adapter = rememberAdapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true
        )
    }
}

/**
 * Lays out three cards side by side. The first and third plot bars from index-paired lists, and
 * the middle one shows a ticket count above a reserved map area. The headline figures and
 * percentages are fixed literal text, not computed from the lists.
 */
@Composable
private fun GraphsView(
    graphWeeksList: List<String>,
    graphWeeksValuesList: List<Float>,
    boroughsTwo: List<String>,
    populationTwo: List<Float>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {

        // fillMaxWidth is overridden in effect by weight(1f): the three cards each take one third
        // of the row's width, less the 8.dp gaps.
        ElevatedCard(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            colors = CardDefaults.elevatedCardColors().copy(
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer
            ),
        ) {
            Column(
                modifier = Modifier
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "Reported Exams this month",
                    style = MaterialTheme.typography.bodyMedium
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "245",
                        style = MaterialTheme.typography.titleLarge
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // A null content description marks the arrow as decorative, so accessibility
                    // services announce only the percentage text beside it.
                    Icon(Icons.Default.KeyboardArrowUp, null, tint = Color.Green)
                    Text(
                        text = "16%",
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                // The 32.dp gap sets the chart apart from the headline figure above it.
                Spacer(modifier = Modifier.height(32.dp))
                // The axis model is remembered with the label list as key, so it is rebuilt only
                // when a different list arrives. The y axis is fixed to 0..1 and not scaled to the
                // data: a value of 0.5 fills half the 180.dp plot height.
                XYGraph(
                    xAxisModel = remember(graphWeeksList) { CategoryAxisModel(graphWeeksList) },
                    yAxisModel = rememberFloatLinearAxisModel(0f..1f),
                    yAxisLabels = { "" },
                    verticalMinorGridLineStyle = LineStyle(
                        SolidColor(Color.Transparent),
                        alpha = .0f
                    ),
                    verticalMajorGridLineStyle = LineStyle(
                        SolidColor(Color.Transparent),
                        alpha = .0f
                    ),
                    horizontalMajorGridLineStyle = LineStyle(
                        SolidColor(Color.Transparent),
                        alpha = .0f
                    ),
                    horizontalMinorGridLineStyle = LineStyle(
                        SolidColor(Color.Transparent),
                        alpha = .0f
                    ),
                    modifier = Modifier.height(180.dp)
                ) {
                    // xData and yData are paired by position, so graphWeeksList[i] labels the bar
                    // of height graphWeeksValuesList[i]. barWidth 0.3f makes each bar 30% of its
                    // category's slot, leaving wide gaps between bars.
                    VerticalBarPlot(
                        xData = graphWeeksList,
                        yData = graphWeeksValuesList,
                        bar = {
                            DefaultVerticalBar(Color(0xFF2372FB))
                        },
                        barWidth = 0.3f
                    )

                }
            }
        }

        // Passes its body through the named content parameter instead of a trailing lambda. The
        // outer Column has no padding, so the map area below can take its own padding apart from
        // the text block.
        ElevatedCard(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            colors = CardDefaults.elevatedCardColors().copy(
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer
            ),
            content = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Column(
                        modifier = Modifier
                            .padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "Number of tickets",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "87",
                                style = MaterialTheme.typography.titleLarge
                            )
                        }
                    }
                    // The 12.dp padding is applied after fillMaxWidth, so the reserved map area
                    // sits inset from the card's edges.
                    TZMapViewWithTicketStats(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp)
                    )
                }
            }
        )

        // Built like the first card, with the same colours, weight and chart styling, but with its
        // own title, figure and data lists.
        ElevatedCard(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            colors = CardDefaults.elevatedCardColors().copy(
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer
            ),
        ) {
            Column(
                modifier = Modifier
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "Revenue last 4 months",
                    style = MaterialTheme.typography.bodyMedium
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "R$ 23.651,09",
                        style = MaterialTheme.typography.titleLarge
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Icon(Icons.Default.KeyboardArrowUp, null, tint = Color.Green)
                    Text(
                        text = "38.21%",
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                Spacer(modifier = Modifier.height(32.dp))
                // Categories come from boroughsTwo, which the dashboard fills from
                // graphRevenueThisMonth. As in the first chart, values are read against a 0..1
                // axis and the y labels are empty strings.
                XYGraph(
                    xAxisModel = remember(boroughsTwo) { CategoryAxisModel(boroughsTwo) },
                    yAxisModel = rememberFloatLinearAxisModel(0f..1f),
                    yAxisLabels = { "" },
                    verticalMinorGridLineStyle = LineStyle(
                        SolidColor(Color.Transparent),
                        alpha = .0f
                    ),
                    verticalMajorGridLineStyle = LineStyle(
                        SolidColor(Color.Transparent),
                        alpha = .0f
                    ),
                    horizontalMajorGridLineStyle = LineStyle(
                        SolidColor(Color.Transparent),
                        alpha = .0f
                    ),
                    horizontalMinorGridLineStyle = LineStyle(
                        SolidColor(Color.Transparent),
                        alpha = .0f
                    ),
                    modifier = Modifier.height(180.dp)
                ) {
                    // populationTwo must match boroughsTwo in length and order, because bar i
                    // takes its label from boroughsTwo[i] and its height from populationTwo[i].
                    VerticalBarPlot(
                        xData = boroughsTwo,
                        yData = populationTwo,
                        bar = {
                            DefaultVerticalBar(Color(0xFF2372FB))
                        },
                        barWidth = 0.3f
                    )

                }
            }
        }
    }
}

/**
 * Right-aligned two-line label: the first line in the default text style, the second in the
 * smaller labelSmall style.
 */
@Composable
fun TwoLineLabel(line1: String, line2: String) {
    // The end padding uses KoalaPlotTheme's gap size, so the label keeps the same spacing from the
    // plot as the chart's own elements.
    Column(
        modifier = Modifier.padding(end = KoalaPlotTheme.sizes.gap),
        horizontalAlignment = Alignment.End
    ) {
        Text(line1, textAlign = TextAlign.End)
        Text(
            line2,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Area of the tickets card kept for the tickets map. The dashboard passes it no per-region ticket
 * data, so it only reserves the map's space, at the same 180.dp height as the plots of the other
 * two cards.
 */
@Composable
private fun TZMapViewWithTicketStats(modifier: Modifier = Modifier) {
    // The height is chained after the caller's modifier, so it overrides any height the caller
    // sets and holds the area at 180.dp.
    Box(modifier = modifier.height(180.dp))
}

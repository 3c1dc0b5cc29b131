/*
 * Shows a telemedicine report as three status totals above a scrollable, bordered table with one
 * row per exam. ReportDetailView builds a fixed column list and uses its weights twice:
 * SimpleReportTable reads them for the header, and the row lambda reads them by position for the
 * cells. Header and body therefore line up only while both follow the same list order. Text cells
 * go through TableCell, which highlights the search keyword. The status column shows an icon
 * picked by ExamStatusEnum, and drawBorders paints the inset lines around the header and each body
 * row.
 */
package vet.inpulse.app.root.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cardiologist
import zalnenex.app.generated.resources.canceled_text
import zalnenex.app.generated.resources.date
import zalnenex.app.generated.resources.finalized_text
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.patient_text
import zalnenex.app.generated.resources.responsible_text
import zalnenex.app.generated.resources.status_text
import zalnenex.app.generated.resources.waiting_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.HighlightedText
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.client.apis.incloud.ExamPerCentralDTO
import vet.inpulse.core.client.apis.incloud.ExamStatusEnum
import vet.inpulse.core.client.apis.incloud.TelemedicineReviewDTO

@Composable
fun ReportDetailView(modifier: Modifier = Modifier, reportData: TelemedicineReviewDTO, keyword: String) {
    // The list is never reassigned, so it is built once and kept across recompositions. The
    // weights add up to 1.0 (0.12 + 4 × 0.2 + 0.08). The row lambda below reads the weights by
    // index 0 to 5, so reordering or inserting a column means changing those indexes too.
    val columns by remember {
        mutableStateOf(
            listOf(
                ReportColumn(Res.string.date, weight = .12f),
                ReportColumn(Res.string.patient_text, weight = .2f),
                ReportColumn(Res.string.owner_text, weight = .2f),
                ReportColumn(Res.string.responsible_text, weight = .2f),
                ReportColumn(Res.string.cardiologist, weight = .2f),
                ReportColumn(Res.string.status_text, weight = .08f),
            )
        )
    }
    // This is read here so the body dividers use the same colour as SimpleReportTable's default
    // borderColor.
    val borderColor = MaterialTheme.colorScheme.surfaceVariant
    Column(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // The icon and colour for each total match the ones used for the same status in the
            // table rows, so a total and its rows look alike.
            TotalText(
                stringResource(Res.string.finalized_text), 
                reportData.totalReported, 
                Icons.Default.CheckCircle, 
                Color(0xFF4CAF50)
            )
            TotalText(
                stringResource(Res.string.canceled_text),
                reportData.totalCanceled,
                Icons.Default.Cancel,
                Color(0xFFF44336)
            )
            TotalText(
                stringResource(Res.string.waiting_text),
                reportData.totalWaiting,
                Icons.Default.AccessTime,
                Color(0xFFFFC107)
            )
        }
        // weight(1f) gives the table the height left after the totals row. The LazyColumn inside
        // uses fillMaxSize, which needs that bounded height.
        SimpleReportTable(
            columns = columns,
            data = reportData.exams,
            modifier = Modifier.weight(1f),
            contentRow = { exam ->
                Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                    // The enclosing row uses IntrinsicSize.Min height, so every cell and divider
                    // stretches to the tallest cell, which can be up to three lines. Null owner,
                    // responsible or cardiologist values show as "-".
                    TableCell(exam.date, columns[0].weight, keyword)
                    VerticalDivider(thickness = 1.dp, color = borderColor)
                    TableCell(exam.patientName, columns[1].weight, keyword)
                    VerticalDivider(thickness = 1.dp, color = borderColor)
                    TableCell(exam.ownerName ?: "-", columns[2].weight, keyword)
                    VerticalDivider(thickness = 1.dp, color = borderColor)
                    TableCell(exam.responsible ?: "-", columns[3].weight, keyword)
                    VerticalDivider(thickness = 1.dp, color = borderColor)
                    TableCell(exam.cardiologist ?: "-", columns[4].weight, keyword)
                    VerticalDivider(thickness = 1.dp, color = borderColor)
                    Box(
                        modifier = Modifier.weight(columns[5].weight).fillMaxHeight(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // These three `when` blocks are exhaustive over the enum and have no else
                        // branch. A new ExamStatusEnum constant will not compile until an icon, a
                        // tint and a label are added in each of them.
                        val icon = when (exam.status) {
                            ExamStatusEnum.REPORTED -> Icons.Default.CheckCircle
                            ExamStatusEnum.CANCELED -> Icons.Default.Cancel
                            ExamStatusEnum.WAITING -> Icons.Default.AccessTime
                        }
                        val tint = when (exam.status) {
                            ExamStatusEnum.REPORTED -> Color(0xFF4CAF50)
                            ExamStatusEnum.CANCELED -> Color(0xFFF44336)
                            ExamStatusEnum.WAITING -> Color(0xFFFFC107)
                        }
                        val iconDescription = when (exam.status) {
                            ExamStatusEnum.REPORTED -> stringResource(Res.string.finalized_text)
                            ExamStatusEnum.CANCELED -> stringResource(Res.string.canceled_text)
                            ExamStatusEnum.WAITING -> stringResource(Res.string.waiting_text)
                        }
                        // The icon has no contentDescription of its own. The status name reaches
                        // the user only through this tooltip, which reuses the same labels as the
                        // totals row.
                        InpTooltipView(
                            tooltip = iconDescription,
                        ) {
                            Icon(
                                imageVector = icon,
                                contentDescription = null,
                                tint = tint,
                            )
                        }
                    }
                }
            }
        )
    }
}

/**
 * The RowScope receiver is what allows weight() here. Padding is applied after fillMaxHeight, so
 * it insets the text inside a cell that still spans the full row height. Text past three lines is
 * cut with an ellipsis, while keyword matches are passed on to HighlightedText.
 */
@Composable
private fun RowScope.TableCell(text: String, weight: Float, keyword: String) {
    Box(
        modifier = Modifier.weight(weight).fillMaxHeight().padding(4.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        HighlightedText(
            text = text,
            keyword = keyword,
            style = MaterialTheme.typography.bodySmall,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3
        )
    }
}

/**
 * Renders a small icon and a bold label on one line, with the count centred underneath. The icon
 * is purely decorative, so the label alone carries the meaning.
 */
@Composable
private fun TotalText(label: String, value: Int, icon: ImageVector, color: Color) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = color,
            )
            Text(label, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis)
        }
        Text(text = value.toString(), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The header draws all four borders. Each body row draws only its bottom, left and right borders,
 * so the header's bottom line serves as the top of the first row and each row's bottom line closes
 * it. The vertical lines between body cells come from contentRow, not from this function.
 */
@Composable
fun SimpleReportTable(
    columns: List<ReportColumn>,
    data: List<ExamPerCentralDTO>,
    modifier: Modifier = Modifier,
    borderColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    headerColor: Color = MaterialTheme.colorScheme.surfaceBright,
    contentRow: @Composable (ExamPerCentralDTO) -> Unit,
) {

    val lazyListState = rememberLazyListState()
    // The scrollbar adapter is built from the same lazyListState as the LazyColumn, so the
    // scrollbar follows the list's scroll position.
    val adapterScroll = lazyListState.inpRememberLazyListScrollbarAdapter()

    Column(
        modifier = modifier,
    ) {

        // Cabeçalho
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(headerColor)
                .drawBorders(borderColor, top = true, bottom = true, left = true, right = true, 1.dp)
                .height(IntrinsicSize.Min),
        ) {
            // Dividers go between header cells, so six columns give five dividers. This matches
            // the five VerticalDividers the body row lambda places between its six cells.
            columns.forEachIndexed { index, column ->
                Box(
                    modifier = Modifier
                        .weight(column.weight)
                        .fillMaxHeight()
                        .padding(8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The last column's header shows the literal "S" in place of its title
                    // resource. The columns list still supplies that column's weight.
                    Text(
                        text = if (index == columns.lastIndex) "S" else stringResource(column.title),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }

                if (index < columns.lastIndex) {
                    VerticalDivider(
                        thickness = 1.dp,
                        color = borderColor
                    )
                }

            }
        }

        // Conteúdo da tabela
        Box (
            contentAlignment = Alignment.TopStart
        ) {
            // The list and the scrollbar share a Box. The scrollbar, aligned CenterEnd, is drawn
            // on top of the rows' right edge and does not take width from them.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = lazyListState
            ) {
                // Each exam becomes one item, and an empty list shows only the header. The row Box
                // has no set height, so each item is as tall as contentRow makes it.
                items(data) { exam ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .drawBorders(borderColor, bottom = true, left = true, right = true)
                    ) {
                        contentRow(exam)
                    }
                }
            }

            //Barra de rolagem
            InpScrollbarView(
                adapter = adapterScroll,
                alwaysShowScrollbar = true,
                modifier = Modifier.align(Alignment.CenterEnd)
            )
        }



    }
}

/**
 * With all flags at their false defaults, nothing is drawn. drawBehind paints before the content
 * and does not change layout size, so the lines can sit under a child's background.
 */
fun Modifier.drawBorders(
    color: Color,
    top: Boolean = false,
    bottom: Boolean = false,
    left: Boolean = false,
    right: Boolean = false,
    strokeWidth: Dp = 1.dp
) = this.drawBehind {
    // Each line is centred half a stroke inside the edge so the whole stroke stays within the
    // bounds. For example, at density 2 a 1.dp stroke is 2px, so the top line sits at y = 1 and
    // covers pixels 0 to 2.
    val strokeWidthPx = strokeWidth.toPx()

    if (top) {
        drawLine(
            color = color,
            start = Offset(0f, strokeWidthPx / 2), // Desloca metade para dentro
            end = Offset(size.width, strokeWidthPx / 2),
            strokeWidth = strokeWidthPx
        )
    }

    if (bottom) {
        drawLine(
            color = color,
            start = Offset(0f, size.height - strokeWidthPx / 2), // Desloca metade para dentro
            end = Offset(size.width, size.height - strokeWidthPx / 2),
            strokeWidth = strokeWidthPx
        )
    }

    if (left) {
        drawLine(
            color = color,
            start = Offset(strokeWidthPx / 2, 0f), // Desloca metade para dentro
            end = Offset(strokeWidthPx / 2, size.height),
            strokeWidth = strokeWidthPx
        )
    }

    // Drawing the right edge at size.width minus half the stroke keeps it visible. A line centred
    // exactly on size.width would lose half its stroke outside the bounds.
    if (right) {
        drawLine(
            color = color,
            start = Offset(size.width - strokeWidthPx / 2, 0f), // Desloca metade para dentro
            end = Offset(size.width - strokeWidthPx / 2, size.height),
            strokeWidth = strokeWidthPx
        )
    }
}

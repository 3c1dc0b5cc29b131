/*
 * Renders a report view: a row of three totals (finalized, canceled, waiting) above a scrollable
 * table with one row per exam, whose text cells highlight the search keyword. ReportDetailView
 * builds a fixed list of ReportColumn weights and passes it both to SimpleReportTable, which draws
 * the header from it, and to its own row lambda, which sizes each body cell with the same weights
 * so header and body columns line up. SimpleReportTable owns the lazy list state and feeds it to
 * the scrollbar. drawBorders frames the header with lines inset by half a stroke.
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
import androidx.compose.material3.HorizontalDivider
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
import org.jetbrains.compose.resources.StringResource

import vet.inpulse.app.shared.views.HighlightedText
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.client.apis.incloud.ExamPerCentralDTO
import vet.inpulse.core.client.apis.incloud.ExamStatusEnum
import vet.inpulse.core.client.apis.incloud.TelemedicineReviewDTO

/**
 * Lays out the totals and the exam table for one TelemedicineReviewDTO; keyword is passed
 * unchanged to every text cell for highlighting.
 */
@Composable
fun ReportDetailView(
    modifier: Modifier = Modifier,
    reportData: TelemedicineReviewDTO,
    keyword: String,
) {

    // Remembered without keys, so the same list survives recomposition and is never reassigned.
    // The weights add up to 1.0 (0.12 + 4 × 0.20 + 0.08), but Row.weight only uses their ratios.
    // The row lambda reads columns[0] to columns[5] by position, so reordering this list also
    // requires reordering the cells below.
    val columns by remember {
        mutableStateOf(
            listOf(
                ReportColumn(Res.string.date, 0.12f),
                ReportColumn(Res.string.patient_text, 0.20f),
                ReportColumn(Res.string.owner_text, 0.20f),
                ReportColumn(Res.string.responsible_text, 0.20f),
                ReportColumn(Res.string.cardiologist, 0.20f),
                ReportColumn(Res.string.status_text, 0.08f),
            )
        )
    }

    // Matches SimpleReportTable's default borderColor, so body dividers have the same color as the
    // header dividers.
    val thinColor = MaterialTheme.colorScheme.surfaceVariant


    // -----------------------------------------
    // MAIN LAYOUT
    // -----------------------------------------
    Column(modifier = modifier) {


        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // Totals come from the DTO's own counters, not from counting reportData.exams. The
            // colors and icons match the per-row status mapping below.
            TotalText(
                label = stringResource(Res.string.finalized_text),
                value = reportData.totalReported,
                icon = Icons.Default.CheckCircle,
                iconTint = Color(0xFF4CAF50),
            )

            TotalText(
                label = stringResource(Res.string.canceled_text),
                value = reportData.totalCanceled,
                icon = Icons.Default.Cancel,
                iconTint = Color(0xFFF44336),
            )

            TotalText(
                label = stringResource(Res.string.waiting_text),
                value = reportData.totalWaiting,
                icon = Icons.Default.AccessTime,
                iconTint = Color(0xFFFFC107),
            )
        }

        // -----------------------------------------
        // TABELA
        // -----------------------------------------
        SimpleReportTable(
            modifier = Modifier.weight(1f),
            columns = columns,
            data = reportData.exams,
        )
        { exam ->
            // -------- Linha da tabela com StatusIcon ----------
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                verticalAlignment = Alignment.Top,

                ) {

                // Each row places six cells with five dividers in between, the same pattern the
                // header uses. height(IntrinsicSize.Min) on the row lets fillMaxHeight in cells
                // and dividers stretch to the tallest cell, which is at most three lines.
                TableCell(exam.date, columns[0].weight, keyword)
                VerticalDivider(thickness = 1.dp, color = thinColor)
                TableCell(exam.patientName, columns[1].weight, keyword)
                VerticalDivider(thickness = 1.dp, color = thinColor)
                // Missing owner, responsible and cardiologist values are shown as "-", and the
                // keyword is still matched against that dash.
                TableCell(exam.ownerName ?: "-", columns[2].weight, keyword)
                VerticalDivider(thickness = 1.dp, color = thinColor)
                TableCell(exam.responsible ?: "-", columns[3].weight, keyword)
                VerticalDivider(thickness = 1.dp, color = thinColor)
                TableCell(exam.cardiologist ?: "-", columns[4].weight, keyword)
                VerticalDivider(thickness = 1.dp, color = thinColor)
                // The status column holds no text cell, only a centered icon; it uses the same
                // weight as the header's last column.
                Box(
                    modifier = Modifier
                        .weight(columns[5].weight)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.Center
                ) {
                    // These three when expressions have no else branch, so each must list every
                    // ExamStatusEnum value. A new status value would need a label, an icon and a
                    // color here.
                    val statusLabel = when (exam.status) {
                        ExamStatusEnum.REPORTED -> stringResource(Res.string.finalized_text)
                        ExamStatusEnum.CANCELED -> stringResource(Res.string.canceled_text)
                        ExamStatusEnum.WAITING -> stringResource(Res.string.waiting_text)
                    }

                    val statusIcon = when (exam.status) {
                        ExamStatusEnum.REPORTED -> Icons.Default.CheckCircle
                        ExamStatusEnum.CANCELED -> Icons.Default.Cancel
                        ExamStatusEnum.WAITING -> Icons.Default.AccessTime
                    }

                    val statusColor = when (exam.status) {
                        ExamStatusEnum.REPORTED -> Color(0xFF4CAF50)
                        ExamStatusEnum.CANCELED -> Color(0xFFF44336)
                        ExamStatusEnum.WAITING -> Color(0xFFFFC107)
                    }

                    // The status text appears only in the tooltip; the icon's contentDescription
                    // is null.
                    InpTooltipView(
                        contentDescription = statusLabel,
                    ) {
                        Icon(
                            imageVector = statusIcon,
                            contentDescription = null,
                            tint = statusColor,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Extension on RowScope so it can call weight. fillMaxHeight works because the calling row
 * measures at IntrinsicSize.Min, and the 4.dp padding applies inside the weighted width.
 */
@Composable
private fun RowScope.TableCell(
    text: String,
    weight: Float,
    keyword: String,
) {
    Box(
        modifier = Modifier
            .weight(weight)
            .fillMaxHeight()
            .padding(4.dp),
        contentAlignment = Alignment.CenterStart
    ) {

        // Long values are cut to three lines with an ellipsis rather than growing the row further.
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
 * Um texto de total com ícone e rótulo acima do valor numérico
 */
@Composable
private fun TotalText(
    label: String,
    value: Int,
    icon: ImageVector,
    iconTint: Color
) {
    // The label row and the numeric value are stacked and centered on each other.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {

        // A Row é usada para agrupar Ícone e Texto do cabeçalho
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {

            // 1. O Ícone
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier
                    .size(16.dp),
                tint = iconTint
            )

            // 2. O Texto do Título
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis
            )
        }

        // Valor Numérico
        Text(
            text = value.toString(),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Draws the header from columns and delegates each body row to contentRow. The caller must lay out
 * its cells with the same weights and divider pattern for columns to align. The border and header
 * colors default to theme values read at the call site.
 */
@Composable
fun SimpleReportTable(
    columns: List<ReportColumn>,
    data: List<ExamPerCentralDTO>,
    modifier: Modifier = Modifier,
    borderColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    headerColor: Color = MaterialTheme.colorScheme.surfaceBright,

    contentRow: @Composable (
        exam: ExamPerCentralDTO,
    ) -> Unit,
) {
    // The same LazyListState drives both the LazyColumn and the scrollbar adapter, so the
    // scrollbar follows the list's scroll position.
    val state = rememberLazyListState()
    val scroll = inpRememberLazyListScrollbarAdapter(state)

    Column(modifier = modifier) {

        // ---------- HEADER ----------
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(headerColor)
                .drawBorders(
                    color = borderColor,
                    top = true,
                    bottom = true,
                    left = true,
                    right = true,
                    strokeWidth = 1.dp
                )
                .height(IntrinsicSize.Min),
            verticalAlignment = Alignment.Top
        ) {
            // A divider follows every header cell except the last. For six columns that gives five
            // dividers, matching the body row.
            columns.forEachIndexed { index, col ->
                // Célula do Header
                Box(
                    modifier = Modifier
                        .weight(col.weight)
                        .fillMaxHeight()
                        .padding(8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Whichever column comes last is headed by the fixed text "S" instead of its
                    // title resource; all other headers use stringResource.
                    val text = if (index == columns.lastIndex) "S" else stringResource(col.title)
                    Text(
                        text = text,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // Divisória Vertical (exceto no último)
                if (index < columns.lastIndex) VerticalDivider(thickness = 1.dp, color = borderColor)
            }
        }

        // The Box lets the scrollbar overlay the list's right edge instead of taking width from
        // the columns.
        Box {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize(),
                state = state
            ) {


                // Items have no key, so rows are identified by position. A divider follows every
                // row, including the last one.
                items(data) { node ->
                    contentRow(node)
                    HorizontalDivider(thickness = 1.dp, color = borderColor)
                }
            }

            // Barra de rolagem vertical
            InpScrollbarView(
                adapter = scroll,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true,
            )
        }
    }
}


/**
 * Desenha bordas nos lados escolhidos, recuadas meia espessura para dentro.
 */
fun Modifier.drawBorders(
    color: Color,
    top: Boolean = false,
    bottom: Boolean = false,
    left: Boolean = false,
    right: Boolean = false,
    strokeWidth: Dp = 1.dp
) = drawBehind {
    // Converts the Dp stroke to pixels at the current density. For example, 1.dp at density 2
    // gives strokePx 2 and halfStroke 1.
    val strokePx = strokeWidth.toPx()
    // A line is centered on its coordinates, so shifting it by half the stroke keeps the whole
    // stroke inside the bounds. With halfStroke 1, the top line is centered at y = 1 and covers y
    // 0 to 2.
    val halfStroke = strokePx / 2
    // 1. Linha Superior (Top)
    if (top) {
        // Drawn inside drawBehind after background in the header's modifier chain, so it paints
        // over the header color but under the header text.
        drawLine(
            color = color,
            start = Offset(0f, halfStroke), // Desce meia linha para não sair da caixa
            end = Offset(size.width, halfStroke),
            strokeWidth = strokePx
        )
    }

    // 2. Linha Inferior (Bottom)
    if (bottom) {
        // Centered at height − halfStroke, so it covers the last strokePx pixels of the height,
        // not the area below it.
        drawLine(
            color = color,
            start = Offset(
                0f,
                size.height - halfStroke
            ), // Sobe meia linha para não vazar do card
            end = Offset(size.width, size.height - halfStroke),
            strokeWidth = strokePx
        )
    }

    // 3. Linha Esquerda (Left)
    if (left) {
        // Spans the full height, so its corner pixels overlap the top and bottom lines; with a
        // translucent color those corners would look darker.
        drawLine(
            color = color,
            start = Offset(halfStroke, 0f), // Entra meia linha
            end = Offset(halfStroke, size.height),
            strokeWidth = strokePx
        )
    }

    // 4. Linha Direita (Right)
    if (right) {
        // Mirrors the left line at width − halfStroke. With width 300 px and halfStroke 1, it is
        // centered at x = 299 and covers 298 to 300.
        drawLine(
            color = color,
            start = Offset(size.width - halfStroke, 0f), // Volta meia linha
            end = Offset(size.width - halfStroke, size.height),
            strokeWidth = strokePx
        )
    }
}

/**
 * One column of the report table: its localized header and its share of the row width.
 */
data class ReportColumn(
    val title: StringResource,
    val weight: Float,
)

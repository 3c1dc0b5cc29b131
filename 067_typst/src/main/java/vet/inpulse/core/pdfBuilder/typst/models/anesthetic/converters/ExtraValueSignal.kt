/*
 * Describes one extra-value signal for a chart lane: the font, glyph, size and colour of its icon
 * and the timed points to label.
 */
package vet.inpulse.core.pdfBuilder.typst.models.anesthetic.converters

import vet.inpulse.core.models.report.anesthetic_record.TimedValue
import vet.inpulse.core.pdfBuilder.typst.models.ReportFontIconTypst

internal data class ExtraValueSignal(
    val iconFontName: ReportFontIconTypst.FontName,
    val iconUnicode: String,
    val iconSize: Int,
    val color: String,
    val points: List<TimedValue<Float>>
)

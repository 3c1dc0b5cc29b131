/*
 * Shows a solid PDF icon of the given size inside the app's tooltip wrapper. Both strings come
 * from generated resources through stringResource, so they are looked up in composition. Like the
 * recording indicator, it can only be called within an AnimatedVisibilityScope.
 */
package vet.inpulse.app.registration.views.records

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.FilePdf

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.exam_has_reports
import zalnenex.app.generated.resources.report_export_icon_description

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.views.InpTooltipView

/**
 * PDF icon with a tooltip, shown for exams that already have reports.
 */
@Composable
internal fun AnimatedVisibilityScope.ExamReportTooltip(
    iconSize: Dp,
) {
    InpTooltipView(text = stringResource(Res.string.exam_has_reports)) {
        // The icon has its own content description, separate from the tooltip text, so
        // accessibility services get a label for the icon itself.
        Icon(
            FontAwesomeIcons.Solid.FilePdf,
            contentDescription = stringResource(Res.string.report_export_icon_description),
            modifier = Modifier.size(iconSize),
        )
    }
}

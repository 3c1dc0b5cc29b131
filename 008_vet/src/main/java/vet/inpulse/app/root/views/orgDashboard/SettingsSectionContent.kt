/*
 * Renders the organization dashboard's settings section as three rows (veterinarian, telemedicine
 * center and reports), stacked in the caller's column with dividers between them, each row getting
 * its own open-request callback.
 */
package vet.inpulse.app.root.views.orgDashboard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import vet.inpulse.app.root.views.orgDashboard.reports.OrgReportsItemSectionView
import vet.inpulse.app.root.views.orgDashboard.telemed.OrgTelemedicineCenterItemSectionView
import vet.inpulse.app.root.views.orgDashboard.vet.OrgVeterinarianItemSectionView

internal class SettingsSectionContent(
    private val onOpenVeterinarianDetailRequest: () -> Unit,
    private val onOpenTelemedicineDetailRequest: () -> Unit,
    private val onOpenReportsRequest: () -> Unit
) {
    /**
     * As an extension operator on ColumnScope it can only be called inside a column, e.g.
     * with(content) { invoke() }, so the rows stack vertically.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        OrgVeterinarianItemSectionView(onOpenVeterinarianDetailRequest)
        HorizontalDivider()
        OrgTelemedicineCenterItemSectionView(onOpenTelemedicineDetailRequest)
        HorizontalDivider()
        OrgReportsItemSectionView(onOpenReportsRequest)
    }

}

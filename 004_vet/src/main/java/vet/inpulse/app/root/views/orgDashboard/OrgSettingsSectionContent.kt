/*
 * Stacks the organization's veterinarian section and telemedicine-center section in the caller's
 * column with a divider between them, passing each section's open request to its own callback.
 */
package vet.inpulse.app.root.views.orgDashboard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import vet.inpulse.app.root.views.orgDashboard.telemed.OrgTelemedicineCenterItemSectionView
import vet.inpulse.app.root.views.orgDashboard.vet.OrgVeterinarianItemSectionView

/**
 * As a ColumnScope extension, it only adds children to a Column that the caller already owns.
 */
@Composable
internal fun ColumnScope.OrgSettingsSectionContent(
    onOpenVeterinarianDetailRequest: () -> Unit,
    onOpenTelemedicineDetailRequest: () -> Unit
) {
    OrgVeterinarianItemSectionView(onOpenVeterinarianDetailRequest)

    HorizontalDivider()

    OrgTelemedicineCenterItemSectionView(onOpenTelemedicineDetailRequest)
}

/*
 * Enumerates three telemedicine management tabs, each pairing a localized title resource with a
 * Material icon.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Groups
import androidx.compose.ui.graphics.vector.ImageVector
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.dashboard
import zalnenex.app.generated.resources.revenue
import zalnenex.app.generated.resources.telemedicine_members
import org.jetbrains.compose.resources.StringResource

/**
 * title is a resource key, not text, so callers must resolve it, for example with stringResource
 * during composition.
 */
internal enum class TelemedicineManageTabs(
    val title: StringResource,
    val icon: ImageVector
) {
    /**
     * Declaration order fixes the ordinals: DASHBOARD is 0, REVENUE 1 and TELEMEDICINE_MEMBERS 2.
     */
    DASHBOARD(Res.string.dashboard, Icons.Default.Dashboard),
    REVENUE(Res.string.revenue, Icons.Default.AttachMoney),
    TELEMEDICINE_MEMBERS(Res.string.telemedicine_members, Icons.Default.Groups),
}

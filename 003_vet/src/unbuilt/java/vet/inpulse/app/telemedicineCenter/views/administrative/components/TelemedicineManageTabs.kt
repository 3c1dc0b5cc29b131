/*
 * Defines three tabs, each pairing a string resource for its title with a Material icon. The order
 * of the entries fixes their ordinal values and the order that entries returns them in.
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
 * The title holds a resource key, not text, so it must be resolved to a string before display.
 */
enum class TelemedicineManageTabs(val title: StringResource, val icon: ImageVector) {
    DASHBOARD(title = Res.string.dashboard, icon = Icons.Default.Dashboard),
    REVENUE(title = Res.string.revenue, icon = Icons.Default.AttachMoney),
    TELEMEDICINE_MEMBERS(title = Res.string.telemedicine_members, icon = Icons.Default.Groups)
}

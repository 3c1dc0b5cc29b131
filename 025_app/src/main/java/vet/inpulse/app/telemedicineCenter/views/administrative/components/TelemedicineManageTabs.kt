/*
 * Defines the tabs of the telemedicine management view, each pairing a localized title with a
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
 * The title is a resource handle, so it must be resolved inside composition, for example with
 * stringResource. The entries property returns the tabs in declaration order.
 */
enum class TelemedicineManageTabs (val title: StringResource, val icon: ImageVector) {

    DASHBOARD(title = Res.string.dashboard, icon = Icons.Default.Dashboard),
    REVENUE(title = Res.string.revenue, icon = Icons.Default.AttachMoney),
    TELEMEDICINE_MEMBERS(title = Res.string.telemedicine_members, icon = Icons.Default.Groups)

}

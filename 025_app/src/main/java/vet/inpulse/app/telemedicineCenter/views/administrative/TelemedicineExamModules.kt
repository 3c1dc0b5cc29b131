/*
 * Lists the telemedicine exam modules as five entries, each pairing a title string resource with
 * an ImageVector. Unlike DashboardInfo, the icon is plain vector data, not a composable lambda, so
 * a caller decides how to draw it.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.TextSnippet
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Pending
import androidx.compose.ui.graphics.vector.ImageVector
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.administrative
import zalnenex.app.generated.resources.exams_text
import zalnenex.app.generated.resources.message_text
import zalnenex.app.generated.resources.pending
import zalnenex.app.generated.resources.reported
import org.jetbrains.compose.resources.StringResource

/**
 * Ordinals follow the declaration order, from 0 for Exams to 4 for Administrative.
 */
enum class TelemedicineExamModules(
    val title: StringResource,
    val icon: ImageVector,
) {
    /**
     * Exams and Chat use AutoMirrored icons that flip in right-to-left layouts, while the other
     * three entries use Default icons that do not.
     */
    Exams(Res.string.exams_text, Icons.AutoMirrored.Filled.TextSnippet),
    PendingExams(Res.string.pending, Icons.Default.Pending),
    ReportedExams(Res.string.reported, Icons.Default.Inventory),
    Chat(Res.string.message_text, Icons.AutoMirrored.Filled.Send),
    Administrative(Res.string.administrative, Icons.Default.AdminPanelSettings),
}

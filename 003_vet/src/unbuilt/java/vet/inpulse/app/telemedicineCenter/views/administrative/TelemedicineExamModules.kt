/*
 * Defines the modules of the telemedicine exam area, each with a title string resource and a
 * Material icon. Four modules cover exams, pending exams, reported exams and chat. Administrative
 * is set apart at the end, and its position also fixes its ordinal as the last one.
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

enum class TelemedicineExamModules(
    val title: StringResource,
    val icon: ImageVector,
) {
    Exams(title = Res.string.exams_text, icon = Icons.AutoMirrored.Filled.TextSnippet),
    /**
     * Icons.Default is the same set as Icons.Filled, so these match the filled style of the
     * auto-mirrored icons on Exams and Chat. Those two flip in right-to-left layouts.
     */
    PendingExams(title = Res.string.pending, icon = Icons.Default.Pending),
    ReportedExams(title = Res.string.reported, icon = Icons.Default.Inventory),
    Chat(title = Res.string.message_text, icon = Icons.AutoMirrored.Filled.Send),


    Administrative(title = Res.string.administrative, icon = Icons.Default.AdminPanelSettings),
}

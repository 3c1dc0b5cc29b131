/*
 * Lists the telemedicine exam sections, each with a title string resource and a Material vector
 * icon. Declaration order fixes each section's ordinal and its place in the entries list.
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

enum class TelemedicineExamModules(val title: StringResource, val icon: ImageVector) {
    /**
     * Icons from the AutoMirrored set, as here and for Chat, flip horizontally in right-to-left
     * layouts; the others keep one orientation.
     */
    Exams(
        Res.string.exams_text,
        Icons.AutoMirrored.Filled.TextSnippet
    ),
    PendingExams(
        Res.string.pending,
        Icons.Default.Pending
    ),
    ReportedExams(
        Res.string.reported,
        Icons.Default.Inventory
    ),
    Chat(
        Res.string.message_text,
        Icons.AutoMirrored.Filled.Send
    ),
    /**
     * Administrative uses the admin panel icon with its own title resource, separate from the
     * exam-related sections above.
     */
    Administrative(
        Res.string.administrative,
        Icons.Default.AdminPanelSettings
    ),
}

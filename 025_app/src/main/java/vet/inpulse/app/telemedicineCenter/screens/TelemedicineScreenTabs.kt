/*
 * Defines the fixed set of telemedicine tabs, each a singleton with a numeric id, a
 * string-resource label and a composable icon. Members required by AppScreenTabs are forwarded to
 * a DefaultAppScreenTabs built from the same three values. Each tab seeds its own screen stack
 * with one root screen when its object is initialized, and the companion lists the tabs in order.
 */
package vet.inpulse.app.telemedicineCenter.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Pending
import androidx.compose.material.icons.filled.SpaceDashboard
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.administrative
import zalnenex.app.generated.resources.chats
import zalnenex.app.generated.resources.history_text
import zalnenex.app.generated.resources.pending
import org.jetbrains.compose.resources.StringResource
import vet.inpulse.app.chat.screen.ChatListScreen
import vet.inpulse.app.shared.screens.AppScreenTabs
import vet.inpulse.app.shared.screens.DefaultAppScreenTabs
import vet.inpulse.app.telemedicineCenter.screens.administrative.TelemedicineAdministrativeDashboardScreen
import vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports.TelemedicineFinishedRemoteReportsListScreen
import vet.inpulse.app.telemedicineCenter.screens.pending_report_request.TelemedicinePendingReportRequestsListScreen
import kotlin.collections.listOf
import kotlin.lazy

/**
 * The constructor values serve twice: as this class's overridden properties and as the arguments
 * of the delegate that answers every other AppScreenTabs member.
 */
sealed class TelemedicineScreenTabs(
    override val id: Int,
    override val label: StringResource,
    override val icon: @Composable () -> ImageVector
) : AppScreenTabs by DefaultAppScreenTabs(id, label, icon) {

    data object ExamsToBeReported : TelemedicineScreenTabs(
        id = 0,
        label = Res.string.pending,
        icon = { Icons.Default.Pending }
    ) {
        // Runs once, on first access of the object, putting the pending-requests list at the
        // bottom of this tab's stack.
        init {
            updateScreensStack(
                listOf(TelemedicinePendingReportRequestsListScreen())
            )
        }
    }

    /**
     * Ids run 0 to 3 in the same order the tabs appear in entries.
     */
    data object ReportedExams : TelemedicineScreenTabs(
        id = 1,
        label = Res.string.history_text,
        icon = { Icons.Default.History }
    ) {
        init {
            updateScreensStack(
                listOf(TelemedicineFinishedRemoteReportsListScreen())
            )
        }
    }

    data object Chats : TelemedicineScreenTabs(
        id = 2,
        label = Res.string.chats,
        icon = { Icons.AutoMirrored.Filled.Chat }
    ) {
        init {
            updateScreensStack(
                listOf(ChatListScreen())
            )
        }
    }

    data object Administrative : TelemedicineScreenTabs(
        id = 3,
        label = Res.string.administrative,
        icon = { Icons.Default.SpaceDashboard }
    ) {
        // The dashboard screen instance is created during object initialization, not when the tab
        // is shown.
        init {
            updateScreensStack(
                listOf(TelemedicineAdministrativeDashboardScreen())
            )
        }
    }

    companion object {
        /**
         * Lazy so the list is assembled on first read, after the objects it names exist; an eager
         * companion list could capture them uninitialized.
         */
        val entries by lazy {
            listOf(
                ExamsToBeReported,
                ReportedExams,
                Chats,
                Administrative
            )
        }
    }
}

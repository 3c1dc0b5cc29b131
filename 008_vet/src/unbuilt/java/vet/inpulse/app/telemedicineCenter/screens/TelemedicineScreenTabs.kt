/*
 * Defines the four tabs of the telemedicine center, each a singleton carrying an id, a label
 * resource and an icon. Each tab forwards the AppScreenTabs behaviour to a DefaultAppScreenTabs
 * built from those same three values. When a tab object is first touched, it seeds its screen
 * stack with one root list or dashboard screen. The companion lists every tab in display order.
 */
package vet.inpulse.app.telemedicineCenter.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import cafe.adriel.voyager.core.screen.Screen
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

/**
 * The constructor is private, so the four nested objects are the only instances. The icon is a
 * composable lambda, so it is read inside composition rather than when the tab is built.
 */
sealed class TelemedicineScreenTabs private constructor(
    val id: Int,
    val label: StringResource,
    val icon: @Composable () -> ImageVector
) : AppScreenTabs by DefaultAppScreenTabs(id, label, icon) {

    data object ExamsToBeReported: TelemedicineScreenTabs(
        id = 0,
        label = Res.string.pending,
        icon = { examsToBeReportedIcon },
    ) {
        // This runs once per object, on first access, and gives the tab a one-screen stack before
        // any navigation happens.
        init {
            updateScreensStack(listOf(
                TelemedicinePendingReportRequestsListScreen()
            ))
        }
    }
    data object ReportedExams: TelemedicineScreenTabs(
        id = 1,
        label = Res.string.history_text,
        icon = { reportedExamsIcon }
    ) {
        init {
            updateScreensStack(listOf(
                TelemedicineFinishedRemoteReportsListScreen()
            ))
        }
    }
    data object Chats: TelemedicineScreenTabs(
        id = 2,
        label = Res.string.chats,
        icon = { chatsIcon },
    ) {
        init {
            updateScreensStack(listOf(
                ChatListScreen(),
            ))
        }
    }
    data object Administrative: TelemedicineScreenTabs(
        id = 3,
        label = Res.string.administrative,
        icon = { administrativeIcon }
    ) {
        init {
            updateScreensStack(listOf(
                TelemedicineAdministrativeDashboardScreen()
            ))
        }
    }

    companion object {

        /**
         * The ids 0 to 3 match the positions in this list. Building the list lazily means the tab
         * objects are only touched on first read, not while the companion itself initializes.
         */
        val entries: List<TelemedicineScreenTabs> by lazy {
            listOf(
                ExamsToBeReported,
                ReportedExams,
                Chats,
                Administrative,
            )
        }
    }
}

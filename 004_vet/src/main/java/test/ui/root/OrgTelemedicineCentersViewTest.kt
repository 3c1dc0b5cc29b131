package test.ui.root

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator
import kotlin.uuid.Uuid
import test.ui.utils.testApplication
import vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters.OrgTelemedicineDetailScreen

fun main() {
    // The composable lambda ignores its parameter and only shows the telemedicine centers screen.
    testApplication { _ ->
        telemedicineCentersApp()
    }
}

/**
 * Shows the telemedicine centers linked to an organization, for a new organization id on each run.
 */
@Composable
fun telemedicineCentersApp() {
    val orgId = remember { Uuid.random() }
    Navigator(OrgTelemedicineDetailScreen(orgId))
}

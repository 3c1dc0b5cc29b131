package test.ui.root

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator
import kotlin.uuid.Uuid
import test.ui.utils.testApplication
import vet.inpulse.app.root.screens.orgDashboard.veterinarian.OrgVeterinarianListScreen

fun main() {
    // The composable lambda ignores its parameter and only shows the veterinarian screen.
    testApplication { _ ->
        veterinarianApp()
    }
}

/**
 * Shows the veterinarians of an organization, for a new organization id on each run.
 */
@Composable
fun veterinarianApp() {
    val orgId = remember { Uuid.random() }
    Navigator(OrgVeterinarianListScreen(orgId))
}

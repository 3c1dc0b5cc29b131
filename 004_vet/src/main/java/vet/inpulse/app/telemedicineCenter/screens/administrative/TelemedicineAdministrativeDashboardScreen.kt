/*
 * Builds the telemedicine administrative dashboard screen from composition locals. The navigator,
 * window size class, drawer state and top bar state all use currentOrThrow, so an ancestor must
 * provide each one. The screen first configures the shared top bar. Its menu icon opens the drawer
 * whenever no navigation rail is shown. It then assembles a fixed list of dashboard tiles and four
 * chart series. These go to TelemedicineManageAdministrativeDashboardView together with a click
 * handler that pushes the matching screen onto the navigator.
 */
package vet.inpulse.app.telemedicineCenter.screens.administrative

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.launch
import vet.inpulse.app.LocalDrawerState
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.canShowMasterDetail
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.telemedicineCenter.views.administrative.DashboardInfo
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineDashboardInfoItem
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineManageAdministrativeDashboardView

class TelemedicineAdministrativeDashboardScreen : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val windowSizeClass = LocalWindowSizeClass.currentOrThrow
        val canShowMasterDetailPane = canShowMasterDetail()

        // True only when the width class is not Compact and master-detail is allowed. For example,
        // a Compact phone width yields false, so the menu icon appears. Keying remember on both
        // inputs rebuilds the derived state when either one changes.
        val showNavigationRail by remember(windowSizeClass, canShowMasterDetailPane) {
            derivedStateOf {
                windowSizeClass.widthSizeClass != WindowWidthSizeClass.Compact && canShowMasterDetailPane
            }
        }
        val drawerState = LocalDrawerState.currentOrThrow
        // drawerState.open() is a suspend call, so it needs a coroutine scope. This scope is tied
        // to the composition and is cancelled when the screen leaves it.
        val scope = rememberCoroutineScope()

        LocalTopBarState.currentOrThrow.properties(
            title = "Telemedicine Center",
            navigationIcon = {
                AnimatedVisibility(visible = !showNavigationRail) {
                    // The menu button is visible only while the rail is hidden, and it animates in
                    // and out when showNavigationRail flips. The click lambda is remembered on
                    // scope and drawerState, so the same instance is reused across recompositions.
                    IconButton(
                        onClick = remember(scope, drawerState) {
                            {
                                scope.launch { drawerState.open() }
                            }
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Default.Menu,
                            contentDescription = null
                        )
                    }
                }
            }
        )

        // Seven tiles, each pairing a DashboardInfo key with an already formatted display string.
        // The list order is the order handed to the view. The list is not remembered, so it is
        // rebuilt on every recomposition.
        val dashboardList = listOf(
            TelemedicineDashboardInfoItem(
                DashboardInfo.REVENUE,
                "R$ 1.000,00"
            ),
            TelemedicineDashboardInfoItem(
                DashboardInfo.TELEMEDICINE_MEMBERS,
                "7"
            ),
            TelemedicineDashboardInfoItem(
                DashboardInfo.SYNCED_EXAMS,
                "65 (2 novos)"
            ),
            TelemedicineDashboardInfoItem(
                DashboardInfo.VETERINARIANS,
                "3"
            ),
            TelemedicineDashboardInfoItem(
                DashboardInfo.OWNERS,
                "1"
            ),
            TelemedicineDashboardInfoItem(
                DashboardInfo.PATIENT,
                "56"
            ),
            TelemedicineDashboardInfoItem(
                DashboardInfo.ESTABLISHMENT,
                "7"
            )
        )
        // Category labels for the charts: four week labels and four month labels.
        val boroughs = listOf("Week 1", "Week 2", "Week 3", "Week 4")
        val boroughsTwo = listOf("Jan/24", "Fev/24", "Mar/24", "Apr/24")

        // Each float series has four entries, matched by index to the four labels above.
        val population = listOf(2.648452f, 1.638281f, 2.330295f, 0.487155f)
        val populationTwo = listOf(3.648452f, 1.638281f, 0.330295f, 1.487155f)

        // The handler is rebuilt only when the navigator changes. Each branch pushes a fresh
        // screen instance, so going back returns to this dashboard.
        val onItemClick = remember(navigator) {
            { info: DashboardInfo ->
                when (info) {
                    DashboardInfo.TELEMEDICINE_MEMBERS -> {
                        navigator.push(TelemedicineManageMembersScreen())
                    }

                    // Clicking the synced exams tile leaves navigation unchanged.
                    DashboardInfo.SYNCED_EXAMS -> {

                    }

                    DashboardInfo.VETERINARIANS -> {
                        navigator.push(TelemedicineVeterinarianListScreen())
                    }

                    DashboardInfo.OWNERS -> {
                        navigator.push(TelemedicineOwnerListScreen())
                    }

                    DashboardInfo.ESTABLISHMENT -> {
                        navigator.push(TelemedicineEstablishmentListScreen())
                    }

                    DashboardInfo.PATIENT -> {
                        navigator.push(TelemedicinePatientListScreen())
                    }

                    else -> {
                        // REVENUE has no branch of its own, so it lands here, as does any other
                        // unmatched value.
                        navigator.push(EmptyBackScreen())
                    }
                }
            }
        }
        // Arguments map as follows: boroughs to graphWeeks, population to graphMonthsAndYear,
        // boroughsTwo to graphRevenueThisMonth, and populationTwo to populationTwo.
        TelemedicineManageAdministrativeDashboardView(
            graphWeeks = boroughs,
            graphMonthsAndYear = population,
            graphRevenueThisMonth = boroughsTwo,
            populationTwo = populationTwo,
            dashboardList = dashboardList,
            onClick = onItemClick
        )
    }
}

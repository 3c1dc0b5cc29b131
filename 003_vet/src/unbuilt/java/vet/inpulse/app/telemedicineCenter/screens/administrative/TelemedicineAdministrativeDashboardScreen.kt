/*
 * Shows the telemedicine center's administrative dashboard as a Voyager screen. It sets the shared
 * top bar's title and a menu button that toggles the navigation drawer, and hides that button
 * while a navigation rail is shown. It then passes fixed counter items and two label/value series
 * to TelemedicineManageAdministrativeDashboardView, whose item clicks push a screen chosen by
 * DashboardInfo type. The navigator, window size class, drawer state and top bar state all come
 * from composition locals via currentOrThrow, so each must be provided above this screen or
 * composition throws.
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

class TelemedicineAdministrativeDashboardScreen() : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val windowSizeClass = LocalWindowSizeClass.currentOrThrow
        val canShowMasterDetailPane = canShowMasterDetail()
        // True only when the width class is not Compact and master-detail is allowed. For example,
        // a Compact phone width gives false, so the menu icon is shown. Keying remember on both
        // inputs rebuilds the derived state whenever either one changes.
        val showNavigationRail by remember(
            windowSizeClass,
            canShowMasterDetailPane
        ) {
            derivedStateOf {
                windowSizeClass.widthSizeClass != WindowWidthSizeClass.Compact &&
                        canShowMasterDetailPane
            }
        }
        val drawerState = LocalDrawerState.currentOrThrow
        val scope = rememberCoroutineScope()
        // Runs on every recomposition of Content, so the title and icon are reapplied each time
        // rather than set once.
        LocalTopBarState.currentOrThrow.properties(
            "Telemedicine Center",
            navigationIcon = {
                AnimatedVisibility(visible = !showNavigationRail) {
                    // The click lambda is remembered per scope and drawerState, so recompositions
                    // hand IconButton the same instance.
                    IconButton(
                        onClick = remember(scope, drawerState) {
                            {
                                // Drawer open and close are suspend calls, so they run in the
                                // composition-bound scope; that scope is cancelled when this
                                // screen leaves composition.
                                scope.launch {
                                    // Toggles the drawer: a closed drawer opens, and any other
                                    // state closes it.
                                    if (drawerState.isClosed) {
                                        drawerState.open()
                                    } else {
                                        drawerState.close()
                                    }
                                }
                            }
                        }
                    ) {
                        Icon(
                            imageVector = Icons.Default.Menu,
                            contentDescription = null
                        )
                    }
                }
            }
        )

        // Counters are ready-formatted display strings, not numbers, so no formatting or locale
        // handling happens here.
        val dashboardList = listOf(
            TelemedicineDashboardInfoItem(
                type = DashboardInfo.REVENUE,
                counter = "R$ 1.000,00"
            ),
            TelemedicineDashboardInfoItem(
                type = DashboardInfo.TELEMEDICINE_MEMBERS,
                counter = "7"
            ),
            TelemedicineDashboardInfoItem(
                type = DashboardInfo.SYNCED_EXAMS,
                counter = "65 (2 novos)"
            ),
            TelemedicineDashboardInfoItem(
                type = DashboardInfo.VETERINARIANS,
                counter = "3"
            ),
            TelemedicineDashboardInfoItem(
                type = DashboardInfo.OWNERS,
                counter = "1"
            ),
            TelemedicineDashboardInfoItem(
                type = DashboardInfo.PATIENT,
                counter = "56"
            ),
            TelemedicineDashboardInfoItem(
                type = DashboardInfo.ESTABLISHMENT,
                counter = "7"
            )
        )

        // Labels are paired by index with the population values: four labels to four values, and
        // boroughsTwo likewise to populationTwo. The lists in each pair must stay the same length
        // when edited.
        val boroughs = listOf(
            "Week 1",
            "Week 2",
            "Week 3",
            "Week 4"
        )

        val boroughsTwo = listOf(
            "Jan/24",
            "Fev/24",
            "Mar/24",
            "Apr/24"
        )

        val population = listOf(
            2.648452f,
            1.638281f,
            2.330295f,
            0.487155f
        )

        val populationTwo = listOf(
            3.648452f,
            1.638281f,
            0.330295f,
            1.487155f
        )

        // onItemClick is remembered against the navigator so the view receives a stable callback;
        // each push adds a new screen instance on top of the current stack.
        TelemedicineManageAdministrativeDashboardView(
            boroughs = boroughs,
            population = population,
            boroughsTwo = boroughsTwo,
            populationTwo = populationTwo,
            dashboardList = dashboardList,
            onItemClick = remember(navigator) { { type ->
                when(type) {
                    DashboardInfo.TELEMEDICINE_MEMBERS -> {
                        navigator.push(TelemedicineManageMembersScreen())
                    }
                    DashboardInfo.SYNCED_EXAMS -> { }
                    DashboardInfo.VETERINARIANS -> {
                        navigator.push(TelemedicineVeterinarianListScreen())
                    }
                    DashboardInfo.OWNERS -> {
                        navigator.push(TelemedicineOwnerListScreen())
                    }
                    DashboardInfo.PATIENT -> {
                        navigator.push(TelemedicinePatientListScreen())
                    }
                    DashboardInfo.ESTABLISHMENT -> {
                        navigator.push(TelemedicineEstablishmentListScreen())
                    }
                    else -> {
                        // Catches every type not matched above, including REVENUE, and sends it to
                        // EmptyBackScreen.
                        navigator.push(EmptyBackScreen())
                    }
                }
            } }
        )
    }
}

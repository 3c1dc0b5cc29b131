/*
 * Shows a veterinarian list screen: it builds three TelemedicineVeterinarianItem entries and sets
 * the shared top bar's title and back icon. Each entry pairs a veterinarian, an establishment and
 * an integer. The list then goes to TelemedicineVeterinarianListView. The screen keeps no state of
 * its own and passes no callbacks.
 */
package vet.inpulse.app.telemedicineCenter.screens.administrative

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.veterinarians_list
import org.jetbrains.compose.resources.stringResource
import test.T
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.TopBarState
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineVeterinarianItem
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineVeterinarianListView
import vet.inpulse.app.shared.utils.TopBarNavigationIcon

class TelemedicineVeterinarianListScreen : Screen {

    @Composable
    override fun Content() {
        // Navegador
        val navigator = LocalNavigator.currentOrThrow

        // Captura o topbar state para fornecer navigator
        val topBarState: TopBarState = LocalTopBarState.currentOrThrow

        // Local helpers that only shorten the list below; each forwards just the arguments it is
        // given, by name.
        fun getVet(name: String, email: String) = T.veterinarian(
            name = name,
            email = email
        )

        fun getEstablishment(name: String) = T.establishment(
            name = name
        )

        // Built again on every recomposition, since it is not remembered; the last argument of
        // each item is an integer, such as 42 for the first entry.
        val list = listOf(
            TelemedicineVeterinarianItem(getVet("Dr. John Doe", "vet1@mail.example"), getEstablishment("Vet Clinic"), 42),
            TelemedicineVeterinarianItem(getVet("Dr. Sapiroteco", "vet2@mail.example"), getEstablishment("Poli CaoCao"), 2),
            TelemedicineVeterinarianItem(getVet("Dra. Maya", "vet3@mail.example"), getEstablishment("Antique Pet"), 12)
        )


        topBarState.properties(
            title = stringResource(Res.string.veterinarians_list),
            navigationIcon = { TopBarNavigationIcon(navigator) }
        )

        TelemedicineVeterinarianListView(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            veterinariansList = list
        )
    }

}

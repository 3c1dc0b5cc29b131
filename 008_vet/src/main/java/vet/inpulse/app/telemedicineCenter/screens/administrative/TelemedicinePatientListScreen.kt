/*
 * Shows a patient list screen: it sets the shared top bar's title and back icon, builds a list of
 * three TelemedicineAnimalInfoItem entries and hands it to TelemedicinePatientListView. A
 * remembered boolean links the list to the details dialog. The list's details callback sets it to
 * true, which renders TelemedicinePatientDetailsDialogView on the next recomposition. The dialog's
 * dismiss callback sets it back to false.
 */
package vet.inpulse.app.telemedicineCenter.screens.administrative

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.patient_list
import org.jetbrains.compose.resources.stringResource
import test.T
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.TopBarState
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineAnimalInfoItem
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicinePatientListView
import vet.inpulse.app.telemedicineCenter.views.administrative.components.dialogs.TelemedicinePatientDetailsDialogView
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.app.shared.utils.TopBarNavigationIcon

/**
 * Voyager screen with no fields, so all of its state lives inside the composition of Content.
 */
class TelemedicinePatientListScreen : Screen {

    @Composable
    override fun Content() {
        // Navegador
        val navigator = LocalNavigator.currentOrThrow

        // Captura o topbar state para fornecer navigator
        val topBarState: TopBarState = LocalTopBarState.currentOrThrow

        // Controle do dialog
        var openPatientDetails by remember { mutableStateOf(false) }

        // This call runs on every recomposition, so the title and navigation icon are applied
        // again each time this screen recomposes; the icon lambda captures this screen's
        // navigator.
        topBarState.properties(
            title = stringResource(Res.string.patient_list),
            navigationIcon = { TopBarNavigationIcon(navigator) }
        )

        // Not wrapped in remember, so the list is rebuilt on each recomposition; the second entry
        // passes null for the breed.
        val patientList = listOf(
            TelemedicineAnimalInfoItem(PatientSpecies.FromDb(1, "Dog"), PatientBreed.FromDb(1, "Pitbull"), "21 anos e 3 meses", "2000-06-01",
            T.patient(
                name = "Sacura"
            )),
            TelemedicineAnimalInfoItem(PatientSpecies.FromDb(2, "Cat"), null, "3 meses", "2021-06-01",
                T.patient(
                    name = "Babidi",
                    weight = 6.2f
                )),
            TelemedicineAnimalInfoItem(PatientSpecies.FromDb(4, "Horse"), PatientBreed.FromDb(7, "Arabian"), "13 anos", "2008-06-01",
                T.patient(
                    name = "Yeti",
                    weight = 30f
                ))
        )

        // Setting openPatientDetails inside the callback triggers a recomposition in which the
        // dialog block below is entered.
        TelemedicinePatientListView(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            patientList = patientList,
            onSeeDetailsRequest = { patient ->
                openPatientDetails = true
            }
        )

        // Dialog de detalhes do paciente
        if (openPatientDetails) {
            // Species and breed are both passed as null here, while age and birthdate are given as
            // fixed strings.
            val patient = TelemedicineAnimalInfoItem(null, null,
                patientAge = "21 anos e 3 meses",
                patientBirthdate = "2000-06-01",
                patientInfo = T.patient())
            val imgUrl = "https://www.conectadonews.com.br/images/noticias/35417/86a6e557ae5beecc1040ce41fec40b54.webp"

            // Dismissing resets the flag, so the next recomposition skips this block and the
            // dialog leaves the composition.
            TelemedicinePatientDetailsDialogView(
                patientInfo = patient,
                patientLogoUrl = imgUrl,
                onDismissRequest = { openPatientDetails = false }
            )
        }
    }

}

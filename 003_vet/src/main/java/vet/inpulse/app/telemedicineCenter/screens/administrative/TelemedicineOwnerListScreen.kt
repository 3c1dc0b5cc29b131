/*
 * Lists telemedicine owners and opens a details screen on request. Content gets the navigator and
 * the top-bar state from composition locals. It then sets a title and a back button that pops this
 * screen, and passes three fixed owner items to TelemedicineOwnerListView. When the view calls
 * onSeeDetailsRequest, a new TelemedicineOwnerDetailsScreen is pushed on top of this screen. The
 * callback takes no argument, and the details screen is built with no arguments, so nothing about
 * the selected item is passed along.
 */
package vet.inpulse.app.telemedicineCenter.screens.administrative

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.owners_list
import org.jetbrains.compose.resources.stringResource
import test.T
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineOwnerItem
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineOwnerListView
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.model.RegistrationId

class TelemedicineOwnerListScreen : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws when no Navigator is provided higher in the composition. This
        // screen must therefore be hosted in a Voyager Navigator, which also owns the stack used
        // by pop and push below.
        val navigator = LocalNavigator.currentOrThrow

        // LocalTopBarState must also be provided by the host, or this line throws during
        // composition.
        val topBarState = LocalTopBarState.currentOrThrow

        // These top-bar properties are set again on every recomposition. The back handler is
        // remembered per navigator, so the same lambda instance is reused until the navigator
        // changes.
        topBarState.properties(
            title = stringResource(Res.string.owners_list),
            navigationIcon = {
                IconButton(
                    onClick = remember(navigator) { { navigator.pop() } }
                ) {
                    // A pop from here leaves the list and returns to whatever screen pushed it.
                    Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
                }
            },
        )

        // The three items differ in owner name, gender, registration number, phone, email,
        // address, city and state. All three share the same birthdate, the pet Rex (whose owner is
        // named John Doe), and species and breed ids of 1. For example, the second item is Carlos
        // Souza in Rolândia, PR, yet its pet's owner is still John Doe.
        TelemedicineOwnerListView(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp),
            ownerList = listOf(
                TelemedicineOwnerItem(
                    ownerInfo = T.owner(
                        name = "John Doe",
                        gender = Gender.MALE,
                        registration = RegistrationId("CPF", "2"),
                        phoneNumbers = listOf("(00) 90000-0001"),
                        email = "john.doe@mail.example",
                        address = "Rua das Flores, 123"
                    ),
                    ownerBirthdate = "23/10/2021",
                    ownerCity = "Florianópolis",
                    ownerState = "SC",
                    ownerPet = T.patient(name = "Rex", owner = T.owner(name = "John Doe")),
                    ownerSpecies = PatientSpecies.FromDb(1, "Dog"),
                    ownerBreed = PatientBreed.FromDb(1, "Golden Retriever"),
                ),
                TelemedicineOwnerItem(
                    ownerInfo = T.owner(
                        name = "Carlos Souza",
                        gender = Gender.MALE,
                        registration = RegistrationId("CPF", "22"),
                        phoneNumbers = listOf("(00) 90000-0002"),
                        email = "carlos.souza@mail.example",
                        address = "Avenida Exemplo, 200"
                    ),
                    ownerBirthdate = "23/10/2021",
                    ownerCity = "Rolândia",
                    ownerState = "PR",
                    ownerPet = T.patient(name = "Rex", owner = T.owner(name = "John Doe")),
                    ownerSpecies = PatientSpecies.FromDb(1, "Dog"),
                    ownerBreed = PatientBreed.FromDb(1, "Golden Retriever"),
                ),
                TelemedicineOwnerItem(
                    ownerInfo = T.owner(
                        name = "Ana Lima",
                        gender = Gender.FEMALE,
                        registration = RegistrationId("CPF", "33"),
                        phoneNumbers = listOf("(00) 90000-0003"),
                        email = "ana.lima@mail.example",
                        address = "Avenida Exemplo, 300"
                    ),
                    ownerBirthdate = "23/10/2021",
                    ownerCity = "Cascavel",
                    ownerState = "PR",
                    ownerPet = T.patient(name = "Rex", owner = T.owner(name = "John Doe")),
                    ownerSpecies = PatientSpecies.FromDb(1, "Dog"),
                    ownerBreed = PatientBreed.FromDb(1, "Golden Retriever"),
                )
            ),
            onSeeDetailsRequest = remember(navigator) { {
                // Each request creates a fresh details screen and pushes it above the list, so
                // popping from the details screen returns here. The callback is remembered per
                // navigator, so the view receives a stable lambda across recompositions.
                navigator.push(TelemedicineOwnerDetailsScreen())
            } },
        )
    }
}

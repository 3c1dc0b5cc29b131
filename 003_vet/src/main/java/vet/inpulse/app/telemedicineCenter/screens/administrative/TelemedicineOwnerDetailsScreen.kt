/*
 * Shows one owner's details as a Voyager screen. Content reads the navigator and the shared
 * top-bar state from composition locals, sets a title and a back button that pops this screen, and
 * then passes an owner item and a one-entry pet list to TelemedicineOwnerDetailsView. The class
 * takes no constructor arguments and Content reads no other input, so every instance renders the
 * same values written here. The owner list screen opens it with a push.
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
import zalnenex.app.generated.resources.owner_info
import org.jetbrains.compose.resources.stringResource
import test.T
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineOwnerDetailsView
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineOwnerItem
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.model.RegistrationId

class TelemedicineOwnerDetailsScreen : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws when no Navigator is provided higher in the composition, so this
        // screen must be shown inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow

        // The host must also provide LocalTopBarState, or composition throws at this point, just
        // as it does for the navigator.
        val topBarState = LocalTopBarState.currentOrThrow

        // This runs on every recomposition of Content, so the title string is looked up again each
        // time. The click lambda is wrapped in remember(navigator), so IconButton gets the same
        // instance across recompositions until the navigator changes.
        topBarState.properties(
            title = stringResource(Res.string.owner_info),
            navigationIcon = {
                IconButton(
                    onClick = remember(navigator) { { navigator.pop() } }
                ) {
                    // The click handler pops this screen off the navigator stack. When the screen
                    // was opened from the owner list, the pop returns there.
                    Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
                }
            },
        )

        // The single owner item and the one element of ownerPetsList are built from identical
        // literals, including the pet Rex with species and breed ids of 1. Changing one of them
        // does not change the other.
        TelemedicineOwnerDetailsView(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp),
            ownerInfo = TelemedicineOwnerItem(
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
            ownerPetsList = listOf(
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
                )
            )
        )
    }
}

package vet.inpulse.app.telemedicineCenter.screens.administrative

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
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
import zalnenex.app.generated.resources.establishments_list

import org.jetbrains.compose.resources.stringResource

import test.T

import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.TopBarState
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineEstablishmentListView
import vet.inpulse.app.telemedicineCenter.views.administrative.components.dialogs.TelemedicineEstablishmentDetailsDialogView
import vet.inpulse.app.telemedicineCenter.views.administrative.components.dialogs.TelemedicineEstablishmentItem
import vet.inpulse.core.models.model.Establishment

class TelemedicineEstablishmentListScreen : Screen {
    @Composable
    override fun Content() {
        // Both lookups throw when the screen is shown outside a navigator or without a provided
        // top bar state.
        val navigator = LocalNavigator.currentOrThrow
        val topBarState = LocalTopBarState.currentOrThrow
        // Survives recomposition via remember but not leaving the screen, so the dialog starts
        // closed each time this screen is shown again.
        var openEstablishmentDetails by remember { mutableStateOf(false) }

        // Runs on every recomposition, so the title and back action are set again whenever this
        // content recomposes, not once per screen.
        topBarState.properties(
            title = stringResource(Res.string.establishments_list),
            navigationIcon = {
                IconButton(
                    onClick = {
                        navigator.pop()
                    }
                ) {
                }
            }
        )

        // Rebuilt on every recomposition since it is not remembered; the second entry passes no
        // logo, so it reaches the list view with a null logoUrl.
        val items = listOf(
            TelemedicineEstablishmentItem(
                establishment = getEstablishment(
                    "test2",
                    "https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcRMmsV0cksdVmjSPFwMZrPtbHrkpnJxQBafRA&s"
                ),
                inviteMail = "invite1@mail.example",
                registeredDate = "12/12/2021",
                registeredTime = "12:00",
                city = "São Paulo",
                state = "SP",
                country = "Brazil"
            ),
            TelemedicineEstablishmentItem(
                establishment = getEstablishment("test 422"),
                inviteMail = "invite2@mail.example",
                registeredDate = "12/12/2021",
                registeredTime = "12:00",
                city = "Curitiba",
                state = "PR",
                country = "Brazil"
            )
        )

        /// List
        TelemedicineEstablishmentListView(
            containerModifier = Modifier.padding(16.dp, 8.dp),
            items = items,
            onEditEstablishment = {
                openEstablishmentDetails = true
            }
        )

        // The details dialog is composed only while this flag is true; onClose resets it, so
        // closing removes the dialog from composition and its state is lost.
        if (openEstablishmentDetails) {
            // Built fresh on each recomposition while open; it does not depend on which list entry
            // triggered the edit callback.
            val item = TelemedicineEstablishmentItem(
                establishment = getEstablishment(
                    name = "Vet Clinic",
                    legalName = "Vet Clinic Legal Name"
                ),
                inviteMail = "invite3@mail.example",
                registeredDate = "12/12/2021",
                registeredTime = "12:00",
                city = "City",
                state = "State",
                country = "Country",
            )

            val logoUrl =
                "https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcRMmsV0cksdVmjSPFwMZrPtbHrkpnJxQBafRA&s"

            TelemedicineEstablishmentDetailsDialogView(
                logoUrl = logoUrl,
                item = item,
                onClose = {
                    openEstablishmentDetails = false
                }
            )
        }
    }

    /**
     * Only name is required; logoUrl and legalName default to null and are passed through to
     * T.establishment unchanged.
     */
    private fun getEstablishment(
        name: String,
        logoUrl: String? = null,
        legalName: String? = null
    ): Establishment {
        return T.establishment(
            name = name,
            logoUrl = logoUrl,
            legalName = legalName
        )
    }
}

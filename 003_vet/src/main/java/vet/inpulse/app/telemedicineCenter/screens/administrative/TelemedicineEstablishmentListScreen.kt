/*
 * Shows a list of establishments in a Voyager screen and opens a details dialog on request.
 * Content first sets the shared top bar's localized title and a back button that pops the
 * navigator, then builds the items and renders the list view. A remembered boolean links the list
 * and the dialog: the list's details callback sets it to true, which brings the dialog into the
 * composition, and the dialog's dismiss callback sets it back to false. The dialog ignores which
 * item was tapped and always shows the same fixed item.
 */
package vet.inpulse.app.telemedicineCenter.screens.administrative

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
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
        // Both lookups throw when no value is provided by an enclosing composition, so this screen
        // must be hosted where a navigator and a top bar state are both provided.
        val navigator = LocalNavigator.currentOrThrow
        val topBarState = LocalTopBarState.currentOrThrow
        // remember keeps the flag across recompositions, but it starts again at false if the
        // screen leaves the composition.
        var openEstablishmentDetails by remember { mutableStateOf(false) }

        // This runs on every recomposition of Content, so the top bar settings are passed again
        // each time.
        topBarState.properties(
            title = stringResource(Res.string.establishments_list),
            navigationIcon = {
                IconButton(
                    onClick = {
                        navigator.pop()
                    }
                ) {
                    // A null contentDescription leaves the back icon with no label for
                    // accessibility services.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null
                    )
                }
            }
        )

        // The list is rebuilt on every recomposition. Only the first item is given a logo URL, so
        // the second establishment gets a null logoUrl.
        val items = listOf(
            TelemedicineEstablishmentItem(
                establishmentInfo = getEstablishment(
                    "test2",
                    "https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcRMmsV0cksdVmjSPFwMZrPtbHrkpnJxQBafRA&s"
                ),
                establishmentEmail = "invite1@mail.example",
                establishmentUpdatedDate = "12/12/2021",
                establishmentUpdatedTime = "12:00",
                establishmentCity = "São Paulo",
                establishmentState = "SP",
                establishmentCountry = "Brazil"
            ),
            TelemedicineEstablishmentItem(
                establishmentInfo = getEstablishment("test 422"),
                establishmentEmail = "invite2@mail.example",
                establishmentUpdatedDate = "12/12/2021",
                establishmentUpdatedTime = "12:00",
                establishmentCity = "Curitiba",
                establishmentState = "PR",
                establishmentCountry = "Brazil"
            )
        )

        /// List
        TelemedicineEstablishmentListView(
            modifier = Modifier.padding(16.dp, 8.dp),
            establishmentList = items,
            onSeeDetailsRequest = {
                openEstablishmentDetails = true
            }
        )

        // While the flag is false the dialog is not composed at all, so dismissing removes it from
        // the screen.
        if (openEstablishmentDetails) {
            val item = TelemedicineEstablishmentItem(
                establishmentInfo = getEstablishment(
                    name = "Vet Clinic",
                    legalName = "Vet Clinic Legal Name"
                ),
                establishmentEmail = "invite3@mail.example",
                establishmentUpdatedDate = "12/12/2021",
                establishmentUpdatedTime = "12:00",
                establishmentCity = "City",
                establishmentState = "State",
                establishmentCountry = "Country",
            )

            // The logo reaches the dialog as its own argument. The item's Establishment gets no
            // logoUrl because getEstablishment is called without one here.
            val logoUrl =
                "https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcRMmsV0cksdVmjSPFwMZrPtbHrkpnJxQBafRA&s"

            TelemedicineEstablishmentDetailsDialogView(
                establishmentLogoUrl = logoUrl,
                establishmentInfo = item,
                onDismissRequest = {
                    openEstablishmentDetails = false
                }
            )
        }
    }

    /**
     * Passes name, logoUrl and legalName to T.establishment. Any optional argument the caller
     * leaves out is passed as null.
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

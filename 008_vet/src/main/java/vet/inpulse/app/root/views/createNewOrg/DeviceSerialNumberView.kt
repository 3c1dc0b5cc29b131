/*
 * Renders a stateless Compose form for an organization name and an equipment serial number, with
 * an error line under each field, a link-styled hint for finding the serial, and a confirm button.
 * Every value and error arrives as a parameter, and each edit or tap goes back through a callback,
 * so a field changes only when the caller supplies the new value. One scroll state drives both the
 * vertical scrolling and the scrollbar drawn over the right edge.
 */
package vet.inpulse.app.root.views.createNewOrg

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.confirm
import zalnenex.app.generated.resources.equipment_serial_number
import zalnenex.app.generated.resources.how_to_find_serial_number
import zalnenex.app.generated.resources.org_definition_desc
import zalnenex.app.generated.resources.org_name

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.views.InpElevatedButton
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

@Composable
fun DeviceSerialNumberView(
    modifier: Modifier = Modifier,
    deviceSerialNumber: String,
    organizationName : String,
    serialNumberErrorMessage: String?,
    organizationNameError: String?,
    onDeviceSerialChanged: (newValue: String) -> Unit,
    onOrganizationNameChanged: (newValue: String) -> Unit,
    onHowToFindSerialNumberRequest: () -> Unit,
    onConfirmRequest: () -> Unit,
) {

    // Remembered across recompositions and handed to both the column's verticalScroll and the
    // scrollbar adapter, so the bar tracks the same offset the content uses.
    val scrollState = rememberScrollState()
    val scrollAdapter = inpRememberScrollbarAdapter(scrollState)


    // The caller's modifier goes on this Box, while the inner column starts from a fresh Modifier.
    // The Box lets the scrollbar sit on top of the content instead of taking width beside it.
    Box (modifier = modifier) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth().verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {


            Text(stringResource(Res.string.org_definition_desc), modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center)


            // ImeAction.Next here and Done on the serial field match the on-screen order, name
            // first, then serial. A null error shows nothing, and any non-null string is wrapped
            // in ErrorMessage.
            CustomTextField(Modifier.fillMaxWidth(),
                organizationName,
                stringResource(Res.string.org_name),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                errorMessage = organizationNameError?.let { ErrorMessage(it) },
                onValueChangeRequest = onOrganizationNameChanged)


            CustomTextField(Modifier.fillMaxWidth(),
                deviceSerialNumber,
                stringResource(Res.string.equipment_serial_number),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                errorMessage = serialNumberErrorMessage?.let { ErrorMessage(it) },
                onValueChangeRequest = onDeviceSerialChanged)


            // Primary colour plus underline makes the text look like a link.
            val text = buildAnnotatedString {
                withStyle(
                    SpanStyle(
                        color = MaterialTheme.colorScheme.primary,
                        textDecoration = TextDecoration.Underline
                    )
                ) {
                    append(stringResource(Res.string.how_to_find_serial_number))
                }
            }

            // The offset of the tapped character is ignored, so a tap anywhere on the text fires
            // the request.
            ClickableText(
                text = text,
                onClick = { onHowToFindSerialNumberRequest() },
                style = MaterialTheme.typography.bodyMedium
            )


            // spacedBy also adds 8dp on each side of this spacer, so the link and the button end
            // up 8 + 16 + 8 = 32dp apart.
            Spacer(Modifier.height(16.dp))

            InpElevatedButton(
                label = stringResource(Res.string.confirm),
                contentColor = MaterialTheme.colorScheme.primary,
                containerColor = MaterialTheme.colorScheme.onPrimary,
                onClick = onConfirmRequest,
            )


        }
        // It sits outside the scrolling column, so it stays fixed at the end edge while the
        // content moves.
        InpScrollbarView(
            scrollAdapter,
            Modifier.align(Alignment.CenterEnd),
            isVertical = true
        )
    }


}

/*
 * Builds the body of a dialog that shows one telemedicine establishment's details: a top bar with
 * a close button, then a scrollable, centred column with the logo or a fallback icon, the name,
 * the last update time and labelled fields. As an extension on ColumnScope, it must be called
 * inside a Column, where the top bar and the Box stack vertically. The caller owns both the
 * ScrollState driving the column and the scrollbar object handed to InpScrollbarView; nothing here
 * links the two.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components.dialogs

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.currentOrThrow

import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.address_text
import zalnenex.app.generated.resources.city_and_state
import zalnenex.app.generated.resources.country
import zalnenex.app.generated.resources.empty_phone
import zalnenex.app.generated.resources.legal_name_text
import zalnenex.app.generated.resources.no_address
import zalnenex.app.generated.resources.no_legal_name
import zalnenex.app.generated.resources.phone_text
import zalnenex.app.generated.resources.updated_at

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.localImageLoader
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar

/**
 * Missing optional fields fall back to localized placeholder strings, except the registration,
 * whose fallback is the literal "No CNPJ". City, state and country are used as given.
 */
@Composable
private fun ColumnScope.TelemedicineEstablishmentDetailsDialogContent(
    onDismissRequest: () -> Unit,
    scrollState: ScrollState,
    rememberAdapterScroll: InpVerticalScrollBar,
    establishmentLogoUrl: String?,
    establishmentInfo: TelemedicineEstablishmentItem,
) {
    // The title slot is left empty, so the bar only shows the close icon on a primary-coloured
    // background. Every colour slot, including the scrolled one, is set to primary or onPrimary,
    // so the bar looks the same whether or not content scrolls under it.
    TopAppBar(
        title = {
        },
        navigationIcon = {
            IconButton(onClick = onDismissRequest) {
                // The close icon has a null contentDescription, so screen readers announce no
                // label for this button.
                Icon(imageVector = Icons.Default.Close, contentDescription = null)
            }
        },
        colors = TopAppBarColors(
            containerColor = MaterialTheme.colorScheme.primary,
            scrolledContainerColor = MaterialTheme.colorScheme.primary,
            titleContentColor = MaterialTheme.colorScheme.onPrimary,
            navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
            actionIconContentColor = MaterialTheme.colorScheme.onPrimary
        )
    )
    // The Box lets the scrollbar sit on top of the scrolling column, at its end edge, instead of
    // taking its own space in the layout.
    Box {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // When there is a logo URL, it is loaded asynchronously. A null URL shows the Business
            // icon instead, with no network request.
            if (establishmentLogoUrl != null) {
                // The platform context is read here because ImageRequest.Builder needs it to build
                // the request.
                val context = LocalPlatformContext.current
                val imageRequest = ImageRequest.Builder(context)
                    .data(establishmentLogoUrl)
                    .crossfade(true)
                    .build()
                // currentOrThrow fails at composition if no image loader has been provided above
                // this composable. Modifier order matters: padding(8.dp) comes before size(88.dp),
                // so the slot takes 104 dp and the cropped circle is 88 dp. A spinner shows until
                // the image resolves.
                SubcomposeAsyncImage(
                    model = imageRequest,
                    contentDescription = null,
                    imageLoader = localImageLoader.currentOrThrow,
                    modifier = Modifier
                        .padding(8.dp)
                        .size(88.dp)
                        .clip(CircleShape),
                    loading = { CircularProgressIndicator() },
                    alignment = Alignment.Center,
                    contentScale = ContentScale.Crop
                )
            } else {
                // This is the reverse of the logo's order: size(88.dp) comes first, then
                // padding(8.dp). The slot is 88 dp and the glyph draws in the inner 72 dp, so the
                // fallback is 16 dp narrower than the logo slot.
                Icon(
                    imageVector = Icons.Default.Business,
                    modifier = Modifier
                        .size(88.dp)
                        .padding(8.dp),
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            }
            Text(
                text = establishmentInfo.establishmentInfo.name,
                style = MaterialTheme.typography.titleLarge
            )
            // The text is joined with plain spaces: the localized label, the date, then the time.
            // An empty date or time still leaves its separator space in place.
            Text(
                text = stringResource(Res.string.updated_at) + " " + establishmentInfo.establishmentUpdatedDate + " " + establishmentInfo.establishmentUpdatedTime,
                style = MaterialTheme.typography.labelSmall
            )
            // The 16 dp spacer separates the header from the field list, which has its own 8 dp
            // spacing between rows.
            Spacer(modifier = Modifier.height(16.dp))
            // Each row is an AnnotatedString. The label part carries titleSmall as a span style,
            // which overrides the Text's bodyMedium only for that prefix. The value part keeps
            // bodyMedium.
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The registration value is read through its value property. A null registration
                // falls back to the hard-coded text, not to a resource string.
                Text(
                    text = AnnotatedString(
                        "CNPJ: ",
                        MaterialTheme.typography.titleSmall.toSpanStyle()
                    ) + AnnotatedString(establishmentInfo.establishmentInfo.registration?.value ?: "No CNPJ"),
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = AnnotatedString(
                        stringResource(Res.string.legal_name_text) + ": ",
                        MaterialTheme.typography.titleSmall.toSpanStyle()
                    ) + AnnotatedString(
                        establishmentInfo.establishmentInfo.legalName ?: stringResource(Res.string.no_legal_name)
                    ),
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Only the first phone number is shown. An empty list shows the empty_phone
                // placeholder.
                Text(
                    text = AnnotatedString(
                        stringResource(Res.string.phone_text) + ": ",
                        MaterialTheme.typography.titleSmall.toSpanStyle()
                    ) + AnnotatedString(
                        establishmentInfo.establishmentInfo.phoneNumbers.firstOrNull()
                            ?: stringResource(Res.string.empty_phone)
                    ),
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = AnnotatedString(
                        stringResource(Res.string.address_text) + ": ",
                        MaterialTheme.typography.titleSmall.toSpanStyle()
                    ) + AnnotatedString(establishmentInfo.establishmentInfo.address ?: stringResource(Res.string.no_address)),
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium
                )
                // City and state are joined with " - ", so "Recife" and "PE" give "Recife - PE".
                // There is no null fallback here, unlike the optional fields above.
                Text(
                    text = AnnotatedString(
                        stringResource(Res.string.city_and_state) + ": ",
                        MaterialTheme.typography.titleSmall.toSpanStyle()
                    ) + AnnotatedString(
                        establishmentInfo.establishmentCity + " - " + establishmentInfo.establishmentState
                    ),
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = AnnotatedString(
                        stringResource(Res.string.country) + ": ",
                        MaterialTheme.typography.titleSmall.toSpanStyle()
                    ) + AnnotatedString(establishmentInfo.establishmentCountry),
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // The scrollbar is drawn after the column, so it paints on top of it. alwaysVisible = true
        // keeps it shown even when the content is not being scrolled.
        InpScrollbarView(
            rememberAdapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            alwaysVisible = true
        )
    }
}

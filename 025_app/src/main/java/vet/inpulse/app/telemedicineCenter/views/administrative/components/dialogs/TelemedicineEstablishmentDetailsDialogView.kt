/*
 * Shows a telemedicine establishment's details in a modal dialog: a logo or fallback icon, the
 * name, an update stamp, and a column of labeled fields. Everything sits in a fixed-height
 * elevated card under a top bar whose back arrow closes the dialog. One scroll state is shared by
 * two parts: the content column scrolls with it, and a custom scrollbar overlaid on the card's
 * right edge reads it through an adapter. Missing optional fields are shown with fallback text, so
 * every row always renders.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Business
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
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
import androidx.compose.ui.window.Dialog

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

import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

/**
 * Stateless apart from scroll position. The caller owns visibility and must remove this composable
 * from composition when onDismissRequest fires. The logo URL is passed separately from
 * establishmentInfo and decides which header image is drawn.
 */
@Composable
internal fun TelemedicineEstablishmentDetailsDialogView(
    modifier: Modifier = Modifier,
    establishmentLogoUrl: String?,
    establishmentInfo: TelemedicineEstablishmentItem,
    onDismissRequest: () -> Unit,
) {
    // The same state object is handed both to verticalScroll and to the scrollbar adapter, so the
    // scrollbar thumb tracks the column; giving them separate states would leave the thumb static.
    val scrollState = rememberScrollState()
    // The adapter is remembered per scrollState, so the scrollbar keeps its binding across
    // recompositions.
    val rememberAdapterScroll = inpRememberScrollbarAdapter(scrollState)
    // The Compose Dialog also calls onDismissRequest on a back press or a tap outside, so there
    // are three ways to close and all of them go through the same callback.
    Dialog(onDismissRequest = onDismissRequest) {
        // The height is fixed at 390 dp, so long content overflows into the scrollable column
        // instead of growing the dialog.
        ElevatedCard(
            modifier = modifier
                .height(390.dp)
        ) {
            // The title slot is empty; the bar only provides the close arrow on a primary-colored
            // strip. Both container colors are the same, so the bar does not change color when
            // scrolled.
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onDismissRequest) {
                        // A null content description means screen readers get no label for the
                        // close button.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null
                        )
                    }
                },
                colors = TopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    scrolledContainerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimary,
                )
            )
            // The Box stacks the scrollbar on top of the column because it is declared after it;
            // TopStart only positions the column, and the scrollbar sets its own alignment.
            Box(
                modifier = Modifier,
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(scrollState),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A null URL skips image loading entirely and draws a vector icon of the same
                    // 88 dp size, so the layout below keeps its position either way.
                    if (establishmentLogoUrl != null) {
                        // Requires LocalImageLoader to be provided above this dialog, since
                        // currentOrThrow throws when the local has no value. The image is clipped
                        // to a circle and cropped to fill it, and crossfade fades it in once
                        // loaded. The loading slot shows a small spinner until then.
                        SubcomposeAsyncImage(
                            modifier = Modifier
                                .padding(8.dp)
                                .size(88.dp)
                                .clip(CircleShape),
                            imageLoader = LocalImageLoader.currentOrThrow,
                            model = ImageRequest.Builder(LocalPlatformContext.current)
                                .data(establishmentLogoUrl)
                                .crossfade(true)
                                .build(),
                            loading = {
                                CircularProgressIndicator(
                                    modifier = Modifier
                                        .size(12.dp)
                                        .padding(8.dp),
                                    color = MaterialTheme.colorScheme.secondary,
                                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                                )
                            },
                            contentScale = ContentScale.Crop,
                            contentDescription = null
                        )
                    } else {
                        // Only 88 dp of the space is reserved, and the 8 dp padding is applied
                        // inside that size, so the glyph draws smaller than the 88 dp logo.
                        Icon(
                            imageVector = Icons.Default.Business,
                            contentDescription = null,
                            modifier = Modifier.size(88.dp).padding(8.dp),
                            tint = MaterialTheme.colorScheme.onPrimary
                        )
                    }
                    // The name is shown as-is, with no fallback, unlike the optional fields below.
                    Text(
                        text = establishmentInfo.establishmentInfo.name,
                        style = MaterialTheme.typography.titleLarge
                    )
                    // Built from the localized label, the date and the time, joined by single
                    // spaces.
                    Text(
                        text = "${stringResource(Res.string.updated_at)} ${establishmentInfo.establishmentUpdatedDate} ${establishmentInfo.establishmentUpdatedTime}",
                        style = MaterialTheme.typography.labelSmall
                    )
                    // Separates the header block from the field list.
                    Spacer(Modifier.height(16.dp))
                    // The inner column spaces the rows 8 dp apart; the outer column has no spacing
                    // of its own.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Each row joins two AnnotatedStrings: a label styled with titleSmall's
                        // span style, and a value that inherits bodyMedium. Here the label and the
                        // fallback are literals rather than resources, so they are not localized.
                        Text(
                            text = AnnotatedString(
                                "CNPJ: ",
                                MaterialTheme.typography.titleSmall.toSpanStyle()
                            ) + AnnotatedString(establishmentInfo.establishmentInfo.registration?.value ?: "No CNPJ"),
                            style = MaterialTheme.typography.bodyMedium,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // A null legal name falls back to a localized placeholder.
                        Text(
                            text = AnnotatedString(
                                "${stringResource(Res.string.legal_name_text)}: ",
                                MaterialTheme.typography.titleSmall.toSpanStyle()
                            ) + AnnotatedString(establishmentInfo.establishmentInfo.legalName ?: stringResource(Res.string.no_legal_name)),
                            style = MaterialTheme.typography.bodyMedium,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Only the first phone number is shown. An empty list makes firstOrNull
                        // return null, so the localized empty-phone text appears instead.
                        Text(
                            text = AnnotatedString(
                                "${stringResource(Res.string.phone_text)}: ",
                                MaterialTheme.typography.titleSmall.toSpanStyle()
                            ) + AnnotatedString(establishmentInfo.establishmentInfo.phoneNumbers.firstOrNull() ?: stringResource(Res.string.empty_phone)),
                            style = MaterialTheme.typography.bodyMedium,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // A null address falls back to a localized placeholder.
                        Text(
                            text = AnnotatedString(
                                "${stringResource(Res.string.address_text)}: ",
                                MaterialTheme.typography.titleSmall.toSpanStyle()
                            ) + AnnotatedString(establishmentInfo.establishmentInfo.address ?: stringResource(Res.string.no_address)),
                            style = MaterialTheme.typography.bodyMedium,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // City and state are joined with " - " and have no fallback of their own.
                        Text(
                            text = AnnotatedString(
                                "${stringResource(Res.string.city_and_state)}: ",
                                MaterialTheme.typography.titleSmall.toSpanStyle()
                            ) + AnnotatedString("${establishmentInfo.establishmentCity} - ${establishmentInfo.establishmentState}"),
                            style = MaterialTheme.typography.bodyMedium,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The country is inserted directly as the value text, with no fallback.
                        Text(
                            text = AnnotatedString(
                                "${stringResource(Res.string.country)}: ",
                                MaterialTheme.typography.titleSmall.toSpanStyle()
                            ) + AnnotatedString(establishmentInfo.establishmentCountry),
                            style = MaterialTheme.typography.bodyMedium,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Aligned to the vertical center of the right edge, the scrollbar overlays the
                // column rather than taking width from it.
                InpScrollbarView(
                    adapter = rememberAdapterScroll,
                    modifier = Modifier
                        .align(Alignment.CenterEnd),
                    isVertical = true
                )
            }
        }
    }
}

/*
 * Shows a pet patient's details in a modal dialog: a fixed-height card with a close bar, a photo
 * or species icon, name, species and breed, and labelled rows for birthdate, sex, weight and age.
 * One scroll state drives both the content column and the overlaid scrollbar, so the two stay in
 * step. The dialog never hides itself: the close button and an outside or back dismissal both call
 * onDismissRequest, and the caller must stop composing this view to close it.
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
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

import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.request.crossfade

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.birthdate_text
import zalnenex.app.generated.resources.patient_sex
import zalnenex.app.generated.resources.unknown_text
import zalnenex.app.generated.resources.weight_text
import zalnenex.app.generated.resources.age_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineAnimalInfoItem

/**
 * The modifier applies only to the outer card; inner layouts build their own modifiers, so callers
 * cannot change the inner spacing through it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TelemedicinePatientDetailsDialogView(
    modifier: Modifier = Modifier,
    patientInfo: TelemedicineAnimalInfoItem,
    patientLogoUrl: String?,
    onDismissRequest: () -> Unit
) {
    // Remembered so the scroll position survives recomposition; it is shared with the scrollbar
    // adapter below.
    val scroll = rememberScrollState()
    // The adapter reads the same state the Column scrolls, which lets the scrollbar track and drag
    // the content.
    val verticalScrollBarAdapter = inpRememberScrollbarAdapter(scroll)
    // Outside taps and the back action reach the same callback as the close button.
    Dialog(
        onDismissRequest = onDismissRequest
    ) {
        // The fixed 350 dp height is what makes the content scroll. The bar takes part of that
        // height, and anything taller in the column scrolls instead of growing the card.
        ElevatedCard(
            modifier = modifier
                .height(350.dp)
        ) {
            // The title is left empty, so the bar holds only the close button on a
            // primary-coloured background.
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(
                        onClick = onDismissRequest
                    ) {
                        // The content description is a literal string and is not localized like
                        // the labels below.
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close"
                        )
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
            // The Box stacks the scrollbar on top of the scrolling column, so the bar sits over
            // the column's right edge and does not take up space of its own.
            Box {
                // The scroll state is applied to this column and not to the Box, so the bar above
                // stays fixed while only the patient details move.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(scroll),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // A non-null URL is always tried as an image; if loading fails, the species
                    // icon is not used as a fallback.
                    if (patientLogoUrl != null) {
                        // The modifier order matters here. Padding comes before size, so the photo
                        // is 88 dp wide inside an 8 dp margin (104 dp in all) and is clipped to a
                        // circle. currentOrThrow fails if no image loader has been provided higher
                        // in the composition.
                        AsyncImage(
                            model = ImageRequest.Builder(LocalPlatformContext.current)
                                .data(patientLogoUrl)
                                .crossfade(true)
                                .build(),
                            imageLoader = LocalImageLoader.currentOrThrow,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            alignment = Alignment.Center,
                            modifier = Modifier
                                .padding(8.dp)
                                .size(88.dp)
                                .clip(CircleShape)
                        )
                    } else {
                        // Here size comes before padding, so the whole icon is 88 dp and the glyph
                        // is drawn in the inner 72 dp. The icon is therefore smaller than the
                        // photo slot. The species may be null, and the icon lookup is still called
                        // on it.
                        Icon(
                            imageVector = patientInfo.patientSpecies.getKnowableSpeciesIcon(),
                            contentDescription = null,
                            modifier = Modifier
                                .size(88.dp)
                                .padding(8.dp),
                            tint = MaterialTheme.colorScheme.onPrimary
                        )
                    }
                    // The name is taken from the nested patientInfo object, not from the outer
                    // item.
                    Text(text = patientInfo.patientInfo.name, style = MaterialTheme.typography.titleLarge, overflow = TextOverflow.Ellipsis)
                    // Species and breed each fall back to the unknown_text resource on their own.
                    // So a known species with a null breed shows the species name, a dash, and
                    // then the unknown text.
                    Text(
                        text = "${patientInfo.patientSpecies?.name ?: stringResource(Res.string.unknown_text)} - ${patientInfo.patientBreed?.name ?: stringResource(Res.string.unknown_text)}",
                        style = MaterialTheme.typography.labelMedium,
                        overflow = TextOverflow.Ellipsis
                    )
                    // This gap separates the header (image, name, species) from the labelled
                    // detail rows.
                    Spacer(modifier = Modifier.height(16.dp))
                    // The inner column adds 8 dp between the rows, on top of the 16 dp spacer
                    // above.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Each row joins two AnnotatedStrings. Only the label part carries the
                        // labelLarge span style, and the value uses the row's bodyMedium style.
                        Text(
                            text = AnnotatedString(
                                "${stringResource(Res.string.birthdate_text)}: ",
                                MaterialTheme.typography.labelLarge.toSpanStyle()
                            ) + AnnotatedString(patientInfo.patientBirthdate),
                            style = MaterialTheme.typography.bodyMedium,
                            overflow = TextOverflow.Ellipsis
                        )
                        // A null gender shows the label with an empty value instead of the unknown
                        // text used above.
                        Text(
                            text = AnnotatedString(
                                "${stringResource(Res.string.patient_sex)}: ",
                                MaterialTheme.typography.labelLarge.toSpanStyle()
                            ) + AnnotatedString(patientInfo.patientInfo.gender?.name ?: ""),
                            style = MaterialTheme.typography.bodyMedium,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The weight is shown through toString with no unit or formatting added.
                        Text(
                            text = AnnotatedString(
                                "${stringResource(Res.string.weight_text)}: ",
                                MaterialTheme.typography.labelLarge.toSpanStyle()
                            ) + AnnotatedString(patientInfo.patientInfo.weight.toString()),
                            style = MaterialTheme.typography.bodyMedium,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The age string is used as given; nothing here computes it from the
                        // birthdate.
                        Text(
                            text = AnnotatedString(
                                "${stringResource(Res.string.age_text)}: ",
                                MaterialTheme.typography.labelLarge.toSpanStyle()
                            ) + AnnotatedString(patientInfo.patientAge),
                            style = MaterialTheme.typography.bodyMedium,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // Aligned to the Box's vertical centre on the right, over the scrolling column.
                InpScrollbarView(
                    adapter = verticalScrollBarAdapter,
                    modifier = Modifier.align(Alignment.CenterEnd),
                    isVertical = true
                )
            }
        }
    }
}

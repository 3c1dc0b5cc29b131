/*
 * Builds the contents of a patient details dialog card. A top bar dismisses the dialog, and a
 * centered, scrollable column below it shows the patient's picture, name, species and breed, then
 * labelled birthdate, sex, weight and age. The class implements a composable ColumnScope extension
 * function, so an instance can serve as a card's content lambda. It keeps no state of its own: the
 * scroll position lives in the ScrollState and scrollbar adapter passed in.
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
import androidx.compose.material3.Icon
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

import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.request.crossfade

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.age_text
import zalnenex.app.generated.resources.birthdate_text
import zalnenex.app.generated.resources.patient_sex
import zalnenex.app.generated.resources.unknown_text
import zalnenex.app.generated.resources.weight_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineAnimalInfoItem

/**
 * scrollState drives the column's scrolling, and rememberAdapterScroll goes unchanged to the
 * scrollbar overlay, so the caller decides how the two stay in step.
 */
private class TelemedicinePatientDetailsDialogViewCardContent(
    private val onDismissRequest: () -> Unit,
    private val scrollState: ScrollState,
    private val rememberAdapterScroll: InpVerticalScrollBar,
    private val patientLogoUrl: String?,
    private val patientInfo: TelemedicineAnimalInfoItem,

    ) : @Composable ColumnScope.() -> Unit {
    /**
     * Because the class implements a receiver function type, the ColumnScope receiver arrives as
     * the cardScope parameter. The top bar and Box become consecutive children of that column.
     */
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        // Primary is used for both the normal and scrolled container colors, so the bar's
        // background stays the same when content scrolls under it.
        TopAppBar(
            title = {
                Text(
                    "TODO APP", color = DirectionsRedColor
                )
            }, navigationIcon = TelemedicinePatientDetailsDialogViewNavigationIcon(
                onClickDismissDialog = onDismissRequest
            ), colors = TopAppBarColors(
                containerColor = MaterialTheme.colorScheme.primary,
                scrolledContainerColor = MaterialTheme.colorScheme.primary,
                navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                titleContentColor = MaterialTheme.colorScheme.onPrimary,
                actionIconContentColor = MaterialTheme.colorScheme.onPrimary

            )

        )

        // Box stacks its children, so the scrollbar, emitted after the column, is drawn over the
        // scrolling content rather than beside it.
        Box {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scrollState),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {


                // A null URL selects the species icon. Any non-null string goes to the image
                // loader, even one that fails to load.
                if (patientLogoUrl != null) {
                    // padding comes before size, so the image is 88dp inside an 8dp margin, 104dp
                    // overall, and clip crops that 88dp image to a circle. The Icon branch applies
                    // size first, giving 88dp overall with a 72dp icon. currentOrThrow throws if
                    // no ancestor provides LocalImageLoader.
                    AsyncImage(
                        modifier = Modifier
                            .padding(8.dp)
                            .size(88.dp)
                            .clip(CircleShape),
                        model = ImageRequest.Builder(LocalPlatformContext.current).data(patientLogoUrl)
                            .crossfade(true).build(),
                        contentDescription = null,
                        imageLoader = LocalImageLoader.currentOrThrow,
                        alignment = Alignment.Center,
                        contentScale = ContentScale.Crop

                    )


                } else {
                    // Without a logo, fall back to the species icon
                    Icon(
                        modifier = Modifier
                            .size(88.dp)
                            .padding(8.dp),
                        imageVector = getKnowableSpeciesIcon(patientInfo.patientSpecies),
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onPrimary
                    )
                }

                Text(
                    text = patientInfo.patientInfo.name,
                    style = MaterialTheme.typography.titleLarge,
                    overflow = TextOverflow.Ellipsis
                )





                // Species and breed each fall back to the localized unknown text on their own. A
                // patient with a species but no breed shows the species name, a dash, then that
                // unknown text.
                Text(
                    text = (patientInfo.patientSpecies?.name ?: stringResource(Res.string.unknown_text))
                            + " - "+
                            (patientInfo.patientBreed?.name ?: stringResource(Res.string.unknown_text)),
                    style = MaterialTheme.typography.labelMedium,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(16.dp))

                // This nested column spaces the detail rows 8dp apart, while the outer column's
                // items sit with no spacing.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Each row joins two AnnotatedStrings. The label plus ": " carries a
                    // labelLarge span style, while the value keeps only the bodyMedium base style,
                    // so label and value differ within one Text.
                    Text(
                        text = AnnotatedString(
                            stringResource(Res.string.birthdate_text) + ": ",
                            MaterialTheme.typography.labelLarge.toSpanStyle()
                        ) + AnnotatedString(patientInfo.patientBirthdate),
                        style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis
                    )


                    // With no gender, the row shows just the label.
                    Text(
                        text = AnnotatedString(
                            stringResource(Res.string.patient_sex) + ": ",
                            MaterialTheme.typography.labelLarge.toSpanStyle()
                        ) + AnnotatedString(
                            patientInfo.patientInfo.gender?.name ?: ""

                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis
                    )



                    // Weight appears as its toString form, with no unit or formatting added here.
                    Text(
                        text = AnnotatedString(
                            stringResource(Res.string.weight_text) + ": ",
                            MaterialTheme.typography.labelLarge.toSpanStyle()
                        ) + AnnotatedString(patientInfo.patientInfo.weight.toString()),
                        style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis
                    )

                    // Age, like birthdate, is shown exactly as the string stored in patientInfo.
                    Text(
                        text = AnnotatedString(
                            stringResource(Res.string.age_text) + ": ",
                            MaterialTheme.typography.labelLarge.toSpanStyle()
                        ) + AnnotatedString(patientInfo.patientAge),
                        style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis
                    )
                }


            }
            // CenterEnd pins the scrollbar to the Box's end edge, vertically centered, on top of
            // the column it overlays.
            InpScrollbarView(
                modifier = Modifier.align(Alignment.CenterEnd),
                adapter = rememberAdapterScroll,
                isVertical = true
            )
        }









    }
}

/*
 * Draws the tappable header bar of a patient chat: a back button, an optional species icon, a
 * title built from the patient name and breed, an optional exam date, an optional telemedicine
 * center line, and a list of member names. All data arrives as parameters, and the only thing it
 * remembers is a click lambda. A tap on the bar calls onHeaderRequest, while the back button calls
 * onCloseChatRequest. A StringsRepository must be registered in Koin and an image loader provided
 * through LocalImageLoader, because both are read here without a fallback.
 */
package vet.inpulse.app.chat.views.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.SettingsSystemDaydream
import androidx.compose.material.icons.rounded.ArrowBackIosNew
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ecg_of_patient_channel_name
import zalnenex.app.generated.resources.empty_breed
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.chat.client.models.StreamChatUserInChannel
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Each nullable parameter controls one optional part of the header: a null species, exam date or
 * telemedicine center hides that part, and an empty member list hides the members row.
 */
@Composable
fun ChatHeaderView(
    modifier: Modifier = Modifier,
    members: List<StreamChatUserInChannel>,
    examDate: Long?,
    patientSpecies: PatientSpecies?,
    patientBreed: PatientBreed?,
    patientName: String,
    telemedicineCenter: String?,
    telemedicineCenterPhoto: String?,
    onHeaderRequest: () -> Unit,
    onCloseChatRequest: () -> Unit,
) {
    // Resolved from Koin on composition and used only to turn examDate into the date text.
    val stringsRepository = koinInject<StringsRepository>()

    // Keyed on onHeaderRequest, so clickable gets the same lambda instance across recompositions
    // until the caller passes a different callback.
    val onClick = remember(onHeaderRequest) {
        { onHeaderRequest() }
    }

    // The clickable covers the whole surface, so taps on the title, icons or member list all count
    // as header requests; the hand cursor only appears with a pointing device.
    Surface(
        modifier = modifier
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(onClick = onClick),
        tonalElevation = 2.dp,
    ) {
        Column(
            modifier = Modifier.padding(4.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The button handles its own taps, so pressing back calls onCloseChatRequest
                // instead of the surface's onHeaderRequest.
                IconButton(
                    onClick = onCloseChatRequest,
                    content = {
                        Icon(
                            imageVector = Icons.Rounded.ArrowBackIosNew,
                            contentDescription = null,
                        )
                    },
                )
                // The transition is keyed on whether a species exists, not on which one, so
                // switching between two species swaps the icon with no animation. If
                // getKnowableSpeciesIcon returns null for a known species, the slot is just empty.
                AnimatedContent(
                    targetState = patientSpecies != null,
                ) { hasSpecies ->
                    if (hasSpecies) {
                        // The safe call is still needed: during the exit animation this lambda
                        // runs with hasSpecies true while patientSpecies may already be null.
                        patientSpecies
                            ?.getKnowableSpeciesIcon()
                            ?.also { imageVector ->
                                Icon(
                                    modifier = Modifier.size(56.dp),
                                    imageVector = imageVector,
                                    contentDescription = null,
                                )
                            }
                    }
                }
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // For a breed named Poodle this gives "(Poodle)"; with no breed it gives a
                        // space followed by the empty_breed string.
                        val breedText = if (patientBreed != null) {
                            "(${patientBreed.name})"
                        } else {
                            " ${stringResource(Res.string.empty_breed)}"
                        }
                        // The patient name and the breed text fill the two arguments of the
                        // ecg_of_patient_channel_name resource.
                        val title = stringResource(
                            Res.string.ecg_of_patient_channel_name,
                            patientName,
                            breedText,
                        )
                        // Cut to one line with an ellipsis so a long name cannot push the exam
                        // date out of this row.
                        Text(
                            text = title,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Without an exam date the title is the only item in the row.
                        examDate?.also { date ->
                            Text(
                                text = stringsRepository.getDate(date),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    // As with the species icon, only the appearance or disappearance of a center
                    // is animated, not a change of its name.
                    AnimatedContent(
                        targetState = telemedicineCenter != null,
                    ) { hasTelemedicine ->
                        if (hasTelemedicine) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // orEmpty maps a null photo to an empty string, so a null, empty
                                // or whitespace-only photo all fall through to the generic icon.
                                if (telemedicineCenterPhoto.orEmpty().isNotBlank()) {
                                    // The clip comes before the size, so the photo is shown inside
                                    // a 24 dp circle.
                                    Box(
                                        modifier = Modifier
                                            .clip(CircleShape)
                                            .size(24.dp),
                                        contentAlignment = Alignment.TopStart,
                                    ) {
                                        // The request is rebuilt on each recomposition of this
                                        // box, from the current platform context, with crossfade
                                        // turned on so the photo fades in when it arrives.
                                        val request = ImageRequest.Builder(LocalPlatformContext.current)
                                            .data(telemedicineCenterPhoto)
                                            .crossfade(true)
                                            .build()
                                        // currentOrThrow fails at composition time if no image
                                        // loader was provided. ContentScale.Inside scales the
                                        // picture down to fit the circle but never enlarges it.
                                        SubcomposeAsyncImage(
                                            modifier = Modifier.fillMaxSize(),
                                            model = request,
                                            imageLoader = LocalImageLoader.currentOrThrow,
                                            contentScale = ContentScale.Inside,
                                            contentDescription = null,
                                            loading = {
                                                // Nothing is shown while the photo loads.
                                            },
                                        )
                                    }
                                } else {
                                    Icon(
                                        modifier = Modifier.size(18.dp),
                                        imageVector = Icons.Default.SettingsSystemDaydream,
                                        contentDescription = null,
                                    )
                                }
                                // During the exit animation the center can already be null while
                                // this row is still drawn, so orEmpty shows an empty label instead
                                // of failing.
                                Text(
                                    text = telemedicineCenter.orEmpty(),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                    // The members row has no animation: it appears or vanishes at once when the
                    // list changes between empty and non-empty.
                    if (members.isNotEmpty()) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Icons.Default.People,
                                contentDescription = null,
                            )
                            // Two members named A and B give "A, B"; the list is cut to one line
                            // with an ellipsis, so later members may not be visible.
                            Text(
                                // Each member shows its name, else its e-mail, else its id.
                                text = members.joinToString(", ") { member ->
                                    member.name?.takeIf { it.isNotBlank() }
                                        ?: member.email?.takeIf { it.isNotBlank() }
                                        ?: member.id
                                },
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }
        }
    }
}

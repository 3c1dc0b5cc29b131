package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Female
import androidx.compose.material.icons.filled.Male
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.drugs
import zalnenex.app.generated.resources.no_comments
import zalnenex.app.generated.resources.no_drugs
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.LabelAndValueView
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.views.InpScrollbarView

@Composable
fun AnalysisPatientInfoDialogView(
    recordInfosViewState: EcgRecordInfosViewState,
    onDismissRequest: () -> Unit,
    iconsSize: Dp = 18.dp
) {

    val patientInfos by recordInfosViewState.patientInfos
    // compactMode is keyed on the pet identifier, so switching to another patient recreates the
    // state and resets it to true. Nothing here ever writes it, so the expanded branch below is
    // reached only if that changes.
    val compactMode by remember(patientInfos?.pet?.identifier) {
        mutableStateOf(true)
    }

    val scrollState = rememberScrollState()
    // The adapter is rebuilt on every recomposition, but it wraps the remembered scrollState, so
    // scroll position survives. Only the wrapper returned by rememberAdapterScrollbar is
    // remembered.
    val adapterScroll = ScrollbarAdapter(scrollState)
    // reverse = true here must match the reverse flag passed to InpScrollbarView at the bottom. If
    // they differ, the thumb and the content move in opposite directions.
    val rememberAdapterScroll = vet.inpulse.app.shared.views.inp_scrollbar.rememberAdapterScrollbar(
        adapterScroll,
        reverse = true
    )

    // usePlatformDefaultWidth = false lets the card size itself instead of taking the platform's
    // fixed dialog width.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {

        ElevatedCard {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onDismissRequest) {
                        Icon(Icons.Default.Cancel, null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors().copy(
                    containerColor = Color.Transparent
                )
            )

            Spacer(modifier = Modifier.height(8.dp))

            // The Box lets the scrollbar overlay the right edge of the scrolling Column instead of
            // taking layout space beside it.
            Box(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .fillMaxWidth()
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {

                    // AnimatedContent animates the switch between the compact and expanded
                    // layouts. It passes the target value as compact, and the body must read that
                    // parameter instead of compactMode, so the outgoing layout keeps its own state
                    // during the transition.
                    AnimatedContent(
                        targetState = compactMode
                    ) { compact ->

                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // The first row's weights, 0.4, 0.4 and 0.6, give breed the widest
                                // share: 0.6 of 1.4, about 43% of the row.
                                ValueWithIconAndTitle(
                                    modifier = Modifier.weight(0.4f),
                                    icon = Icons.Default.Tag,
                                    image = null,
                                    imageSize = iconsSize,
                                    title = "Identifiant",
                                    value = patientInfos?.pet?.identifier
                                )

                                // The icon is the male symbol only for the exact string "Male".
                                // Any other value, null included, shows the female icon.
                                ValueWithIconAndTitle(
                                    modifier = Modifier.weight(0.4f),
                                    icon = if (patientInfos?.pet?.sex == "Male") Icons.Default.Male else Icons.Default.Female,
                                    image = null,
                                    imageSize = iconsSize,
                                    title = "Sexe",
                                    value = patientInfos?.pet?.sex ?: ""
                                )

                                ValueWithIconAndTitle(
                                    modifier = Modifier.weight(0.6f),
                                    icon = Icons.Default.Pets,
                                    image = null,
                                    imageSize = iconsSize,
                                    title = "Race",
                                    value = patientInfos?.pet?.breed?.name ?: ""
                                )
                            }

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {

                                ValueWithIconAndTitle(
                                    modifier = Modifier.weight(1.0f),
                                    icon = Icons.Default.Scale,
                                    image = null,
                                    imageSize = iconsSize,
                                    title = "Poids",
                                    value = patientInfos?.pet?.weightWithUnit,
                                    emptyText = "Aucun poids"
                                )

                                // When there is no birth date, the age-or-birth text takes its
                                // place. So a pet with only an age still shows something.
                                ValueWithIconAndTitle(
                                    modifier = Modifier.weight(1.0f),
                                    icon = Icons.Default.Cake,
                                    image = null,
                                    imageSize = iconsSize,
                                    title = "Naissance",
                                    value = patientInfos?.pet?.birthDate,
                                    emptyText = patientInfos?.pet?.ageOrBirthText
                                )

                                // The same sterilization text is passed as both value and empty
                                // text, so a null value falls back to the same text.
                                ValueWithIconAndTitle(
                                    modifier = Modifier.weight(1.0f),
                                    icon = Icons.Default.Spa,
                                    image = null,
                                    imageSize = iconsSize,
                                    title = "Stérilisé",
                                    value = patientInfos?.pet?.sterilizationText?.text(),
                                    emptyText = patientInfos?.pet?.sterilizationText?.text()
                                )
                            }

                            // The veterinarian block appears only when a veterinarian is set. That
                            // means the "no veterinarian" empty text passed to text() below only
                            // shows while the block animates out.
                            AnimatedVisibility(
                                modifier = Modifier.fillMaxWidth(),
                                visible = patientInfos?.veterinary != null) {

                                Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                                    ) {

                                        // This reads patientInfos again inside the animated block,
                                        // so veterinary may be null during exit animations. That
                                        // is why text() is called on a nullable value with an
                                        // empty fallback.
                                        val veterinary = patientInfos?.veterinary

                                        Text(
                                            text = veterinary.text(emptyValue = "Aucun vétérinarire sélectionné"),
                                            style = MaterialTheme.typography.bodyMedium
                                        )

                                    }

                                    Text(
                                        text = "Vétérinaire",
                                        style = MaterialTheme.typography.labelMedium
                                    )

                                }


                                Spacer(modifier = Modifier.height(4.dp))
                            }


                            // In compact mode, species and owner appear as CompactModeView rows.
                            // Otherwise only the "hide details" label is shown.
                            if (compact) {
                                Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    CompactModeView(
                                        modifier = Modifier.fillMaxWidth(),
                                        title = "Espèce",
                                        value = patientInfos?.pet?.species?.name ?: "",
                                        prefix = "_Race_",
                                        action = { },
                                        icon = Icons.Default.Pets,
                                    )


                                    // A null owner shows a fixed placeholder string instead of an
                                    // empty value.
                                    CompactModeView(
                                        modifier = Modifier.fillMaxWidth(),
                                        title = "Propriétaire",
                                        value = patientInfos?.owner?.text()
                                            ?: "Aucun propriétaire ?",
                                        prefix = "Dupont Dupont",
                                        action = {},
                                        icon = Icons.Default.People,
                                    )


                                }
                            } else {
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 8.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    Text(
                                        modifier = Modifier
                                            .fillMaxWidth(),
                                        text = "Masquer les détails",
                                        color = Color(0xFF0E3C84),
                                        style = MaterialTheme.typography.bodyLarge,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }


                        }
                    }

                    Spacer(modifier = Modifier.height(4.dp))

                    // Comments and drugs sit outside AnimatedContent, so they stay in place
                    // whichever mode is shown. Each shows its resource empty text when there is no
                    // value.
                    LabelAndValueView(
                        modifier = Modifier.padding(top = 4.dp),
                        label = stringResource(Res.string.comments_text),
                        value = recordInfosViewState.comments,
                        emptyText = stringResource(Res.string.no_comments),
                        icon = Icons.AutoMirrored.Filled.Comment,
                        iconSize = iconsSize
                    )

                    LabelAndValueView(
                        modifier = Modifier.padding(top = 4.dp),
                        label = stringResource(Res.string.drugs),
                        value = recordInfosViewState.drugs,
                        emptyText = stringResource(Res.string.no_drugs),
                        icon = Icons.Default.Medication,
                        iconSize = iconsSize
                    )

                }

                // CenterEnd pins the scrollbar to the right edge, vertically centered over the
                // scrolling content.
                InpScrollbarView(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    scrollAdapter = rememberAdapterScroll, reverse = true
                )

            }
        }
    }
}

/*
 * Renders one record as a selectable card with two rows: a header with the type chip, a looping
 * recording animation, a sync-error icon, the start date and a reference code, then a body with
 * patient, breed or species, owner and establishment, plus report and sync indicators. The
 * RecordType.chipsDefaults extension supplies the chip styling for each record type. Date text
 * comes from a StringsRepository resolved through Koin, and every HighlightedText here gets the
 * same keyword, falling back to an empty string when it is null. One Lottie composition and one
 * progress state are built per item and shared by the recording indicator's painter.
 */
package vet.inpulse.app.registration.views.records

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Feed
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.Image
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.empty_breed
import zalnenex.app.generated.resources.empty_establishment
import zalnenex.app.generated.resources.empty_owner
import zalnenex.app.generated.resources.empty_patient
import zalnenex.app.generated.resources.species_icon_description
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.registration.views.patient.SyncStatusIconView
import vet.inpulse.app.registration.views.records.component.RecordChipsDefaults
import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.app.shared.views.HighlightedText
import vet.inpulse.app.shared.views.InpFilterChipView
import vet.inpulse.app.shared.views.SelectableCardView
import vet.inpulse.app.shared.views.lotties.RecordingLottieData
import vet.inpulse.core.models.model.DataSyncStatus
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Maps each RecordType constant to its matching RecordChipsDefaults entry. The when has no else
 * branch, so adding a RecordType constant fails to compile until it gets a mapping here.
 */
internal val RecordType.chipsDefaults: RecordChipsDefaults
    get() = when (this) {
        RecordType.UNKNOWN -> RecordChipsDefaults.UNKNOWN
        RecordType.ANESTHETIC_RECORD -> RecordChipsDefaults.ANESTHETIC_RECORD
        RecordType.NIBP_RECORD -> RecordChipsDefaults.NIBP_RECORD
        RecordType.ECG_RECORD -> RecordChipsDefaults.ECG_RECORD
    }

/**
 * RecordItemView is a composable UI element that displays a single record item.
 * It presents various details of the record, including chips, information icons,
 * and additional metadata, with support for animations and highlighted keywords.
 * The component also integrates recording status and selection handling.
 *
 * @param modifier Modifier to be applied to the root composable.
 * @param recordItem The record item data to be displayed.
 * @param isInAcquisition A map indicating whether each record ID is in acquisition.
 * @param syncStatus The synchronization status for the given record item.
 * @param getTypeName Function to retrieve the displayable name of a record type.
 * @param keyword A keyword string for highlighting relevant text. Defaults to an empty string.
 * @param isSelected Whether this item is currently selected.
 * @param onClick Callback invoked when the record item is clicked.
 */
@Composable
fun RecordItemView(
    modifier: Modifier = Modifier,
    recordItem: RecordItem,
    isInAcquisition: Map<Uuid, Boolean>,
    syncStatus: DataSyncStatus,
    getTypeName: (RecordType) -> String,
    keyword: String? = "",
    isSelected: Boolean = false,
    onClick: () -> Unit,
) {
    // Resolved from the Koin container during composition, and used only to format
    // dateStartedEpoch in the header.
    val stringsRepository: StringsRepository = koinInject()

    // Shared size for the recording animation height and the species, person, business and reports
    // icons, so changing it resizes all of them together. The error icon uses its own 24.dp
    // instead.
    val smallIconSize = 18.dp

    // The JSON is parsed inside a remembered composition, so recomposing the card does not parse
    // the animation again.
    val recordingLottieData by rememberLottieComposition {
        LottieCompositionSpec.JsonString(RecordingLottieData.json)
    }
    // With iterations set to Int.MAX_VALUE the animation effectively loops forever. This state is
    // created for every item, even when the item is not in acquisition and the animation is
    // hidden.
    val recordingLottieProgress = animateLottieCompositionAsState(
        recordingLottieData,
        iterations = Int.MAX_VALUE,
    )

    // Only the selection flag reaches the card. Click handling is placed on the inner Column
    // instead.
    SelectableCardView(
        isSelected = isSelected,
    ) {
        // The caller's modifier goes on this Column, not on the card, and clickable is appended
        // after it. Any padding or size the caller passes therefore applies inside the card, and
        // the clickable area matches that modified Column.
        Column(
            modifier = modifier.clickable(onClick = onClick)
        ) {
            // --- Row 1: Chips and Information Icon ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Left-hand group in the header, holding the type chip and the recording indicator
                // 8.dp apart. SpaceBetween on the parent pushes it to the start.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // UNKNOWN records get no chip at all, even though chipsDefaults maps UNKNOWN.
                    // The card content itself also invokes onClick, so such records remain
                    // selectable in this view.
                    if (recordItem.recordType != RecordType.UNKNOWN) {
                        // The type name goes through HighlightedText with the same keyword as the
                        // other fields, so a search match on the type name is highlighted inside
                        // the chip.
                        InpFilterChipView(
                            leadingIcon = recordItem.recordType.chipsDefaults.icon,
                            border = recordItem.recordType.chipsDefaults.border(true),
                            label = {
                                HighlightedText(
                                    text = getTypeName(recordItem.recordType),
                                    keyword = keyword ?: "",
                                    modifier = Modifier
                                        .horizontalScroll(rememberScrollState()),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            },
                            color = recordItem.recordType.chipsDefaults.containerColor,
                            contentColor = recordItem.recordType.chipsDefaults.contentColor,
                            onClick = onClick,
                        )
                    }

                    // The map lookup returns a nullable Boolean, so comparing with true treats
                    // both a missing recordId and a false entry as not recording.
                    AnimatedVisibility(
                        visible = isInAcquisition[recordItem.recordId] == true,
                    ) {
                        // Only the height is fixed, so the width follows the painter's
                        // proportions. The progress lambda reads the shared animation state each
                        // time the painter asks for it.
                        Image(
                            modifier = Modifier
                                .height(smallIconSize),
                            painter = rememberLottiePainter(
                                composition = recordingLottieData,
                                progress = { recordingLottieProgress.progress }
                            ),
                            contentDescription = null
                        )
                    }
                }

                // Right-hand group in the header, holding the error icon and the date and
                // reference column.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Shown whenever recordItem.syncError is non-null, no matter what syncStatus
                    // says. The error icon and SyncStatusIconView can therefore show at the same
                    // time.
                    AnimatedVisibility(
                        visible = recordItem.syncError != null
                    ) {
                        Icon(
                            imageVector = Icons.Default.Error,
                            contentDescription = "Error icon",
                            modifier = Modifier
                                .size(24.dp),
                            tint = MaterialTheme.colorScheme.error,
                        )
                    }

                    // Date Started and Report Code Column
                    Column(
                        modifier = Modifier
                            .padding(start = 32.dp),
                        horizontalAlignment = Alignment.End,
                    ) {
                        // The epoch is formatted first, so keyword highlighting is applied to the
                        // formatted date string, not to the raw number.
                        HighlightedText(
                            text = stringsRepository.getDateAtTime(recordItem.dateStartedEpoch),
                            keyword = keyword ?: "",
                            style = MaterialTheme.typography.bodySmall,
                        )

                        // Because ?: binds more loosely than +, the whole concatenation is the
                        // fallback when refCode is null. For example, an ECG_RECORD whose id
                        // string ends in "-0123456789ab" shows "ECG_RECORD_0123456789ab", because
                        // takeLast(12) keeps the last group of the hyphenated UUID text.
                        HighlightedText(
                            text = recordItem.refCode ?:
                                    recordItem.recordType.name +
                                    "_" + recordItem.recordId.toString().takeLast(12),
                            keyword = keyword ?: "",
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }

            // --- Row 2: Patient Details and New Reports/Sync Status ---
            Row(
                verticalAlignment = Alignment.Bottom,
            ) {
                // Main Content (Name, Breed, Owner, Establishment)
                Column(
                    modifier = Modifier
                        .weight(1f) // Take up available space
                ) {
                    // Patient Name
                    HighlightedText(
                        text = recordItem.patientName ?: stringResource(Res.string.empty_patient),
                        keyword = keyword ?: "",
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )

                    // Breed with Icon
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Only PatientSpecies.FromDb exposes a speciesId. Any other species
                        // variant, or a null species, passes null to getKnowableSpeciesIcon.
                        Icon(
                            imageVector = getKnowableSpeciesIcon((recordItem.species as? PatientSpecies.FromDb)?.speciesId),
                            contentDescription = stringResource(Res.string.species_icon_description),
                            modifier = Modifier
                                .size(smallIconSize),
                        )
                        // Fallback order: the breed name first, then the species name, then the
                        // empty_breed string resource. A record with a species but no breed
                        // therefore shows the species name.
                        HighlightedText(
                            text = recordItem.breed?.name ?:
                                    recordItem.species?.name ?:
                                    stringResource(Res.string.empty_breed),
                            keyword = keyword ?: "",
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }

                    // Owner with Icon
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon is decorative, so it has no content description; the owner text
                        // beside it carries the meaning.
                        Icon(
                            imageVector = Icons.Default.Person,
                            contentDescription = null,
                            modifier = Modifier
                                .size(smallIconSize),
                        )
                        // No maxLines is set here, unlike the patient and establishment lines, so
                        // a long owner name can wrap onto more lines and make the card taller.
                        HighlightedText(
                            text = recordItem.ownerName ?: stringResource(Res.string.empty_owner),
                            keyword = keyword ?: "",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    // Establishment with Icon
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Same 18.dp decorative icon pattern as the owner row, with a null content
                        // description.
                        Icon(
                            imageVector = Icons.Default.Business,
                            contentDescription = null,
                            modifier = Modifier
                                .size(smallIconSize),
                        )
                        // Limited to one line with an ellipsis, so a long establishment name
                        // cannot push the side indicators out of the row.
                        HighlightedText(
                            text = recordItem.establishmentName
                                ?: stringResource(Res.string.empty_establishment),
                            keyword = keyword ?: "",
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                // Side indicators (Reports, Sync Status)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The reports icon appears only for a positive numReports. A count of zero
                    // hides it with an animated exit.
                    AnimatedVisibility(
                        visible = recordItem.numReports > 0
                    ) {
                        // Tinted with onSurfaceVariant so it stays visually below the error color
                        // used for the sync-error icon in the header.
                        Icon(
                            imageVector = Icons.Default.Feed,
                            contentDescription = "New Reports",
                            modifier = Modifier
                                .size(smallIconSize),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }

                    // Takes the syncStatus parameter, not a field of recordItem, so the caller
                    // decides which status is shown for this record.
                    SyncStatusIconView(syncStatus)
                }
            }
        }
    }
}

/*
 * Mirrors each emitted channel item into the view model's mutable state flows: the current user's
 * profile, the member list, patient and ECG details, and report metadata. The current user is the
 * member whose id equals the client's own id. Each emission overwrites every flow, so the latest
 * item always wins, and missing data becomes an empty string, false or null rather than keeping
 * older values.
 */
package vet.inpulse.app.chat.viewModels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlin.time.Instant
import vet.inpulse.app.telemedicineCenter.data.getPatientBreedOrNull
import vet.inpulse.app.telemedicineCenter.data.getPatientSpeciesOrNull
import vet.inpulse.chat.client.models.StreamChatChannelItem
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO
import vet.inpulse.core.models.model.Gender

internal class ChatConversationInfoCollector(private val viewModel : ChatConversationViewModel) :
    FlowCollector<StreamChatChannelItem> {
    override suspend fun emit(info: StreamChatChannelItem) {
        viewModel._lastReadDate.update {
            // A missing read marker becomes the earliest possible instant, so this flow never
            // holds null.
            info.lastRead ?: Instant.DISTANT_PAST
        }
        // With no matching member, user is null and the user flows below take their fallbacks:
        // empty strings, false, "pt-BR" or null.
        val user = info.members.firstOrNull { it.id == viewModel.client.myselfId }
        // The cast runs only when metadata exists; a non-V1 record makes it throw here, after the
        // read date is already updated but before any later flow changes.
        val ecgInfo = info.channel_meta_data?.let { it.ecgRecordInfo as EcgRecordInfoDTO.V1 }
        viewModel._userAvatarUrl.update {
            user?.avatarUrl ?: ""
        }
        viewModel._userInvisible.update {
            user?.invisible == true
        }
        viewModel._userLanguage.update {
            user?.userLanguage ?: "pt-BR"
        }
        viewModel._userPrivacySettings.update {
            user?.userPrivacySettingsDto
        }
        viewModel._userName.update {
            user?.name ?: ""
        }
        viewModel._userEmail.update {
            user?.email ?: ""
        }
        viewModel._members.update {
            info.members
        }
        viewModel._patientName.update {
            ecgInfo?.patientName ?: ""
        }
        viewModel._patientOwnerName.update {
            ecgInfo?.patientOwnerName ?: ""
        }
        viewModel._patientBirthdate.update {
            ecgInfo?.patientBirthdate
        }
        viewModel._patientSpecies.update {
            // Species and breed are resolved through the strings repository and static data, and
            // stay null without ECG info.
            ecgInfo?.getPatientSpeciesOrNull(
                viewModel.stringsRepository,
                viewModel.staticData
            )
        }

        viewModel._patientBreed.update {
            ecgInfo?.run {
                getPatientBreedOrNull(
                    viewModel.stringsRepository,
                    viewModel.staticData
                )
            }
        }

        viewModel._patientGender.update {
            // Gender.parse still runs with a null argument when there is no ECG record.
            Gender.parse(ecgInfo?.patientGender)
        }
        viewModel._patientWeight.update {
            ecgInfo?.patientWeight
        }

        // These values come from the channel metadata itself, not from the ECG record.
        viewModel._cardiologistName.update {
            info.channel_meta_data?.cardiologistName ?: ""
        }
        viewModel._establishmentName.update {
            ecgInfo?.establishmentName ?: ""
        }
        viewModel._telemedicineCenter.update {
            info.channel_meta_data?.telemedicineCenterName ?: ""
        }
        viewModel._telemedicineCenterImage.update {
            info.channel_meta_data?.telemedicineCenterImageUrl ?: ""
        }
        viewModel._responsibleName.update {
            ecgInfo?.responsibleName ?: ""
        }
        viewModel._comments.update {
            ecgInfo?.comments ?: ""
        }
        viewModel._drugsDescription.update {
            ecgInfo?.drugs ?: ""
        }
        viewModel._reportDate.update {
            info.channel_meta_data?.reportDate
        }
    }
}

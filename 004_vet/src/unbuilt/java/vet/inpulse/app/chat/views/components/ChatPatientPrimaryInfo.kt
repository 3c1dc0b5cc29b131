/*
 * Composes a patient's primary details by first emitting PatientPrimaryInfo with the name,
 * species, breed and icon size, then a gender row. The constructor captures all data up front, and
 * invoke emits both pieces in that order. It adds no container of its own, so their arrangement
 * depends on the layout the caller wraps around it.
 */
package vet.inpulse.app.chat.views.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.gender_icon
import zalnenex.app.generated.resources.gender_text
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.repository.StringsRepository

/**
 * breed may be null and is handed on unchanged.
 */
internal class ChatPatientPrimaryInfo(
    private val name: String,
    private val species: PatientSpecies,
    private val breed: PatientBreed?,
    private val iconSize: Dp,
    private val stringsRepository: StringsRepository,
    private val gender: Gender,
) {
    @Composable
    operator fun invoke() {
        PatientPrimaryInfo(
            name = name,
            species = species,
            breed = breed,
            iconSize = iconSize
        )
        // The gender text comes from the injected StringsRepository, and gender_text serves as
        // both label and description. The 8.dp start padding applies to this row alone.
        PatientInfoRow(
            modifier = Modifier.padding(start = 8.dp),
            painter = painterResource(Res.drawable.gender_icon),
            value = stringsRepository.getGender(gender),
            label = stringResource(Res.string.gender_text),
            contentDescription = stringResource(Res.string.gender_text),
            iconSize = iconSize
        )
    }
}

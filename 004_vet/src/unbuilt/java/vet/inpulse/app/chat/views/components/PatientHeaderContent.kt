/*
 * Lays out a patient header by passing the stored patient fields to ChatPatientPrimaryInfo and
 * ChatPatientSecondaryInfo, building each child and calling it at once as a composable. Name,
 * species, breed, gender and the strings repository go to the primary block. Birthdate, weight and
 * owner name go to the secondary block. The icon size is shared by both, and the caller picks the
 * layout through isCompact on each call.
 */
package vet.inpulse.app.chat.views.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.repository.StringsRepository

class PatientHeaderContent(
    private val name: String,
    private val species: PatientSpecies,
    private val breed: PatientBreed?,
    private val iconSize: Dp,
    private val stringsRepository: StringsRepository,
    private val gender: Gender,
    private val birthdate: String,
    private val weight: Float?,
    private val ownerName: String,
) {
    /**
     * As an operator, this lets callers write PatientHeaderContent(...)(scope, isCompact). Each
     * recomposition builds new child objects from the same constructor values.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        isCompact: Boolean,
    ) {
        // Compact mode shows both info blocks side by side; otherwise they are stacked.
        if (isCompact) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Both columns use weight(1f), so they split the width left after the 8dp gap
                // evenly. For example, a 328dp row gives each column 160dp.
                Column(Modifier.weight(1f)) {
                    // The trailing () calls the child's own invoke so it is drawn inside this
                    // column.
                    ChatPatientPrimaryInfo(
                        name = name,
                        species = species,
                        breed = breed,
                        iconSize = iconSize,
                        stringsRepository = stringsRepository,
                        gender = gender,
                    )()
                }

                Column(Modifier.weight(1f)) {
                    ChatPatientSecondaryInfo(
                        birthdate = birthdate,
                        iconSize = iconSize,
                        weight = weight,
                        ownerName = ownerName,
                    )()
                }
            }
        } else {
            // Unlike the compact Row, this column has no fillMaxWidth, so it takes the width of
            // its widest child.
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                ChatPatientPrimaryInfo(
                    name = name,
                    species = species,
                    breed = breed,
                    iconSize = iconSize,
                    stringsRepository = stringsRepository,
                    gender = gender,
                )()

                // Drawn 4dp below the primary block, in the same order as in the row.
                ChatPatientSecondaryInfo(
                    birthdate = birthdate,
                    iconSize = iconSize,
                    weight = weight,
                    ownerName = ownerName,
                )()
            }
        }
    }
}

/*
 * Renders a patient summary row: a species icon beside a column of name, species and breed lines,
 * each given the same keyword for highlighting. A missing species or breed shows a localized
 * unknown label instead.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.unknown_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

/**
 * The name, species and breed have no defaults, so callers must pass them even when null.
 */
@Composable
fun PatientBaseInfoView(
    modifier: Modifier = Modifier,
    patientName: String?,
    patientSpecies: PatientSpecies?,
    patientBreed: PatientBreed?,
    keyword: String = "",
    iconSize: Dp = 32.dp,
) = Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // With a null contentDescription, accessibility services treat the icon as decorative. The
    // species line below carries its meaning.
    Icon(
        imageVector = getKnowableSpeciesIcon(patientSpecies),
        contentDescription = null,
        modifier = Modifier.size(iconSize),
    )
    // weight(1f) gives the column all the width left after the icon and the 4.dp gap.
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null name becomes an empty line, not the unknown label used for species and breed.
        HighlightedText(
            text = patientName.orEmpty(),
            keyword = keyword,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.fillMaxWidth()
        )
        HighlightedText(
            text = patientSpecies?.name ?: stringResource(Res.string.unknown_text),
            keyword = keyword,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.fillMaxWidth()
        )
        HighlightedText(
            text = patientBreed?.name ?: stringResource(Res.string.unknown_text),
            keyword = keyword,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

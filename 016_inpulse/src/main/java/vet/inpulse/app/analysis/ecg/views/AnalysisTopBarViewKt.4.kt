package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.clock_icon_description
import zalnenex.app.generated.resources.medical_clinic
import zalnenex.app.generated.resources.Res
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState

@Composable
private fun patientInfoBalanceIcon(iconsSize: Dp) {
    Icon(
        imageVector = Icons.Default.Balance,
        contentDescription = null,
        modifier = Modifier.size(iconsSize),
    )
}

@Composable
private fun patientInfoPersonIcon(iconsSize: Dp) {
    Icon(
        imageVector = Icons.Default.Person,
        contentDescription = null,
        modifier = Modifier.size(iconsSize),
    )
}

@Composable
private fun recordInfosClinicIcon(iconsSize: Dp) {
    // The clinic icon comes from a drawable resource rather than the Material icon set, so it is
    // loaded with painterResource.
    Icon(
        painter = painterResource(Res.drawable.medical_clinic),
        contentDescription = null,
        modifier = Modifier.size(iconsSize),
    )
}

@Composable
private fun recordInfosTimerIcon(iconsSize: Dp) {
    // Only the timer icon carries a content description; the other icons pass null, so
    // accessibility services skip them as decorative.
    Icon(
        imageVector = Icons.Default.Timer,
        contentDescription = stringResource(Res.string.clock_icon_description),
        modifier = Modifier.size(iconsSize),
    )
}

// Compact mode stacks the patient and record infos; otherwise they share one row.
@Composable
private fun AnimatedContentScope.animatedPatientInfoContent(
    patientInfosState: State<EcgRecordInfosViewState.PatientInfosViewState>,
    iconsSize: Dp,
    recordInfosViewState: EcgRecordInfosViewState,
    isInCompactMode: Boolean,
) {
    // The flag is passed in by the caller, so switching it rebuilds the layout as a Column or a
    // Row; the children themselves are the same in both modes.
    if (isInCompactMode) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // fillMaxWidth replaces the weights used in row mode, since weight is only available
            // inside a Row or Column scope that divides space along its main axis.
            patientInfoView(patientInfosState, iconsSize, Modifier.fillMaxWidth())
            recordInfosView(recordInfosViewState, iconsSize, Modifier.fillMaxWidth())
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) on both children splits the row width equally between patient and record
            // infos, so SpaceEvenly leaves no free space to distribute; a longer text wraps inside
            // its half instead of pushing the other aside.
            patientInfoView(
                patientInfosState,
                iconsSize,
                Modifier.weight(1f),
            )
            recordInfosView(
                recordInfosViewState,
                iconsSize,
                Modifier.weight(1f),
            )
        }
    }
}

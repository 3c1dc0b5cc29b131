/*
 * Defines four top-level composable lambdas, each drawing one Material 3 icon for a kind of
 * record. Each icon loads its drawable and localized content description from the generated Res
 * resources and is sized by the shared iconSize value. Because they are top-level vals, each
 * lambda is created once and can be passed wherever a composable slot is expected.
 */
package vet.inpulse.app.registration.views.records.component

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.anesthetic_record
import zalnenex.app.generated.resources.browse_activity
import zalnenex.app.generated.resources.cardiology
import zalnenex.app.generated.resources.earthquake
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.nibp_record
import zalnenex.app.generated.resources.question_mark
import zalnenex.app.generated.resources.unknown_record_icon_description
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Anesthetic records use the browse_activity drawable, and the record's label string doubles as
 * the accessibility description.
 */
internal val AnestheticRecordIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(Res.drawable.browse_activity),
        contentDescription = stringResource(Res.string.anesthetic_record),
        modifier = Modifier.size(iconSize),
    )
}

internal val NibpRecordIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(Res.drawable.earthquake),
        contentDescription = stringResource(Res.string.nibp_record),
        modifier = Modifier.size(iconSize),
    )
}

internal val EcgRecordIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(Res.drawable.cardiology),
        contentDescription = stringResource(Res.string.ecg_record),
        modifier = Modifier.size(iconSize),
    )
}

/**
 * Unlike the three icons above, its description comes from a dedicated description string rather
 * than a record label.
 */
internal val UnknownRecordIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(Res.drawable.question_mark),
        contentDescription = stringResource(Res.string.unknown_record_icon_description),
        modifier = Modifier.size(iconSize),
    )
}

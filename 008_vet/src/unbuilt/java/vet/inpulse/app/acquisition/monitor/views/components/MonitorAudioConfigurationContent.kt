/*
 * Renders a centered column with a bold heading and a row of filter chips, one per BeepSource
 * entry, bound to a shared MutableState. Tapping a chip writes that entry into the state, and the
 * resulting recomposition marks only the matching chip as selected. The class is itself a
 * composable lambda over AnimatedVisibilityScope, so it can be passed wherever such content is
 * expected, though it never uses the scope argument.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.source_of_audio_beeps

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.views.shared.ElevatedFilterChipItemView
import vet.inpulse.core.acquisition.modules.BeepSource

/**
 * The caller owns this state; this class only reads it to mark the selected chip and writes it
 * when a chip is tapped.
 */
internal class MonitorAudioConfigurationContent(
    private val selectedBeepSource: MutableState<BeepSource>,
) : @Composable AnimatedVisibilityScope.() -> Unit {

    @Composable
    override fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(Res.string.source_of_audio_beeps),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Chips appear in enum declaration order, and each label is the raw constant name
                // rather than a localized string.
                BeepSource.entries.forEach { beepSource ->
                    ElevatedFilterChipItemView(
                        text = beepSource.name,
                        isSelected = beepSource == selectedBeepSource.value,
                        leadingContent = {
                            beepSource.beepSourceChipIcon(selectedBeepSource = selectedBeepSource)
                        },
                        onToggled = remember(beepSource.ordinal) {
                            {
                                // Tapping the already selected chip writes the same value again,
                                // so this toggle can never clear the selection.
                                selectedBeepSource.value = beepSource
                            }
                        }
                    )
                }
            }
        }
    }

}

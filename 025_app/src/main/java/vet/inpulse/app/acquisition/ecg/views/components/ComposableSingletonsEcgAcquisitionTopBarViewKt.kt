/*
 * Holds composable content as fixed lambda values, created once and shared by every caller. One
 * draws a text label, the other fills the acquisition top bar with sample data.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.KnownSpecies

object ComposableSingletonsEcgAcquisitionTopBarViewKt {
	/**
	 * Long text is cut off with an ellipsis in the body-large style instead of overflowing.
	 */
	internal val `lambda$-508401284`: @Composable () -> Unit = @Composable {
		val bodyLarge = MaterialTheme.typography.bodyLarge
		Text(text = "Picture in Picture", overflow = TextOverflow.Ellipsis, style = bodyLarge)
	}

	// Preview content: top bar filled with fixed sample values and no-op callbacks
	internal val `lambda$770066590`: @Composable () -> Unit = @Composable {
		// The arguments are positional, so their order must match the parameter list of
		// EcgAcquisitionTopBarView.
		EcgAcquisitionTopBarView(
			Modifier.fillMaxWidth(),
			true,
			RecordingState.IDLE,
			"00:00",
			"132",
			false,
			true,
			false,
			DeviceConnectionState.Disconnected,
			null,
			true,
			true,
			KnownSpecies.UNKNOWN,
			"",
			"Qualquer",
			null,
			{},
			{},
			{},
			{},
			{},
			{},
			{},
			{},
			{},
			{}
		)
	}
}

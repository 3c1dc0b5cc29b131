/*
 * Holds fixed composable content for an age picker dialog: three text labels, a back-arrow icon
 * and a "done" label. Each resolves a localized string when composed. The last lambda is a sample:
 * it builds a date picker state limited to 1950..2024 with nothing preselected, then renders
 * AgePickerDialog with 4, 2, that state, the range 0..99 and three no-op callbacks.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.age_text
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.birthdate_text
import zalnenex.app.generated.resources.done_text
import zalnenex.app.generated.resources.select_age_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalCalendarLocale

/**
 * The opt-in is required because DatePickerState is experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal object `ComposableSingletons$AgePickerDialogKt` {
	/**
	 * The string is read during composition, so the label follows the active locale.
	 */
	internal val `lambda$-1998758840`: @Composable () -> Unit = {
		Text(text = stringResource(resource = Res.string.select_age_text))
	}

	/**
	 * The localized content description gives accessibility services a spoken label for the icon.
	 */
	internal val `lambda$1396352936`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.AutoMirrored.Filled.ArrowBack,
			contentDescription = stringResource(resource = Res.string.back_icon_description),
		)
	}

	internal val `lambda$-598216182`: @Composable () -> Unit = {
		Text(text = stringResource(resource = Res.string.birthdate_text))
	}

	internal val `lambda$-636155775`: @Composable () -> Unit = {
		Text(text = stringResource(resource = Res.string.age_text))
	}

	/**
	 * The RowScope receiver lets this label be passed to any slot that expects row content.
	 */
	internal val `lambda$-1581616516`: @Composable RowScope.() -> Unit = {
		Text(
			text = stringResource(resource = Res.string.done_text),
			style = MaterialTheme.typography.bodyLarge,
		)
	}

	// Sample dialog with no-op callbacks
	internal val `lambda$503715344`: @Composable () -> Unit = {
		val state = DatePickerState(
			locale = LocalCalendarLocale.currentOrThrow,
			initialSelectedDateMillis = null,
			initialDisplayedMonthMillis = null,
			yearRange = 1950..2024,
			initialDisplayMode = DisplayMode.Picker,
		)
		AgePickerDialog(
			4,
			2,
			state,
			0..99,
			{},
			{},
			{ _, _ -> },
		)
	}
}

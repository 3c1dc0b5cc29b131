/*
 * Draws the two tabs that switch the age picker between picking a birth date and picking an age.
 * Both tabs read and write one MutableState held by the caller, so a click changes the mode and
 * recomposes the tab highlight along with the caller's content.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.choose_age
import zalnenex.app.generated.resources.choose_birth_date
import org.jetbrains.compose.resources.stringResource

/**
 * The caller owns this state. Writes made here are seen by every composable that reads it.
 */
class AgePickerDialogTabs(
    private val selectedTab: MutableState<AgePickerMode>,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // UI tests find the tab by this test tag. The tab shows as selected only while the mode is
        // BIRTHDATE.
        Tab(
            modifier = Modifier.testTag("chooseCalendarDateTabTestTag"),
            selected = selectedTab.value == AgePickerMode.BIRTHDATE,
            onClick = { selectedTab.value = AgePickerMode.BIRTHDATE },
            text = { Text(text = stringResource(Res.string.choose_birth_date)) },
        )

        // This tab mirrors the first one for AGE. Each tab checks a single mode, so at most one of
        // the two is selected at a time.
        Tab(
            modifier = Modifier.testTag("chooseAgeCircularListTabTestTag"),
            selected = selectedTab.value == AgePickerMode.AGE,
            onClick = { selectedTab.value = AgePickerMode.AGE },
            text = { Text(text = stringResource(Res.string.choose_age)) },
        )
    }
}

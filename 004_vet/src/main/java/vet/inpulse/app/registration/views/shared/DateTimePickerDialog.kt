package vet.inpulse.app.registration.views.shared

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
@OptIn(ExperimentalMaterial3Api::class)
internal fun DateTimePickerView(
    date: Long,
    onDateSaveRequest: (Long) -> Unit
) {
    // Without a key, remember keeps the first date, so a later date argument does not reset the
    // selection.
    var selectedDate by remember {
        mutableStateOf(date)
    }

    // The picker opens on selectedDate, which on first composition equals date.
    val datePickerState = rememberDatePickerState(initialSelectedDateMillis = selectedDate)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                actions = {
                    // The save action only shows once a date has been picked
                    AnimatedVisibility(visible = datePickerState.selectedDateMillis != null) {
                        // Saves selectedDate, the last non-null selection copied below, rather
                        // than reading the picker state here.
                        IconButton(onClick = { onDateSaveRequest(selectedDate) }) {
                            Icon(imageVector = Icons.Default.Check, contentDescription = null)
                        }
                    }
                }
            )
        }
    ) { paddingValues ->
        DatePicker(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            state = datePickerState,
            showModeToggle = true,
            colors = DatePickerDefaults.colors(),
        )
    }
    // Mirror the picker's selection into selectedDate on each recomposition; a null selection
    // leaves the previous value in place.
    datePickerState.selectedDateMillis?.let { date ->
        selectedDate = date
    }
}

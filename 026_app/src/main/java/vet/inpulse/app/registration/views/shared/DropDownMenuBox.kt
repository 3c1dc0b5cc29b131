/*
 * Shows a read-only Material 3 exposed dropdown that lists items and reports the picked one to the
 * caller. DropDownMenuBox makes its text function null-tolerant and hands everything to
 * NullableDropDownMenuBox, which draws the field and the menu. Only the open/closed flag is kept
 * here. The caller owns the selection and must pass the new value back as selected for the field
 * to change.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * DropDownMenuBox is a composable function that displays a dropdown menu.
 *
 * @param modifier - modifier for the dropdown menu
 * @param selected - selected item
 * @param itemsList - list of items
 * @param label - label for the dropdown menu
 * @param getItemText - function to get text for each item
 * @param onItemSelected - function to handle item selection
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T> DropDownMenuBox(
    modifier: Modifier = Modifier,
    selected: T,
    itemsList: List<T>,
    label: String,
    getItemText: (T) -> String,
    onItemSelected: (T) -> Unit,
) {
    // Null items are shown as empty text
    val nullSafeItemText = remember(getItemText) { { item: T? -> item?.let { getItemText(it) } ?: "" } }
    // Passes an empty placeholder, so a null selection shows blank text, the same as a null item.
    NullableDropDownMenuBox(modifier, selected, itemsList, label, "", nullSafeItemText, onItemSelected)
}

/**
 * Shows the placeholder when selected is null, otherwise the text of selected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T> NullableDropDownMenuBox(
    modifier: Modifier = Modifier,
    selected: T?,
    itemsList: List<T>,
    label: String,
    placeholder: String = "",
    getItemText: (T) -> String,
    onItemSelected: (T) -> Unit,
) {
    // Remembered without keys, so the menu starts closed and stays open or closed across
    // recompositions until this call leaves the composition.
    var expanded by remember { mutableStateOf(false) }

    Box(modifier = modifier) {
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = it },
            modifier = Modifier.fillMaxWidth()
        ) {
            // For example, selected = null with placeholder "Choose" shows "Choose", while
            // selected "Item 2" shows getItemText("Item 2").
            val text = selected?.let { getItemText(it) } ?: placeholder

            // Typing is ignored; the shown text changes only when the caller recomposes with a
            // different selected value.
            OutlinedTextField(
                value = text,
                onValueChange = {},
                modifier = Modifier
                    .fillMaxWidth()
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                    .testTag("dropdownTextFieldTestTag"),
                enabled = false,
                readOnly = true,
                label = {
                    Text(text = label, color = MaterialTheme.colorScheme.outline)
                },
                trailingIcon = {
                    IconButton(onClick = { expanded = true }) {
                    }
                },
                singleLine = true
            )


            // Tapping outside the menu closes it without calling onItemSelected.
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier.testTag("dropdownMenuTestTag"),

                ) {
                // Items appear in list order, and duplicates become separate entries. A click
                // calls onItemSelected with that item first and only then closes the menu.
                itemsList.forEach { item ->
                    DropdownMenuItem(
                        text = { Text(text = getItemText(item)) },
                        onClick = {
                            onItemSelected(item)
                            expanded = false
                        }
                    )
                }
            }

        }
    }
}


@Preview
@Composable
fun DropDownMenuBoxPreview() {
    // The no-op onItemSelected keeps "Item 1" shown whatever is picked in the preview.
    val itemsList = listOf("Item 1", "Item 2", "Item 3")
    MaterialTheme {
        DropDownMenuBox(modifier = Modifier.fillMaxWidth(),
            selected = itemsList.first(),
            itemsList = itemsList,
            label = "Select Item",
            getItemText = { it },
            onItemSelected = { })
    }
}

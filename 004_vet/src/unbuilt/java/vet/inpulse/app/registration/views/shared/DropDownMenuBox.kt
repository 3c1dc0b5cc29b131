/*
 * Renders a generic dropdown picker: a read-only outlined text field shows the caller's selected
 * value, and a menu under it lists every entry of itemsList. The only local state is the expanded
 * flag, which the box's expand callback sets and which dismissal or an item click clears. The
 * selection itself is kept by the caller: picking an item only calls onItemSelected, so the
 * field's text changes only when the caller recomposes with a new selected value. A preview
 * renders it with three fixed strings.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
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
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

/**
 * Modifiable [ExposedDropdownMenuBox]
 * @param modifier modifier
 * @param selected selected item
 * @param itemsList list of items
 * @param label label of the dropdown menu
 * @param getItemText function for getting the text from the item
 * @param onItemSelected function for when an item is selected
 */
@Composable
fun <T> DropDownMenuBox(
    modifier: Modifier = Modifier,
    selected: T,
    itemsList: List<T>,
    label: String,
    getItemText: (T) -> String,
    onItemSelected: (T) -> Unit
) {

    // expanded state of the dropdown menu
    var expanded by remember { mutableStateOf(false) }

    // scroll state
    val scrollState = rememberScrollState()
    scrollState.inpRememberScrollbarAdapter()

    Box {
        ExposedDropdownMenuBox(
            modifier = modifier,
            expanded = expanded,
            onExpandedChange = { expanded = it },
        ) {
            // Typing cannot change the field because onValueChange ignores input, and the
            // PrimaryNotEditable anchor makes a tap on the field toggle the menu.
            OutlinedTextField(
                value = getItemText(selected),
                onValueChange = {},
                readOnly = true,
                singleLine = true,
                label = { Text(label.orEmpty()) },
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .menuAnchor(type = ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                    .testTag("dropdownTextFieldTestTag")
            )

            // Dismissing, for example by tapping outside, closes the menu without calling
            // onItemSelected, so the selection is unchanged.
            ExposedDropdownMenu(
                modifier = Modifier.testTag("dropdownMenuTestTag"),
                expanded = expanded,
                onDismissRequest = { expanded = false },
            ) {
                // Each click reports the item and then closes the menu; if itemsList is empty, the
                // menu opens with no entries.
                itemsList.forEach { item ->
                    DropdownMenuItem(
                        text = { Text(getItemText(item)) },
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
    // The list is non-empty, so first() succeeds and the field starts on "Item 1".
    val list = listOf("Item 1", "Item 2", "Item 3")
    MaterialTheme {
        // onItemSelected does nothing here, so the field keeps showing "Item 1" after any pick.
        DropDownMenuBox(
            modifier = Modifier.fillMaxWidth(),
            selected = list.first(),
            itemsList = list,
            label = "Select Item",
            getItemText = { it },
            onItemSelected = {}
        )
    }
}

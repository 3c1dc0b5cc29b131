/*
 * Shows the caller's selected item in a read-only outlined field and opens a menu of every item in
 * itemsList; picking one reports it through onItemSelected and closes the menu. Only the open or
 * closed state lives here, so the shown text changes only when the caller passes a new selected
 * value.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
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
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

/**
 *
 * @param T - This is the type of items from the [itemsList] list
 * @param selected   The selected item from a list
 * @param itemsList  A list of items to choose from
 * @param label      The label for the [DropDownMenuBox]
 * @param getItemText  A function to get the presentable string from an item [T]
 */
@Composable
fun <T> DropDownMenuBox(
  modifier: Modifier = Modifier,
  selected: T,
  itemsList: List<T>,
  label: String,
  getItemText: (T) -> String,
  onItemSelected: (T) -> Unit
){
  // Opened by tapping the anchored field or the trailing icon, and closed by a dismiss request or
  // an item choice; the icon only ever sets it to true.
  var expanded by remember { mutableStateOf(false) }
  val scrollState: ScrollState = rememberScrollState()
  inpRememberScrollbarAdapter(scrollState)
  Box {
    ExposedDropdownMenuBox(
      expanded = expanded,
      onExpandedChange = { expanded = it },
      modifier = modifier
    ) {
      // The text is rebuilt from getItemText(selected) on each recomposition, and edits are
      // ignored, so the field cannot drift from the caller's state; the PrimaryNotEditable anchor
      // makes a tap on the field toggle the menu.
      OutlinedTextField(
        value = getItemText(selected),
        onValueChange = {},
        modifier = Modifier
          .fillMaxWidth()
          .menuAnchor(
            type = ExposedDropdownMenuAnchorType.PrimaryNotEditable
          )
          .testTag("dropdownTextFieldTestTag"),
        label = {
          Text(
            text = label,
            color = MaterialTheme.colorScheme.outline
          )
        },
        readOnly = true,
        trailingIcon = {
          IconButton(
            onClick = {
              expanded = true
            }
          ) {
            Icon(
              imageVector = Icons.Filled.ArrowDropDown,
              contentDescription = "expand"
            )
          }
        },
        singleLine = true,
      )
      // Uses the same expanded flag as the box, so the field, the icon and this menu always agree
      // on whether the list is showing.
      ExposedDropdownMenu(
        expanded = expanded,
        onDismissRequest = { expanded = false },
        modifier = Modifier
          .testTag("dropdownMenuTestTag")
      ) {
        // An empty list yields an empty menu; duplicate items become separate rows, each passing
        // back its own element before the menu closes.
        itemsList.forEach { item ->
          DropdownMenuItem(
            text = { Text(text = getItemText(item)) },
            onClick = {
              onItemSelected(item)
              expanded = false
            })
        }
      }
    }
  }
}

/**
 * Uses getItemText as the identity and a no-op callback, so the preview keeps showing "Item 1".
 */
@Preview
@Composable
fun DropDownMenuBoxPreview(){
  val list = listOf("Item 1", "Item 2", "Item 3")
  MaterialTheme {
    DropDownMenuBox(
      modifier = Modifier.fillMaxWidth(),
      selected = list.first(),
      itemsList = list,
      label = "Select Item",
      getItemText = { item -> item },
      onItemSelected = {}
    )
  }
}

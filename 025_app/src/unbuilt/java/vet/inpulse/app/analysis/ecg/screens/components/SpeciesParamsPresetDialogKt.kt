/*
 * A read-only species picker built from Material3's exposed dropdown: a text field shows the
 * chosen species' name and round icon, and tapping it opens a menu of six species, each with its
 * own icon. The only local state is the open/closed flag. The caller owns the selection: picks go
 * out through onSelect, and the field changes only when the caller passes the new value back as
 * selected. Adding a species means updating both drawable mappings and the items list.
 */
package vet.inpulse.app.analysis.ecg.screens.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.getSpeciesName
import vet.inpulse.core.models.model.KnownSpecies

/**
 * The opt-in covers the experimental exposed-dropdown APIs used below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BaseSpeciesDropdown(
    selected: KnownSpecies,
    onSelect: (KnownSpecies) -> Unit
) {
    // The flag survives recomposition through remember and starts closed each time the picker
    // enters composition.
    val expanded = remember { mutableStateOf(false) }

    // The callback flips the flag instead of using the value it is given, so each tap on the
    // anchor toggles the menu.
    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { expanded.value = !expanded.value }
    ) {
        // Базовый вид с иконкой + названием
        OutlinedTextField(
            value = stringResource(getSpeciesName(selected)),
            onValueChange = {},
            readOnly = true, // Запрещаем ручное редактирование
            label = { Text(stringResource(SharedRes.strings.edit_records_species)) },
            leadingIcon = {
                Row(
                    modifier = Modifier.padding(start = 8.dp), // Подгоняем отступ
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // This when is an expression with no else branch, so it must cover every
                    // KnownSpecies value; a new value will not compile until it gets a drawable
                    // here and in the menu-row mapping.
                    val painter = when (selected) {
                        KnownSpecies.DOG -> Res.drawable.dog
                        KnownSpecies.CAT -> Res.drawable.cat
                        KnownSpecies.TURTLE -> Res.drawable.turtle
                        KnownSpecies.HEDGEHOG -> Res.drawable.hedgehog
                        KnownSpecies.CHINCHILLA -> Res.drawable.chinchilla
                        KnownSpecies.PARROT -> Res.drawable.parrot
                    }
                    // The field icon is 24 dp with no content description, while menu icons are 27
                    // dp and labelled; both are clipped to a circle.
                    Image(
                        painter = painterResource(painter),
                        contentDescription = null,
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                    )
                    // The weight lets the name fill whatever width the leading-icon slot leaves
                    // after the icon.
                    Text(
                        text = stringResource(getSpeciesName(selected)),
                        modifier = Modifier.weight(1f)
                    )
                }
            },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
            },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
        )

        // Dismissing the menu only closes it, and the selection stays as it was.
        ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false }
        ) {

            // This list alone sets which species are offered and in what order; a species left out
            // of it can still be shown as selected but cannot be picked.
            val items = listOf(
                KnownSpecies.DOG,
                KnownSpecies.CAT,
                KnownSpecies.TURTLE,
                KnownSpecies.HEDGEHOG,
                KnownSpecies.CHINCHILLA,
                KnownSpecies.PARROT
            )
            // Choosing a row reports it and then closes the menu; choosing the species that is
            // already selected still calls onSelect.
            items.forEach { species ->
                DropdownMenuItem(
                    text = {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            val painter = when (species) {
                                KnownSpecies.DOG -> Res.drawable.dog
                                KnownSpecies.CAT -> Res.drawable.cat
                                KnownSpecies.TURTLE -> Res.drawable.turtle
                                KnownSpecies.HEDGEHOG -> Res.drawable.hedgehog
                                KnownSpecies.CHINCHILLA -> Res.drawable.chinchilla
                                KnownSpecies.PARROT -> Res.drawable.parrot
                            }
                            // Unlike the field icon, each row's icon carries the species name as
                            // its content description.
                            Image(
                                painter = painterResource(painter),
                                contentDescription = stringResource(getSpeciesName(species)),
                                modifier = Modifier
                                    .size(27.dp)
                                    .clip(CircleShape)
                            )
                            Text(stringResource(getSpeciesName(species)))
                        }
                    },
                    onClick = {
                        onSelect(species)
                        expanded.value = false
                    }
                )
            }
        }
    }
}

/*
 * Builds the dialogs for managing ECG analysis filter presets from two private AlertDialog
 * templates. One is a confirm dialog with a title, a confirm button and Cancel. The other is a
 * name dialog that adds a single-line text field and checks it on every recomposition. The public
 * functions only choose strings and pass the callbacks through; each one hands the caller's scrim
 * colour to DialogProperties and sends both dismissal requests and Cancel to onDismiss. No preset
 * is changed here: the caller acts in onConfirm, and the dialog stays on screen for as long as the
 * caller keeps composing it.
 */
package vet.inpulse.app.settings.views

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.compose.resources.stringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.confirm
import zalnenex.app.generated.resources.delete
import zalnenex.app.generated.resources.delete_filter_preset
import zalnenex.app.generated.resources.filter_preset_name_unavailable
import zalnenex.app.generated.resources.name_cannot_be_empty
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.new_filter_preset
import zalnenex.app.generated.resources.rename
import zalnenex.app.generated.resources.rename_filter_preset
import zalnenex.app.generated.resources.save
import zalnenex.app.generated.resources.save_changes_to_filter_preset
import zalnenex.app.generated.resources.set_as_favorite
import zalnenex.app.generated.resources.unmark_as_favorite

/**
 * Asks before the selected user preset is overwritten with the edited pipeline.
 */
@Composable
fun EcgAnalysisFiltersSaveDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    scrimColor: Color,
) {
    // There is no body text, so the title alone asks the question.
    FilterPresetConfirmDialog(
        title = stringResource(Res.string.save_changes_to_filter_preset),
        confirmText = stringResource(Res.string.save),
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        scrimColor = scrimColor,
    )
}

/**
 * Asks for the name of a new preset; the name is trimmed and must be non-empty and accepted by
 * isValidName.
 */
@Composable
fun EcgAnalysisFiltersSaveAsDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    scrimColor: Color,
    isValidName: (String) -> Boolean,
) {
    // With an empty initialName, the dialog opens with the empty-name error already shown and Save
    // disabled until something other than spaces is typed.
    FilterPresetNameDialog(
        title = stringResource(Res.string.new_filter_preset),
        confirmText = stringResource(Res.string.save),
        initialName = "",
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        scrimColor = scrimColor,
        isValidName = isValidName,
    )
}

/**
 * Confirms deleting a preset. Like the other confirm dialogs it passes no argument to onConfirm,
 * so the caller must already know which preset is meant.
 */
@Composable
fun EcgAnalysisFiltersDeleteDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    scrimColor: Color,
) {
    FilterPresetConfirmDialog(
        title = stringResource(Res.string.delete_filter_preset),
        confirmText = stringResource(Res.string.delete),
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        scrimColor = scrimColor,
    )
}

/**
 * Starts from the preset's current name; the same name checks as Save as apply.
 */
@Composable
fun EcgAnalysisFiltersRenameDialog(
    initialName: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    scrimColor: Color,
    isValidName: (String) -> Boolean,
) {
    // The starting name is checked like any other name, so whether an unchanged name counts as
    // available depends entirely on isValidName.
    FilterPresetNameDialog(
        title = stringResource(Res.string.rename_filter_preset),
        confirmText = stringResource(Res.string.rename),
        initialName = initialName,
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        scrimColor = scrimColor,
        isValidName = isValidName,
    )
}

/**
 * The title follows the state the preset has now: a favourite is offered for unmarking, any other
 * preset for marking.
 */
@Composable
fun EcgAnalysisFiltersSetFavoriteDialog(
    isFavorite: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    scrimColor: Color,
) {
    // The resource is chosen again on every recomposition, so if isFavorite changes while the
    // dialog is open, the title swaps with it.
    FilterPresetConfirmDialog(
        title = stringResource(if (isFavorite) Res.string.unmark_as_favorite else Res.string.set_as_favorite),
        confirmText = stringResource(Res.string.confirm),
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        scrimColor = scrimColor,
    )
}

/**
 * Shared by Save, Delete and Set favourite. onDismissRequest, from a back press or a tap outside,
 * and Cancel both call the same onDismiss.
 */
@Composable
private fun FilterPresetConfirmDialog(
    title: String,
    confirmText: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    scrimColor: Color,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(scrimColor = scrimColor),
        title = { Text(title) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(confirmText) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(Res.string.cancel)) }
        },
    )
}

/**
 * Shared by Save as and Rename; the typed text, its trimmed form and its error are all recomputed
 * on each recomposition.
 */
@Composable
private fun FilterPresetNameDialog(
    title: String,
    confirmText: String,
    initialName: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    scrimColor: Color,
    isValidName: (String) -> Boolean,
) {
    // remember has no key, so the typed text survives recompositions, and a later change to
    // initialName does not reset the field.
    var name by remember { mutableStateOf(initialName) }
    // The field keeps the raw text, but checks and onConfirm use the trimmed form; for example,
    // typing "  Night " is checked and confirmed as "Night".
    val trimmedName = name.trim()
    // Emptiness is tested first, so isValidName is never called with an empty string; only the
    // first failing check produces the single message shown.
    val errorText = when {
        trimmedName.isEmpty() -> stringResource(Res.string.name_cannot_be_empty)
        !isValidName(trimmedName) -> stringResource(Res.string.filter_preset_name_unavailable)
        else -> null
    }

    // supportingText is null when the name is valid, so no helper line appears. The confirm button
    // is enabled on the same condition, so onConfirm only receives a non-empty name that
    // isValidName accepted at the last composition.
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(scrimColor = scrimColor),
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(Res.string.name_text)) },
                singleLine = true,
                isError = errorText != null,
                supportingText = errorText?.let { { Text(it) } },
            )
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(trimmedName) },
                enabled = errorText == null,
            ) { Text(confirmText) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(Res.string.cancel)) }
        },
    )
}

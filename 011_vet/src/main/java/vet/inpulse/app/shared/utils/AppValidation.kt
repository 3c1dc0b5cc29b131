/*
 * Maps a validation flag to a localized ErrorMessage, resolving the string resource only on error
 * and returning null otherwise.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun errorMessage(hasError: Boolean, res: StringResource): ErrorMessage? =
    if (hasError) {
        ErrorMessage(stringResource(res))
    } else {
        null
    }

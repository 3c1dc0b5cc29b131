/*
 * Turns an error flag into a localized ErrorMessage, or null when there is no error.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The string resource is read only when hasError is true.
 */
@Composable
fun errorMessage(hasError: Boolean, res: StringResource): ErrorMessage? =
    if (hasError) ErrorMessage(stringResource(res)) else null

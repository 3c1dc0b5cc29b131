/*
 * Defines composable lambdas for the veterinarian profile view: an error-tinted sync-problem icon,
 * a spinner for a loading signature image, the select-signature button label and an error-tinted
 * delete icon. Each is a top-level val, so the same instance is passed to a slot on every
 * recomposition.
 */
package vet.inpulse.app.registration.views.veterinarian

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.select_signature

internal val profileSyncProblemIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.SyncProblem, contentDescription = null, tint = MaterialTheme.colorScheme.error) }

/**
 * The type matches the loading slot of a Coil SubcomposeAsyncImage; the Loading state argument is
 * ignored and an indeterminate spinner is shown.
 */
internal val signatureLoadingIndicator: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = { CircularProgressIndicator() }

/**
 * The RowScope receiver fits a button's content slot, and stringResource resolves the label from
 * the generated resources.
 */
internal val selectSignatureButtonContent: @Composable RowScope.() -> Unit = { Text(text = stringResource(Res.string.select_signature)) }

/**
 * Tinted with the error colour like profileSyncProblemIcon, and left without a content
 * description.
 */
internal val deleteIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error) }

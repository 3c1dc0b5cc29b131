package vet.inpulse.app.util

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.action_allow
import zalnenex.app.generated.resources.action_not_now
import zalnenex.app.generated.resources.notification_permission_rationale_body
import zalnenex.app.generated.resources.notification_permission_rationale_title

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.views.ConfirmDialog

/**
 * Reicht die [NotificationPermission]-Implementierung durch den Komponenten-Baum.
 *
 * Standard ist [NoopNotificationPermission] (alles erteilt, kein Dialog).
 */
val LocalNotificationPermission =
    staticCompositionLocalOf<NotificationPermission> { NoopNotificationPermission }

/**
 * Fordert die Benachrichtigungs-Berechtigung beim ersten Betreten an.
 *
 * Ablauf (`LaunchedEffect(Unit)`):
 * 1. Ist die Berechtigung bereits erteilt → fertig.
 * 2. Andernfalls, aber mit Begründung ([NotificationPermission.shouldShowRationale]) →
 *    Erklärungs-Dialog zeigen; Anfrage erst über den Bestätigen-Button.
 * 3. Andernfalls → Berechtigung sofort anfragen.
 *
 * Schließen des Dialogs ohne Bestätigen fragt nicht erneut an.
 */
@Composable
internal fun EnsureNotificationPermission() {
    // The effect is keyed on Unit, so it keeps the instance read here on first composition, even
    // if a different provider is supplied later.
    val notificationPermission = LocalNotificationPermission.current
    // Sichtbarkeit des Erklärungs-Dialogs (nur gesetzt, wenn shouldShowRationale() == true).
    var showRationale by remember { mutableStateOf(false) }
    // Coroutine-Scope für den suspendierenden Berechtigungsdialog
    // (NotificationPermission.requestPermission ist `suspend`).
    val scope = rememberCoroutineScope()

    // Runs once each time this composable enters the composition. Leaving and re-entering runs the
    // check again.
    LaunchedEffect(Unit) {
        // Order matters: isGranted is checked first, so the rationale is never shown when the
        // permission is already granted.
        when {
            // Bereits erteilt: nichts anfragen, keinen Dialog zeigen.
            notificationPermission.isGranted() -> Unit
            // Zuvor abgelehnt: Begründung zeigen statt direkt anzufragen.
            notificationPermission.shouldShowRationale() -> showRationale = true
            // Sonst direkt anfragen.
            else -> notificationPermission.requestPermission()
        }
    }

    // Dismissing by either path only hides the dialog. No request follows until the composable
    // re-enters the composition.
    if (showRationale) {
        // The request is launched in the composition scope, so it is cancelled if this composable
        // leaves the composition. Its Boolean result is ignored here.
        ConfirmDialog(
            title = stringResource(Res.string.notification_permission_rationale_title),
            onDismissRequest = { showRationale = false },
            confirmButton = {
                Button(
                    onClick = {
                        showRationale = false
                        // Anfrage nach der Begründung.
                        scope.launch { notificationPermission.requestPermission() }
                    },
                ) {
                    Text(stringResource(Res.string.action_allow))
                }
            },
            supportContent = {
                Text(stringResource(Res.string.notification_permission_rationale_body))
            },
            cancelButton = {
                TextButton(onClick = { showRationale = false }) {
                    Text(stringResource(Res.string.action_not_now))
                }
            },
        )
    }
}

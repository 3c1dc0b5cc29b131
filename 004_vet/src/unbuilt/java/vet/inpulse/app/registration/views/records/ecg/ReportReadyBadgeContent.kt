/*
 * Supplies the content of the BadgedBox shown in the expanded state: a single TextButton whose
 * click forwards to onOpenChatRequest. This matches the handler of the collapsed-state button, so
 * both states open the same chat action.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import kotlin.Unit

internal class ReportReadyBadgeContent(
    private val onOpenChatRequest: () -> Unit
) : Function3<BoxScope, Composer?, Int, Unit> {
    @Composable
    override fun invoke(p1: BoxScope, p2: Composer?, p3: Int) {
        TextButton(
            content = `ComposableSingletons$ReportReadyCardViewKt`.`lambda$_1987126949`,
            onClick = onOpenChatRequest
        )
    }
}

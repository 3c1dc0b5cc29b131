package test.ui.chat

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import vet.inpulse.app.chat.screen.ChatConversationScreen

/**
 * Holds one composable lambda that takes scaffold padding, so callers reuse the same instance
 * instead of building a new lambda each time.
 */
object ComposableSingletonsTestChatUi {

      // Shows a fixed test conversation; the scaffold padding is not applied.
      val lambda: @Composable (PaddingValues) -> Unit = { paddingValues ->
            ChatConversationScreen(
                  channelId = "messaging:05294c20-70fa-4dc1-9bf2-e3cea051b421",
                  recordId = null,
                  canExportPdf = false
            ).Content()
      }

}

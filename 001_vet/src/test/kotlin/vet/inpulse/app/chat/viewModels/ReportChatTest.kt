package vet.inpulse.app.chat.viewModels

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.testing.requestReportOnNewRecord
import vet.inpulse.app.testing.signInToClinic
import vet.inpulse.chat.client.StreamChatClient
import vet.inpulse.chat.client.models.StreamChatMessageStatus

/** J13: the clinic and the telemedicine center talk about a report request in its chat channel. */
class ReportChatTest {
    /**
     * Each test gets a fresh program, and the program is closed after the test.
     */
    private val program = AppTestEnvironment()

    @AfterTest
    fun stop() = program.close()

    @Test
    fun aMessageSentInTheRequestsChannelIsStoredAndListedWithTheChannel(): Unit = runBlocking {
        program.signInToClinic()
        val requestId = program.requestReportOnNewRecord()
        // The request's chat channel id is derived from the request id. For example, request "r1"
        // gives channel "messaging:r1".
        val channelId = "messaging:$requestId"

        val conversation = ChatConversationViewModel(channelId, null)
        conversation.sendTextMessage("O paciente estava sedado?")

        // The server's copy replaces the one being sent; it is the user's own, not yet read by the others.
        val sent = withTimeout(10.seconds) {
            conversation.messagesState.first { list -> list.any { it.status == StreamChatMessageStatus.Sent } }
        }.single()
        assertEquals("O paciente estava sedado?", sent.text)
        assertTrue(conversation.userIsMe(sent.fromId))
        // The channel of the request is the user's (clinic and center members), and shows its last message.
        val client = program.koin.get<StreamChatClient>()
        val channel = client.getChannelInfo(channelId).getOrThrow()
        assertEquals(listOf(sent.id), client.getMessages(channelId).getOrThrow().map { it.id })
        assertEquals(listOf(channelId), client.getChannels().getOrThrow().map { it.cid })
        assertEquals(requestId, channel.channel_meta_data?.id)
        // The only message is the user's own, so nothing counts as unread.
        assertEquals(0, channel.unreadMessages)
        assertTrue(channel.lastMessage.toString().contains("O paciente estava sedado?"), channel.toString())

        // Deleting one's own message removes it from the channel.
        conversation.deleteMessage(sent.id)
        // Wait for the view model to drop the message before asking the server.
        withTimeout(10.seconds) { conversation.messagesState.first { it.isEmpty() } }
        assertEquals(emptyList(), client.getMessages(channelId).getOrThrow())
    }
}

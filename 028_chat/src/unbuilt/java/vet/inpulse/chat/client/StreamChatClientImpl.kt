/*
 * Sets up a file-private logger named StreamChatClientImpl from the chat log module.
 */
package vet.inpulse.chat.client

import vet.inpulse.chat.api.chatLogModule

private val logger = chatLogModule.getLogger("StreamChatClientImpl")

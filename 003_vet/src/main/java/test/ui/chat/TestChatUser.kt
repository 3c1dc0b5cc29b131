/*
 * Test user that pairs an id with its token and is compared by value.
 */
package test.ui.chat

data class TestChatUser(val id: String, val token: String)

/*
 * Groups username, password, terminal id, and server address and port for messaging.
 */
package ru.bralelix.rtuclient.model

data class MessagingAccount(
    val username: String,
    val terminalId: Int,
    val password: String,
    val serverAddress: String,
    val serverPort: Int
)

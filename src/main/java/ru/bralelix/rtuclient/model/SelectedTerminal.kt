/*
 * Holds terminal credentials and capabilities as a value object whose text form never reveals the
 * password.
 */
package ru.bralelix.rtuclient.model

data class SelectedTerminal(val id: String,
                            val login: String,
                            val password: String,
                            val isVideoSupported: Boolean,
                            val description: String) {
    /**
     * Replaces the password with asterisks so logging this object cannot leak it.
     */
    override fun toString(): String =
        "SelectedTerminal(id=$id, login=$login, password=***, isVideoSupported=$isVideoSupported, description=$description)"
}

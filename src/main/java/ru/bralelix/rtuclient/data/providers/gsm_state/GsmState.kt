/*
 * The three cellular call states that GsmStateLiveData posts.
 */
package ru.bralelix.rtuclient.data.providers.gsm_state

enum class GsmState {
    IDLE,
    RINGING,
    OFFHOOK
}

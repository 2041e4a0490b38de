/*
 * Turns incoming IM push messages, hide requests and clear-all requests into one notification
 * built from the entries held in an ImNotificationContainer. Each public handler first changes the
 * container and then calls updateNotification. That method rebuilds everything from the current
 * container state and picks exactly one Delegate call: clear when the container is empty, a single
 * notification for one entry, or an expanded one otherwise. A newly added message updates with
 * sound. Hides and clears update silently.
 */
package ru.bralelix.rtuclient.core.notification

import android.content.Context
import java.util.LinkedList
import ru.bralelix.rtuclient.SoftphoneApplication
import ru.bralelix.rtuclient.core.R
import ru.bralelix.rtuclient.core.gcm.message.ImHideMessage
import ru.bralelix.rtuclient.core.gcm.message.ImMessage
import ru.bralelix.rtuclient.model.AndroidContactOperations

/**
 * Хендлер пришедших push-уведовлений по IM
 */
class ImNotificationHandler(context: Context, private val delegate: Delegate) {

    /**
     * This is the only state the handler keeps. Every handler mutates it before updateNotification
     * reads it back.
     */
    private val imNotificationContainer: ImNotificationContainer

    /**
     * The application context is kept rather than the given one. It serves both the contact lookup
     * and the string resources.
     */
    private val appContext: Context = context.applicationContext

    init {
        imNotificationContainer = ImNotificationContainer()
    }

    fun handleImMessage(msg: ImMessage) {
        // The sender's display name is looked up in the device contacts by number, and it is
        // stored with the message under the push event id.
        val from = msg.from()
        //Имя
        val name = AndroidContactOperations.findDisplayNameForContactByNumber(appContext, from)
        //Добавим новое сообщение в контейнер
        imNotificationContainer.add(msg.eventId(), from, name, msg.message())
        //Обновим данные в нотификации
        updateNotification(false)
    }

    /**
     * Removes the entry for that event id and redraws silently. If it was the last entry, the
     * notification is cleared.
     */
    fun handleImHideMessage(msg: ImHideMessage) {
        //Спрячем сообщение в контейнере
        imNotificationContainer.hide(msg.eventId())
        //Обновим данные в нотификации
        updateNotification(true)
    }

    fun handleClearAll() {
        //Очистим контейнер
        imNotificationContainer.clear()
        //Обновим данные в нотификации
        updateNotification(true)
    }

    /**
     * isSilent is passed straight through to whichever Delegate method is chosen.
     */
    private fun updateNotification(isSilent: Boolean) {
        if (imNotificationContainer.isEmpty) {
            //В контейнере нет ни одного сообщения - скроем нотификацию
            delegate.clearNotification()
        } else {
            if (imNotificationContainer.size() == 1) {
                // With one entry, only that entry's first message line is shown.
                val message = imNotificationContainer.first()
                delegate.showSingleNotification(
                    message.phone(),
                    message.title(),
                    message.messages()[0],
                    isSilent
                )
            } else {
                // The title counts container entries, not individual message lines.
                val title = appContext.getString(R.string.total_messages, imNotificationContainer.size())
                val users = imNotificationContainer.names()
                val userList = users.joinToString(separator = USERS_DELIMITER)
                val messageList = LinkedList<String>()
                // This is a local function, so the non-local return leaves only putToList. It
                // stops filling once MAX_LINES lines are collected across all entries. For
                // example, three entries with two lines each yield five lines, not six.
                fun putToList() {
                    //Заполним список сообщений из контейнера
                    imNotificationContainer.keys().forEach { key ->
                        imNotificationContainer[key].messages().forEach { line ->
                            messageList.add(imNotificationContainer[key].title() + MESSAGE_DELIMITER + line)
                            if (messageList.size == MAX_LINES) {
                                return
                            }
                        }
                    }
                }
                putToList()
                // The summary depends on the entry count beyond MAX_LINES. Seven entries give
                // and_more with 2, and five or fewer give an empty string.
                val summary = run {
                    if (imNotificationContainer.size() > MAX_LINES) {
                        appContext.getString(R.string.and_more, imNotificationContainer.size() - MAX_LINES)
                    } else {
                        ""
                    }
                }
                delegate.showExpandedNotification(title, userList, messageList, summary, isSilent)
            }
        }
    }

    /**
     * Implemented by the caller that actually posts Android notifications. updateNotification
     * invokes exactly one of these methods per update.
     */
    interface Delegate {
        fun showSingleNotification(phone: String, title: String, message: String, silent: Boolean)
        fun showExpandedNotification(title: String, message: String, lines: List<String>, summary: String, silent: Boolean)
        fun clearNotification()
    }


    /**
     * sql. Положим ИМ сообщение в БД
     */
    private fun putMessageToDB(context: Context, msg: ImMessage) {
        // An event id of 0 is skipped. The write happens only when the context is a
        // SoftphoneApplication whose messagingClient is non-null, because the cast throws
        // otherwise.
        if (msg.eventId() != 0L) {
            (context as SoftphoneApplication).messagingClient?.apply {
                putPushMessage(msg.eventId(),
                    msg.imLogin(),
                    System.currentTimeMillis(),
                    msg.message())
            }
        }
    }

    companion object {
        /**
         * Caps the lines in the expanded notification and sets the entry count above which a
         * summary appears.
         */
        private const val MAX_LINES = 5
        private const val USERS_DELIMITER = ", "
        private const val MESSAGE_DELIMITER = " : "
    }
}

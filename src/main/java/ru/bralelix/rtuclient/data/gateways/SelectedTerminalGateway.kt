/*
 * Keeps the one currently selected terminal in a private SharedPreferences file.
 * setSelectedTerminal writes all five fields in one synchronous commit; if that fails, it logs the
 * failure and shows a toast. getSelectedTerminal rebuilds a SelectedTerminal from the same keys
 * and gives null when no id is stored. removeSelectedTerminal wipes the whole file, after which
 * reads give null.
 */
package ru.bralelix.rtuclient.data.gateways

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.widget.Toast

import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.extensions.TAG
import ru.bralelix.rtuclient.model.SelectedTerminal

/**
 * Инкапсулирует сохранение/получение выбранного в данный момент терминала в SharedPreferences
 */
class SelectedTerminalGateway(private val context : Context) {
    /**
     * Renaming the file name or any key makes existing saved selections unreadable, because reads
     * look only under these names.
     */
    companion object {
        private const val CURRENT_TERMINAL_PREF_STORAGE = "CURRENT_TERMINAL_PREF_STORAGE"
        private const val CURRENT_TERMINAL_ID = "CURRENT_TERMINAL_ID"
        private const val CURRENT_TERMINAL_LOGIN = "CURRENT_TERMINAL_LOGIN"
        private const val CURRENT_TERMINAL_PASSWORD = "CURRENT_TERMINAL_PASSWORD"
        /**
         * This key stores SelectedTerminal.isVideoSupported on write and is passed back as the
         * fourth constructor argument on read.
         */
        private const val CURRENT_TERMINAL_IS_VIDEO_ENABLED = "CURRENT_TERMINAL_IS_VIDEO_ENABLED"
        private const val CURRENT_TERMINAL_DESCRIPTION = "CURRENT_TERMINAL_DESCRIPTION"
    }

    /**
     * Reads run on the caller's thread. The result is null when no id is saved, for example before
     * the first save or after removeSelectedTerminal.
     */
    fun getSelectedTerminal() : SelectedTerminal? {
        return context.getSharedPreferences(CURRENT_TERMINAL_PREF_STORAGE, MODE_PRIVATE).let {
            // Every key carries the suffix "0" (e.g. "CURRENT_TERMINAL_ID0"), and reads and writes
            // must use the same suffix. No stored id means no selected terminal; the other missing
            // string keys read as "" and a missing flag as false.
            val id = it.getString(CURRENT_TERMINAL_ID + 0, null) ?: return null
            val login = it.getString(CURRENT_TERMINAL_LOGIN + 0, "") ?: return null
            val password = it.getString(CURRENT_TERMINAL_PASSWORD + 0, "") ?: return null
            val isVideoEnabled = it.getBoolean(CURRENT_TERMINAL_IS_VIDEO_ENABLED + 0, false)
            val description = it.getString(CURRENT_TERMINAL_DESCRIPTION + 0, "") ?: return null
            // The arguments are passed by position (id, login, password, video flag, description),
            // so their order must match SelectedTerminal's constructor.
            return SelectedTerminal(id, login, password, isVideoEnabled, description)
        }
    }

    fun setSelectedTerminal(selectedTerminal: SelectedTerminal) {
        RtuLog.d(TAG, "save selected terminal: $selectedTerminal")
        // commit() writes synchronously and returns whether the write succeeded, and the let below
        // relies on that result.
        context.getSharedPreferences(CURRENT_TERMINAL_PREF_STORAGE, MODE_PRIVATE)
                .edit()
                .putString(CURRENT_TERMINAL_ID + 0, selectedTerminal.id)
                .putString(CURRENT_TERMINAL_LOGIN + 0, selectedTerminal.login)
                .putString(CURRENT_TERMINAL_PASSWORD + 0, selectedTerminal.password)
                .putBoolean(CURRENT_TERMINAL_IS_VIDEO_ENABLED + 0, selectedTerminal.isVideoSupported)
                .putString(CURRENT_TERMINAL_DESCRIPTION + 0, selectedTerminal.description)
                .commit()
                .let { isSuccessful ->
                    if (!isSuccessful) {
                        RtuLog.e(TAG, "Cant save selected terminal!");
                        Toast.makeText(context, "Cant save auth data!", Toast.LENGTH_LONG).show()
                    }
                }
    }

    /**
     * clear() removes every key in this preferences file. apply() saves to disk asynchronously,
     * but the in-memory values are cleared at once, so a read right after sees no terminal.
     */
    fun removeSelectedTerminal() {
        context.getSharedPreferences(CURRENT_TERMINAL_PREF_STORAGE, MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
    }
}

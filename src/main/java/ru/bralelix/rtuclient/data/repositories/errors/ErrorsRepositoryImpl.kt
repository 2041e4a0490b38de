/*
 * Keeps the last error text in private shared preferences under one key. Reading the text also
 * clears it, so a stored message is returned by at most one load, and later loads give the empty
 * default.
 */
package ru.bralelix.rtuclient.data.repositories.errors

import android.content.Context

class ErrorsRepositoryImpl(
        private val context: Context
): ErrorsRepository {

    override fun saveLastError(error: String) {
        context.getSharedPreferences(ERRORS_PREF_STORAGE, Context.MODE_PRIVATE)
                .edit()
                .putString(ERROR_MESSAGE, error)
                .apply()
    }

    override fun loadLastError(): String {
        val errorMessage = context.getSharedPreferences(ERRORS_PREF_STORAGE, Context.MODE_PRIVATE)
                .getString(ERROR_MESSAGE, "")!!
        // Only a non-empty value is cleared, which avoids a needless write when nothing is stored.
        // The empty default means no error was saved.
        if (errorMessage.isNotEmpty()) saveLastError("")
        return errorMessage
    }


    companion object {
        private const val ERRORS_PREF_STORAGE = "ERRORS_PREF_STORAGE"

        private const val ERROR_MESSAGE = "errorMessage"
    }
}

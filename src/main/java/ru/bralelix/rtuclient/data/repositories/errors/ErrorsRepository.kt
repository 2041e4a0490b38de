/*
 * Contract for storing one last error message and reading it back.
 */
package ru.bralelix.rtuclient.data.repositories.errors

interface ErrorsRepository {
    fun saveLastError(error: String)
    fun loadLastError(): String
}

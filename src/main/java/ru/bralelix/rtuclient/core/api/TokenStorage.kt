package ru.bralelix.rtuclient.core.api

/**
 * Интерфейс хранилища токенов
 */
interface TokenStorage {

    /**
     * Возвращает токены
     * @return модель
     */

    fun getToken(): AuthToken?

    /**
     * Сохранить токены
     * @param token модель
     */

    fun saveToken(token: AuthToken)

    /**
     * Удалить токены
     */
    fun removeToken()
}

package ru.bralelix.rtuclient.core.api

import ru.bralelix.rtuclient.core.api.exceptions.RtuApiException

/**
 * Запрос к RTU Api на получение данных
 *
 * @param <RtuEntityT> тип данных
 */
abstract class RtuApiCall<RtuEntityT> {
    /**
     * execute returns the result or throws RtuApiException. enqueue reports the same outcome to
     * the listener instead.
     */
    @Throws(RtuApiException::class)
     abstract fun execute(): RtuEntityT
    abstract fun enqueue(listener: OnResultListener<RtuEntityT>)
    interface OnResultListener<RtuEntityT> {
        fun onSuccess(result: RtuEntityT)
        fun onError(t: Throwable)
    }

}

package ru.bralelix.rtuclient.data.gateways

import ru.bralelix.rtuclient.core.api.RtuApiCall
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiNetworkException

/**
 * A call that always fails with RtuApiNetworkException. execute throws it, and enqueue hands it to
 * onError on the caller's thread.
 */
internal class CallForwardingGatewayErrorCall<T> : RtuApiCall<T>() {

    override fun execute(): T = throw RtuApiNetworkException(reason = "Api not created")

    override fun enqueue(listener: OnResultListener<T>) = listener.onError(RtuApiNetworkException(reason = "Api not created"))

}

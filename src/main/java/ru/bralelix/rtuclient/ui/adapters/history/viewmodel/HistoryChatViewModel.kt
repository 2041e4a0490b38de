/*
 * History row for a chat entry built from a CustomCallLog; its view type comes from the factory's
 * type overload for this class.
 */
package ru.bralelix.rtuclient.ui.adapters.history.viewmodel

import ru.bralelix.rtuclient.core.misc.CustomCallLog
import ru.bralelix.rtuclient.ui.adapters.history.HistoryAdapterTypesFactory
import ru.bralelix.rtuclient.ui.adapters.history.HistoryItemListener

class HistoryChatViewModel(data: CustomCallLog, listener: HistoryItemListener)
    : HistoryViewModel(data, listener) {

    override fun type(typesFactory: HistoryAdapterTypesFactory) = typesFactory.type(this)
}

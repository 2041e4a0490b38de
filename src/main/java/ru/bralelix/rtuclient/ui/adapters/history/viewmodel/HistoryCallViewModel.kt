/*
 * History row for a call log entry; its view type comes from passing itself to the factory's type
 * overload for this class.
 */
package ru.bralelix.rtuclient.ui.adapters.history.viewmodel

import ru.bralelix.rtuclient.core.misc.CustomCallLog
import ru.bralelix.rtuclient.ui.adapters.history.HistoryAdapterTypesFactory
import ru.bralelix.rtuclient.ui.adapters.history.HistoryItemListener

class HistoryCallViewModel(data: CustomCallLog, listener: HistoryItemListener)
    : HistoryViewModel(data, listener) {

    override fun type(typesFactory: HistoryAdapterTypesFactory) = typesFactory.type(this)
}

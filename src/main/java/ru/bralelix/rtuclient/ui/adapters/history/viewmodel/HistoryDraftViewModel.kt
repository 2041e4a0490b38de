/*
 * History row that also carries draft text; like its siblings, it gets its view type by handing
 * itself to the factory's matching type overload.
 */
package ru.bralelix.rtuclient.ui.adapters.history.viewmodel

import ru.bralelix.rtuclient.core.misc.CustomCallLog
import ru.bralelix.rtuclient.ui.adapters.history.HistoryAdapterTypesFactory
import ru.bralelix.rtuclient.ui.adapters.history.HistoryItemListener

class HistoryDraftViewModel(data: CustomCallLog, listener: HistoryItemListener, val draft: String) 
    : HistoryViewModel(data, listener) {

    override fun type(typesFactory: HistoryAdapterTypesFactory) = typesFactory.type(this)
}

package ru.bralelix.rtuclient.ui.adapters.history.viewmodel

import ru.bralelix.rtuclient.core.misc.CustomCallLog
import ru.bralelix.rtuclient.ui.adapters.history.HistoryAdapterTypesFactory
import ru.bralelix.rtuclient.ui.adapters.history.HistoryItemListener

/**
 * One row of the history list: the log entry it shows, the listener its holder reports to, and
 * the selection state kept across rebinds. type() returns the row's layout id, which the adapter
 * uses as the view type.
 */
abstract class HistoryViewModel(val data: CustomCallLog, val listener: HistoryItemListener?) {

    var isChecked: Boolean = false

    abstract fun type(typesFactory: HistoryAdapterTypesFactory): Int
}

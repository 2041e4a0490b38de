/*
 * Returns the selected terminal straight from the gateway, or null when the gateway has none
 * selected.
 */
package ru.bralelix.rtuclient.business.terminals

import ru.bralelix.rtuclient.data.gateways.SelectedTerminalGateway
import ru.bralelix.rtuclient.model.SelectedTerminal

class GetSelectedTerminalUseCase(private val selectedTerminalGateway: SelectedTerminalGateway) {

    fun getSelectedTerminal(): SelectedTerminal? = selectedTerminalGateway.getSelectedTerminal()

}

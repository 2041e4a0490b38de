/*
 * Terminal info by string key, plus a stored available-terminal count not derived from the map.
 */
package ru.bralelix.rtuclient.model

data class RtuTerminals(val terminals: Map<String, RtuTerminalInfo>, val availableTerminalsCount: Int)

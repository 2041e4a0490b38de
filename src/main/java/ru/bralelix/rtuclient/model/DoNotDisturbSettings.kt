/*
 * Carries do-not-disturb availability, its on/off state and a guid string.
 */
package ru.bralelix.rtuclient.model

data class DoNotDisturbSettings(val isAvailable: Boolean, val isEnabled: Boolean, val guid: String)

/*
 * Two-value mode, AUTO or MANUAL, for how codec selection is made.
 */
package ru.bralelix.rtuclient.model

enum class CodecSelectionMode {
    AUTO,
    MANUAL
}

package ru.bralelix.rtuclient.core.service

import android.content.Intent
import android.os.Messenger

/**
 * What the service lets other parts of the app do on its behalf.
 */
interface DelegationManager {
    /** The service's event channel to its subscribers. */
    fun events(): EventDelegate
}

/**
 * Sends events to the service's subscribers.
 */
interface EventDelegate {
    /**
     * Delivers [event] to every subscriber whose filter matches it, except [exclude] (the sender,
     * which has delivered it itself), with [requestId] as the message's arg1 (-1: not a reply).
     */
    fun raiseNewEvent(event: Intent, exclude: Messenger?, requestId: Int)
}

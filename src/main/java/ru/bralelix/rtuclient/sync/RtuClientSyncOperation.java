/*
 * Base type for one synchronization step, run by calling perform.
 */
package ru.bralelix.rtuclient.sync;

import ru.bralelix.rtuclient.core.api.exceptions.RtuApiException;

public abstract class RtuClientSyncOperation {

    public abstract void perform() throws RtuApiException;

}

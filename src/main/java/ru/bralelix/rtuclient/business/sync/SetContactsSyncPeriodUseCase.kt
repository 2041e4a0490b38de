/*
 * Stores the chosen contacts sync period in settings and then, for any period except NEVER, asks
 * the sync manager for a contacts sync right away, once the setting is saved.
 */
package ru.bralelix.rtuclient.business.sync

import ru.bralelix.rtuclient.core.SyncManager
import ru.bralelix.rtuclient.data.repositories.settings.SettingsRepository
import ru.bralelix.rtuclient.sync.ContactsSyncPeriod

class SetContactsSyncPeriodUseCase(
    private val settingsRepository: SettingsRepository,
    private val syncManager: SyncManager,
) {

    fun setContactsSyncPeriod(period: ContactsSyncPeriod) {
        settingsRepository.contactsSyncPeriod = period
        if (period != ContactsSyncPeriod.NEVER) {
            syncManager.requestContactsSync()
        }
    }
}

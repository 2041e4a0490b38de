/*
 * Builds the app's object graph by hand. The init block creates one instance of each long-lived
 * provider, repository, gateway and manager, and exposes them as read-only properties so every
 * caller shares the same instances. Each constructor there receives only objects already assigned
 * above it. The getters after init build a new use case, or SyncManager, on every access and wire
 * it to those shared instances, so use-case objects are throwaway while the state behind them is
 * common. Nothing in init is lazy: constructing Di runs every constructor in it at once.
 */
package ru.bralelix.rtuclient.di

import android.content.Context
import ru.bralelix.rtuclient.business.UpdateRegistrationUseCase
import ru.bralelix.rtuclient.business.account.ChangePasswordUseCase
import ru.bralelix.rtuclient.business.account.CreateLocalAccountUseCase
import ru.bralelix.rtuclient.business.account.EditLocalAccountUseCase
import ru.bralelix.rtuclient.business.account.GetLocalAccountUseCase
import ru.bralelix.rtuclient.business.account.LogoutUseCase
import ru.bralelix.rtuclient.business.account.SignInUseCase
import ru.bralelix.rtuclient.business.dnd.EditDndStatusUseCase
import ru.bralelix.rtuclient.business.dnd.UpdateDndStatusUseCase
import ru.bralelix.rtuclient.business.sync.SetContactsSyncPeriodUseCase
import ru.bralelix.rtuclient.business.terminals.GetSelectedTerminalUseCase
import ru.bralelix.rtuclient.business.terminals.GetTerminalsUseCase
import ru.bralelix.rtuclient.business.terminals.RenameTerminalUseCase
import ru.bralelix.rtuclient.business.terminals.UseTerminalUseCase
import ru.bralelix.rtuclient.core.CallForwardingManager
import ru.bralelix.rtuclient.core.CallManager
import ru.bralelix.rtuclient.core.RegistrationManager
import ru.bralelix.rtuclient.core.SoftphoneManager
import ru.bralelix.rtuclient.core.SyncManager
import ru.bralelix.rtuclient.core.api.ApiManager
import ru.bralelix.rtuclient.core.api.TokenStorage
import ru.bralelix.rtuclient.core.api.TokenStorageImpl
import ru.bralelix.rtuclient.core.audio.AudioController
import ru.bralelix.rtuclient.core.client.EventManager
import ru.bralelix.rtuclient.core.notification.AppNotificationManager
import ru.bralelix.rtuclient.core.service.SoftphoneService
import ru.bralelix.rtuclient.data.gateways.AuthGateway
import ru.bralelix.rtuclient.data.gateways.CallForwardingGateway
import ru.bralelix.rtuclient.data.gateways.ImLoginGateway
import ru.bralelix.rtuclient.data.gateways.MissedCallsGateway
import ru.bralelix.rtuclient.data.gateways.RemoteContactsGateway
import ru.bralelix.rtuclient.data.gateways.RtuAccountGateway
import ru.bralelix.rtuclient.data.gateways.SelectedTerminalGateway
import ru.bralelix.rtuclient.data.gateways.TerminalsGateway
import ru.bralelix.rtuclient.data.gateways.local_account.AndroidAccountManager
import ru.bralelix.rtuclient.data.gateways.local_account.LocalAccountGateway
import ru.bralelix.rtuclient.data.providers.app_config.AndroidAppConfigProvider
import ru.bralelix.rtuclient.data.providers.app_config.AppConfigProvider
import ru.bralelix.rtuclient.data.providers.device_id.UniqueDeviceIdProvider
import ru.bralelix.rtuclient.data.providers.device_id.UniqueDeviceIdProviderImpl
import ru.bralelix.rtuclient.data.providers.gsm_state.AndroidGsmStateProvider
import ru.bralelix.rtuclient.data.providers.gsm_state.GsmStateProvider
import ru.bralelix.rtuclient.data.providers.network_state.AndroidNetworkStateProvider
import ru.bralelix.rtuclient.data.providers.network_state.NetworkStateProvider
import ru.bralelix.rtuclient.data.providers.resources.AndroidResourceProvider
import ru.bralelix.rtuclient.data.providers.resources.ResourcesProvider
import ru.bralelix.rtuclient.data.providers.version.AppVersionProvider
import ru.bralelix.rtuclient.data.providers.version.AppVersionProviderImpl
import ru.bralelix.rtuclient.data.repositories.errors.ErrorsRepository
import ru.bralelix.rtuclient.data.repositories.errors.ErrorsRepositoryImpl
import ru.bralelix.rtuclient.data.repositories.history.HistoryRepository
import ru.bralelix.rtuclient.data.repositories.history.HistoryRepositoryImpl
import ru.bralelix.rtuclient.data.repositories.messaging_account.MessagingAccountRepositoryImpl
import ru.bralelix.rtuclient.data.repositories.settings.SettingsRepository
import ru.bralelix.rtuclient.data.repositories.settings.SettingsRepositoryImpl
import ru.bralelix.rtuclient.data.repositories.sip_account.SipAccountRepository
import ru.bralelix.rtuclient.data.repositories.sip_account.SipAccountRepositoryImpl

/**
 * Keeps the context passed in for the object's whole lifetime, because the getters below still
 * need it after init, for example to build SyncManager and LogoutUseCase.
 */
class Di(private val context: Context) {

    /**
     * These vals have no initializers and are each assigned exactly once in init; Kotlin requires
     * all of them to be assigned there before construction completes.
     */
    val tokenStorage: TokenStorage
    val appConfigProvider: AppConfigProvider
    val appVersionProvider: AppVersionProvider
    val uniqueDeviceIdProvider: UniqueDeviceIdProvider

    val networkStateProvider: NetworkStateProvider

    val resourcesProvider: ResourcesProvider
    val gsmStateProvider: GsmStateProvider
    val errorsRepository: ErrorsRepository
    val settingsRepository: SettingsRepository
    /**
     * Typed as the interface while init picks the implementation. The same instance reaches
     * RegistrationManager, CallManager, LogoutUseCase and ChangePasswordUseCase, so a save or
     * removal made through any of them shows up in the LiveData the others observe.
     */
    val sipAccountRepository: SipAccountRepository
    val audioController: AudioController

    val softphoneService: SoftphoneService
    val eventManager: EventManager

    val authGateway: AuthGateway
    val apiManager: ApiManager
    /**
     * Unlike its neighbours, this property exposes the implementation class rather than an
     * interface, so everything wired from it here depends on MessagingAccountRepositoryImpl
     * itself.
     */
    val messagingAccountRepository: MessagingAccountRepositoryImpl
    val selectedTerminalGateway: SelectedTerminalGateway
    val localAccountGateway: LocalAccountGateway
    val rtuAccountGateway: RtuAccountGateway
    val imLoginGateway: ImLoginGateway
    val remoteContactsGateway: RemoteContactsGateway
    val callForwardingGateway: CallForwardingGateway
    val historyRepository: HistoryRepository
    val terminalsGateway: TerminalsGateway
    val registrationManager: RegistrationManager
    val updateRegistrationUseCase: UpdateRegistrationUseCase
    val callManager: CallManager
    val callForwardingManager: CallForwardingManager
    val appNotificationManager: AppNotificationManager
    val missedCallsGateway: MissedCallsGateway
    val softphoneManager: SoftphoneManager

    /**
     * Statement order is dependency order. For example, tokenStorage and authGateway are assigned
     * before apiManager, apiManager precedes every gateway that takes it, and registrationManager
     * precedes updateRegistrationUseCase. Moving a line above something it uses breaks this
     * wiring.
     */
    init {
        tokenStorage = TokenStorageImpl(context)
        appConfigProvider = AndroidAppConfigProvider(context)
        appVersionProvider = AppVersionProviderImpl(context)
        uniqueDeviceIdProvider = UniqueDeviceIdProviderImpl(context)
        networkStateProvider = AndroidNetworkStateProvider(context)
        resourcesProvider = AndroidResourceProvider(context)
        gsmStateProvider = AndroidGsmStateProvider(context)
        errorsRepository = ErrorsRepositoryImpl(context)
        settingsRepository = SettingsRepositoryImpl(context)
        // Constructing SipAccountRepositoryImpl immediately loads any stored SIP account, so that
        // read happens as soon as Di is created.
        sipAccountRepository = SipAccountRepositoryImpl(context)
        audioController = AudioController(context, settingsRepository)

        // One SoftphoneService instance is shared. EventManager gets it here,
        // UpdateRegistrationUseCase gets it as its delegationManager, and SignInUseCase and
        // UseTerminalUseCase receive it in the getters below.
        softphoneService = SoftphoneService()
        eventManager = EventManager(context, softphoneService)

        authGateway = AuthGateway()
        // ApiManager is built from the token storage and auth gateway above and then handed to
        // every remote gateway that follows, so all of them go through this one instance.
        apiManager = ApiManager(tokenStorage, authGateway)
        messagingAccountRepository = MessagingAccountRepositoryImpl(context)
        selectedTerminalGateway = SelectedTerminalGateway(context)
        // The AndroidAccountManager is created inline and is reachable only through
        // localAccountGateway; no property exposes it.
        localAccountGateway = LocalAccountGateway(context, AndroidAccountManager())
        rtuAccountGateway = RtuAccountGateway(apiManager, eventManager)
        imLoginGateway = ImLoginGateway(apiManager)
        remoteContactsGateway = RemoteContactsGateway(apiManager)
        callForwardingGateway = CallForwardingGateway(apiManager)
        historyRepository = HistoryRepositoryImpl(context, imLoginGateway)
        terminalsGateway = TerminalsGateway(apiManager, uniqueDeviceIdProvider)

        // Named arguments make this call independent of RegistrationManager's parameter order. The
        // account repositories passed in are the same objects that LogoutUseCase and
        // ChangePasswordUseCase later receive.
        registrationManager = RegistrationManager(
            terminalsGateway = terminalsGateway,
            uniqueDeviceIdProvider = uniqueDeviceIdProvider,
            selectedTerminalGateway = selectedTerminalGateway,
            localAccountGateway = localAccountGateway,
            rtuAccountGateway = rtuAccountGateway,
            sipAccountRepository = sipAccountRepository,
            messagingAccountRepository = messagingAccountRepository
        )
        updateRegistrationUseCase = UpdateRegistrationUseCase(
            registrationManager = registrationManager,
            networkStateProvider = networkStateProvider,
            delegationManager = softphoneService,
            localAccountGateway = localAccountGateway
        )

        // These arguments are positional, so their order must follow CallManager's constructor
        // parameter list exactly.
        callManager = CallManager(
            context,
            appConfigProvider,
            appVersionProvider,
            historyRepository,
            networkStateProvider,
            gsmStateProvider,
            eventManager,
            settingsRepository,
            audioController,
            sipAccountRepository,
            selectedTerminalGateway,
            updateRegistrationUseCase
        )

        callForwardingManager = CallForwardingManager(
            context,
            networkStateProvider,
            callForwardingGateway
        )

        // AppNotificationManager takes callManager, so it has to be created after it.
        // SoftphoneManager below in turn takes both of them.
        appNotificationManager = AppNotificationManager(
            context,
            settingsRepository,
            eventManager,
            callManager,
            historyRepository,
            networkStateProvider
        )

        missedCallsGateway = MissedCallsGateway(apiManager)
        softphoneManager = SoftphoneManager(
            context = context,
            apiManager = apiManager,
            appNotificationManager = appNotificationManager,
            audioController = audioController,
            callManager = callManager,
            eventManager = eventManager,
            settingsRepository = settingsRepository,
            networkStateProvider = networkStateProvider,
            selectedTerminalGateway = selectedTerminalGateway,
            messagingAccountRepository = messagingAccountRepository,
            localAccountGateway = localAccountGateway,
            updateRegistrationUseCase = updateRegistrationUseCase
        )
    }

    // A new instance on every access
    val syncManager: SyncManager
        get() = SyncManager(context, settingsRepository, remoteContactsGateway)

    /**
     * Reads the syncManager getter, so each use case built here gets its own fresh SyncManager,
     * separate from the one any other caller obtains.
     */
    val setContactsSyncPeriodUseCase: SetContactsSyncPeriodUseCase
        get() = SetContactsSyncPeriodUseCase(settingsRepository, syncManager)

    /**
     * Each access builds a new SignInUseCase. The objects it wraps are the single instances
     * created in init, so use cases from separate accesses still act on the same registration
     * manager, token storage and other shared state.
     */
    val signInUseCase: SignInUseCase
        get() = SignInUseCase(registrationManager, networkStateProvider, softphoneService, apiManager, authGateway, tokenStorage, appNotificationManager)

    /**
     * Receives most of the shared repositories and managers plus its own new SyncManager from the
     * getter. Because those are the same instances other components hold, whatever this use case
     * clears on them is visible to every other holder.
     */
    val logoutUseCase: LogoutUseCase
        get() = LogoutUseCase(
            context = context,
            notificationManager = appNotificationManager,
            softphoneManager = softphoneManager,
            callManager = callManager,
            historyRepository = historyRepository,
            errorsRepository = errorsRepository,
            eventManager = eventManager,
            sipAccountRepository = sipAccountRepository,
            messagingAccountRepository = messagingAccountRepository,
            localAccountGateway = localAccountGateway,
            selectedTerminalGateway = selectedTerminalGateway,
            tokenStorage = tokenStorage,
            syncManager = syncManager
        )

    val getLocalAccountUseCase: GetLocalAccountUseCase
        get() = GetLocalAccountUseCase(localAccountGateway)

    val editLocalAccountUseCase: EditLocalAccountUseCase
        get() = EditLocalAccountUseCase(localAccountGateway)

    val createLocalAccountUseCase: CreateLocalAccountUseCase
        get() = CreateLocalAccountUseCase(localAccountGateway, settingsRepository)

    /**
     * UpdateDndStatusUseCase also takes softphoneManager, which EditDndStatusUseCase below does
     * not. Both share callForwardingGateway, settingsRepository and eventManager.
     */
    val updateDndStatusUseCase: UpdateDndStatusUseCase
        get() = UpdateDndStatusUseCase(callForwardingGateway, settingsRepository, eventManager, softphoneManager)

    val editDndStatusUseCase: EditDndStatusUseCase
        get() = EditDndStatusUseCase(callForwardingGateway, settingsRepository, eventManager)

    /**
     * Receives the same tokenStorage, SIP and messaging repositories and selected-terminal gateway
     * that LogoutUseCase works with, so changes made here reach every other holder of those
     * instances.
     */
    val changePasswordUseCase: ChangePasswordUseCase
        get() = ChangePasswordUseCase(authGateway, localAccountGateway, sipAccountRepository, messagingAccountRepository, selectedTerminalGateway, tokenStorage)

    val renameTerminalUseCase: RenameTerminalUseCase
        get() = RenameTerminalUseCase(terminalsGateway)

    /**
     * Combines softphoneService, selectedTerminalGateway, terminalsGateway and
     * registrationManager, the same instances that sign-in and registration updates use.
     */
    val useTerminalUseCase: UseTerminalUseCase
        get() = UseTerminalUseCase(softphoneService, selectedTerminalGateway, terminalsGateway, registrationManager)

    val getTerminalsUseCase: GetTerminalsUseCase
        get() = GetTerminalsUseCase(terminalsGateway)

    /**
     * Like every getter here, returns a new object on each access, so a caller that needs one
     * instance across calls must keep the reference itself.
     */
    val getSelectedTerminalUseCase: GetSelectedTerminalUseCase
        get() = GetSelectedTerminalUseCase(selectedTerminalGateway)

}

/*
 * An Application base that installs MultiDex, starts Firebase with Crashlytics, then creates
 * RtuLog, AuthConfig and the Di graph before the softphone manager is initialized. The companion
 * holds Di for app-wide access, a null-safe getter for it, and a main-thread post helper.
 * WorkManager takes its configuration from this class.
 */
package ru.bralelix.rtuclient

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import androidx.work.Configuration
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.bralelix.rtu.im.messaging.MessagingServiceClient
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.di.Di
import ru.bralelix.rtuclient.model.AuthConfig

open class SoftphoneApplication : MultiDexApplication(), Configuration.Provider {
    /**
     * Stays null unless a subclass assigns it.
     */
    var messagingClient: MessagingServiceClient? = null
        protected set

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        firebaseInit()

        RtuLog.create(this, isDebug)
        AuthConfig.load(this)

        // Until this runs, diChecked returns null and reading di throws
        // UninitializedPropertyAccessException.
        di = Di(applicationContext)
        di.softphoneManager.init()
    }

    /** WorkManager initializes itself on first use with this; no start-up provider is declared for it. */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    private fun firebaseInit() {
        FirebaseApp.initializeApp(this)
        // Crash collection is on only when isDebug is false.
        FirebaseCrashlytics.getInstance()
            .setCrashlyticsCollectionEnabled(!isDebug)
    }

    companion object {
        val isDebug = false

        lateinit var di: Di
            private set

        val diChecked: Di?
            get() = if (::di.isInitialized) di else null

        private val mainThreadHandler = Handler(Looper.getMainLooper())

        /**
         * Returns false if the main looper could not queue the runnable, for example while it is
         * quitting.
         */
        fun runOnUiThread(runnable: Runnable): Boolean {
            return mainThreadHandler.post(runnable)
        }
    }
}

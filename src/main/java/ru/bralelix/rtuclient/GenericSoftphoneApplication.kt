/*
 * In the app's main process, this connects the IM client, passes it the stored account's
 * credentials or logs it out, and runs polling only while at least one activity is started. It
 * also asks for missed calls again each time an activity resumes. In the IM service process it
 * sends the messaging library's log output to RtuLog. Every process sets up ImageLoader with a
 * default configuration. The vendor config builder is installed before the base class's onCreate
 * runs.
 */
package ru.bralelix.rtuclient

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Process
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import org.bralelix.rtu.im.messaging.MessagingServiceClient
import org.bralelix.rtu.im.messaging.tools.Logger
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.vendor.VendorConfig

@Suppress("unused")
class GenericSoftphoneApplication : SoftphoneApplication() {
    private var mAppActive = false

    override fun onCreate() {
        // This is set before super.onCreate, which builds Di and initializes the softphone
        // manager. The builder wraps a GenericApplicationConfig for this application.
        VendorConfig.setVendorConfigBuilder {
            val config = GenericApplicationConfig(this@GenericSoftphoneApplication)
            object : VendorConfig(config) {}
        }
        super.onCreate()

        // onCreate runs once in each process of the app, so the branches below choose the setup by
        // process name. An empty name (process not found) skips the main-process branch.
        val processName = ownProcessName
        if (processName == packageName) {
            initMessaging(this)
            refreshMissedCallsOnResume()
        }

        if (processName == getString(R.string.im_service_process_name)) {
            Logger.init(object : Logger.LoggerDelegate {
                override fun d(tag: String, msg: String) {
                    RtuLog.d(tag, msg)
                }

                override fun i(tag: String, msg: String) {
                    RtuLog.i(tag, msg)
                }
            }, isDebug)
        }

        ImageLoader.getInstance()
            .init(ImageLoaderConfiguration.Builder(this).build())
    }

    /**
     * Each resume of any activity asks for missed calls again. The false argument is passed
     * through as given.
     */
    private fun refreshMissedCallsOnResume() {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                MissedCallsNotificationWorker.requestMissedCalls(this@GenericSoftphoneApplication, false);
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }
        })
    }

    private fun initMessaging(context: Context) {
        // Stored in the base-class field so other code can reach the client through
        // messagingClient.
        messagingClient = MessagingServiceClient("GenericSoftphoneApplication_MessagingApplication")
        messagingClient!!.connect(context, object : MessagingServiceClient.ConnectionListener {
            override fun onConnected() {
                // Received files are written there; downloads are ignored until it is set.
                messagingClient!!.setDownloadsPath(Environment.getExternalStorageDirectory().absolutePath + "/RTUClient")
                // On connect, polling starts only if an activity is already started. Otherwise
                // onActivityStarted starts it later.
                if (mAppActive) {
                    messagingClient!!.startPolling()
                }
            }

            override fun onLostConnection() {}
        })
        // The stored messaging account (registration fills it) logs the IM client in; its
        // removal (logout) logs it out.
        di.messagingAccountRepository.messagingAccount().observeForever { account ->
            if (account != null) {
                messagingClient!!.updateCredentials(account.username, account.terminalId, account.password,
                    account.serverAddress, account.serverPort)
            } else {
                messagingClient!!.logout()
            }
        }
        val hdl = Handler(Looper.getMainLooper())
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Counts activities that are started but not yet stopped. Only the 0→1 and 1→0 changes
            // switch polling. For example, A starts (1, start polling), B starts (2), A stops (1),
            // B stops (0, stop polling).
            var mActivityCounter = 0

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {
                if (++mActivityCounter == 1) {
                    mAppActive = true
                    if (messagingClient!!.isConnected) {
                        messagingClient!!.startPolling()
                    } else {
                        // When not connected, the call is queued on the main looper rather than
                        // made now.
                        hdl.post(Runnable { messagingClient!!.startPolling() })
                    }
                }
            }

            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {
                if (--mActivityCounter == 0) {
                    mAppActive = false
                    if (messagingClient!!.isConnected) {
                        messagingClient!!.stopPolling()
                    } else {
                        hdl.post(Runnable { messagingClient!!.stopPolling() })
                    }
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * Finds this process's name by matching its pid among the running app processes. It returns an
     * empty string if the pid is not listed.
     */
    private val ownProcessName: String
        get() {
            val pid = Process.myPid()
            val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            for (processInfo in manager.runningAppProcesses) {
                if (processInfo.pid == pid) {
                    return processInfo.processName
                }
            }
            return ""
        }
}

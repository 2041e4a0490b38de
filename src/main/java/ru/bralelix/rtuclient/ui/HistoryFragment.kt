/*
 * Shows a combined history of calls and chats in a list, with swipe actions for voice and video
 * calls and a select mode for deleting entries. A refresh goes through updateHistory, which
 * cancels any running loader and asks HistoryRepository for fresh logs. The loader callback wraps
 * each CustomCallLog in a draft, call or chat view model and hands the list to the adapter on the
 * UI thread. Refreshes are triggered by onResume, by the menu becoming visible, by the
 * new-missed-calls listener and by an IM content observer that is registered only while the
 * fragment is resumed. Select mode suspends refreshing, and historyAdapter must be created by
 * recyclerHistoryInit before most members run.
 */
package ru.bralelix.rtuclient.ui

import android.app.Activity
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.bralelix.rtu.im.db.IMProviderHelper

import ru.bralelix.rtuclient.OnNewMissedCallsListener
import ru.bralelix.rtuclient.R
import ru.bralelix.rtuclient.SoftphoneApplication
import ru.bralelix.rtuclient.common.Constants
import ru.bralelix.rtuclient.common.RtuLog
import ru.bralelix.rtuclient.common.Utils
import ru.bralelix.rtuclient.core.CallManager
import ru.bralelix.rtuclient.core.client.EventManager
import ru.bralelix.rtuclient.core.misc.CustomCallLog
import ru.bralelix.rtuclient.data.gateways.RtuAccountGateway
import ru.bralelix.rtuclient.data.repositories.history.HistoryRepository
import ru.bralelix.rtuclient.extensions.setGone
import ru.bralelix.rtuclient.extensions.setVisible
import ru.bralelix.rtuclient.model.AndroidContactOperations
import ru.bralelix.rtuclient.model.RtuAccount
import ru.bralelix.rtuclient.ui.adapters.VerticalDividerItemDecorator
import ru.bralelix.rtuclient.ui.adapters.history.HistoryAdapter
import ru.bralelix.rtuclient.ui.adapters.history.HistoryItemListener
import ru.bralelix.rtuclient.ui.adapters.history.viewmodel.HistoryCallViewModel
import ru.bralelix.rtuclient.ui.adapters.history.viewmodel.HistoryChatViewModel
import ru.bralelix.rtuclient.ui.adapters.history.viewmodel.HistoryDraftViewModel
import ru.bralelix.rtuclient.ui.adapters.history.viewmodel.HistoryViewModel

class HistoryFragment : Fragment() {
    private val historyRepository: HistoryRepository
    private lateinit var rvHistory: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutEditBar: LinearLayout
    private lateinit var buttonCancelSelection: Button
    private lateinit var buttonSelectAllItems: Button
    private lateinit var contentObserver: MyContentObserver
    /**
     * Holds the most recent loader; it is cleared only by cancelHistoryLoading, and only when that
     * loader was still in progress.
     */
    private var callsAndMessagesHistoryLoader: HistoryRepository.CallsAndMessagesHistoryLoader? = null
    private val accountGateway: RtuAccountGateway
    lateinit var historyAdapter: HistoryAdapter
    val callManager: CallManager
    private val eventManager: EventManager
    /**
     * Main-thread handler used to delay clearing the "new" status of freshly bound call entries.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The listener may be called off the main thread, so the refresh is posted to the UI thread;
     * the event is dropped once the fragment has no activity.
     */
    private val onNewMissedCallsListener = OnNewMissedCallsListener {
        activity?.runOnUiThread {
            updateHistory()
        }
    }

    private val historyItemListener: HistoryItemListener = object : HistoryItemListener {
        override fun onItemClick(item: HistoryViewModel) {
            // In select mode the holder has already flipped the mark; only the menu follows it
            // (Delete needs a selection).
            if (historyAdapter.selectMode) {
                activity?.invalidateOptionsMenu()
                return
            }

            // item.data is the CustomCallLog behind the row, and it supplies every extra passed to
            // ChatActivity.
            val callLog = item.data

            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra("EXTRA_PHONE", callLog.normalizedNumber)
            // A null infoString is sent as an empty name rather than omitted.
            intent.putExtra("EXTRA_NAME", callLog.infoString ?: "")
            val image = callLog.image
            if (image != null) {
                intent.putExtra("EXTRA_PHOTO_THUMBNAIL", image.toString())
            }
            intent.putExtra("EXTRA_KEY", callLog.lookup)
            startActivity(intent)
        }

        // Long clicks are ignored; select mode is entered only from the options menu.
        override fun onItemLongClick(item: HistoryViewModel) {

        }

        override fun onSwipeButtonCallAction(item: HistoryViewModel) {
            makeCall(item, false)
        }

        override fun onSwipeButtonVideoCallAction(item: HistoryViewModel) {
            makeCall(item, true)
        }

        // When a call entry is bound while the fragment is visible, its calls lose their new
        // status one second later. A false result from the repository also clears missed calls if
        // the fragment is still visible, and the adapter is redrawn in every case.
        override fun onNewEntryBind(item: HistoryViewModel) {
            val callLog = item.data
            if (callLog.isCall && isVisible) {
                handler.postDelayed({
                    historyRepository.clearCallsNewStatus(callLog.calls) {
                        if (!it && isVisible) {
                            callManager.clearMissedCalls()
                        }
                        historyAdapter.notifyDataSetChanged()
                    }
                }, 1000L)
            }
        }
    }

    /**
     * Receives the result of ContactPickerActivity launched by startNewChat(). On RESULT_OK the
     * picked number is resolved to a display name, photo URI and lookup key, and ChatActivity is
     * opened; any other result code does nothing.
     */
    private val startNewChat = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            val contactNumber = it.data?.getStringExtra("CONTACT_NUMBER_EXTRA")
            val context = requireContext()
            val contactName = AndroidContactOperations.findDisplayNameForContactByNumber(context, contactNumber)
            val contactUri = AndroidContactOperations.findImageUriForContactByNumber(context, contactNumber)
            val contactKey = AndroidContactOperations.findLookupKeyForContactByNumber(context, contactNumber)

            val i = Intent(context, ChatActivity::class.java)
            i.putExtra("EXTRA_NAME", contactName)
            i.putExtra("EXTRA_PHONE", contactNumber)
            i.putExtra("EXTRA_NAME", contactName)
            i.putExtra("EXTRA_KEY", contactKey)
            if (null != contactUri) {
                i.putExtra("EXTRA_PHOTO_THUMBNAIL", contactUri.toString())
            }
            startActivity(i)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One observer per fragment instance, reused across every onResume/onPause register and
        // unregister pair.
        contentObserver = MyContentObserver(Handler(Looper.getMainLooper()), accountGateway, this)

        RtuLog.i("RAISE_EVENT", "HistoryFragment -> EVENT_IM_CLEAR_ALL")
        // EVENT_IM_CLEAR_ALL is raised at creation and again on each resume.
        eventManager.raiseNewEvent(Constants.EVENT_IM_CLEAR_ALL)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_history, container, false)
        rvHistory = fragmentView.findViewById(R.id.rvHistory)
        progressBar = fragmentView.findViewById(R.id.progressBar)
        layoutEditBar = fragmentView.findViewById(R.id.layoutEditBar)
        buttonCancelSelection = fragmentView.findViewById(R.id.btnCancelSelection)
        buttonSelectAllItems = fragmentView.findViewById(R.id.btnSelectAllItems)
        // The edit bar stays hidden until setSelectMode shows it.
        layoutEditBar.setGone()
        buttonCancelSelection.setOnClickListener {
            setNormalMode()
        }
        buttonSelectAllItems.setOnClickListener {
            // Works as a toggle: if every item is already selected, all are deselected; otherwise
            // all are selected.
            historyAdapter.selectAllItems(!historyAdapter.isAllSelected)
        }
        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        recyclerHistoryInit()
    }

    /**
     * onViewCreated has normally already set the adapter, so the null check stops a second adapter
     * from being created and a second divider decoration from being added.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setHasOptionsMenu(true)
        if (rvHistory.adapter == null) recyclerHistoryInit()
    }

    override fun onResume() {
        super.onResume()

        // Select mode is left first because updateHistory does nothing while the adapter is in
        // select mode.
        setNormalMode()
        updateHistory()
        // Message changes are observed only while resumed; onPause unregisters the same observer.
        IMProviderHelper.registerMessagesObserver(context, true, contentObserver)
        RtuLog.i("RAISE_EVENT", "HistoryFragment -> EVENT_IM_CLEAR_ALL")
        eventManager.raiseNewEvent(Constants.EVENT_IM_CLEAR_ALL)
        historyRepository.setOnNewMissedCallsListener(onNewMissedCallsListener)
    }

    override fun onPause() {
        super.onPause()

        IMProviderHelper.unregisterObserver(context, contentObserver)
        // The missed-calls listener is detached while paused so that no refresh reaches a fragment
        // in the background; onDestroy detaches it again.
        historyRepository.setOnNewMissedCallsListener(null)
    }

    override fun onDestroy() {
        super.onDestroy()

        historyRepository.setOnNewMissedCallsListener(null)
        // Only a loader that is still in progress is cancelled here.
        cancelHistoryLoading()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_history, menu)
    }

    /**
     * Remove appears only in select mode with at least one item marked, and Select only in normal
     * mode with a non-empty list. Cancel and New chat swap with the mode. Because item clicks in
     * select mode invalidate the menu, Remove shows up after the first item is marked.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.item_remove_log).isVisible = historyAdapter.selectMode && !historyAdapter.isNothingSelected
        menu.findItem(R.id.item_select_log).isVisible = !historyAdapter.selectMode && historyAdapter.items.isNotEmpty()
        menu.findItem(R.id.item_cancel_log).isVisible = historyAdapter.selectMode
        menu.findItem(R.id.item_new_chat).isVisible = !historyAdapter.selectMode
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)

        // The isResumed check keeps the reset and reload from running before the views and the
        // adapter exist.
        if (menuVisible && isResumed) {
            setNormalMode()
            updateHistory()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_remove_log -> {
                // The selection is read before setNormalMode turns select mode off. Turning it off
                // is also needed, or the updateHistory in the delete callback would return early.
                val selectedItems = historyAdapter.selectedItems
                setNormalMode()
                removeHistory(selectedItems)
            }

            R.id.item_select_log -> {
                setSelectMode()
            }

            R.id.item_cancel_log -> {
                setNormalMode()
            }

            R.id.item_new_chat -> {
                startNewChat()
            }
        }

        // The super result is returned even for the items handled above.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns true when back only leaves select mode. The isInitialized check covers a back press
     * that arrives before recyclerHistoryInit has run.
     */
    fun onBackPressed(): Boolean {
        if (this::historyAdapter.isInitialized && historyAdapter.selectMode) {
            setNormalMode()
            return true
        }
        return false
    }

    private fun setNormalMode() {
        layoutEditBar.setGone()
        historyAdapter.selectMode = false
        historyAdapter.swipeEnabled = true
        activity?.invalidateOptionsMenu()
    }

    private fun setSelectMode() {
        // An in-flight load is cancelled so that a late result cannot replace the list while the
        // user is marking items.
        cancelHistoryLoading()
        layoutEditBar.setVisible()

        historyAdapter.selectMode = true
        historyAdapter.swipeEnabled = false
        activity?.invalidateOptionsMenu()
    }

    private fun startNewChat() {
        val i = Intent(context, ContactPickerActivity::class.java)
        startNewChat.launch(i)
    }

    private fun recyclerHistoryInit() {
        // Each call builds a new, empty adapter; it is filled by the next
        // loadCallsAndMessagesHistory delivery.
        historyAdapter = HistoryAdapter(requireContext())
        val divider = VerticalDividerItemDecorator(
                requireContext(),
                resources.getDimension(R.dimen.recycler_divider_start_margin).toInt()
        )
        rvHistory.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rvHistory.addItemDecoration(divider)
        rvHistory.adapter = historyAdapter
    }

    private fun makeCall(item: HistoryViewModel, video: Boolean) {
        val number = item.data.normalizedNumber
        // A log without a normalized number cannot be dialled, so an alert is shown instead.
        if (number != null) {
            callManager.startOutgoingCall(number, true, video)
        } else {
            RtuLog.e("HistoryFragment error: cannot find contact number to place call")
            Utils.showAlert(context, R.string.cannot_send_new_call)
        }
    }

    /**
     * Drafts are deleted per number one at a time, then all logs go to the repository in one
     * batch. The progress bar stays visible until the batch callback runs on the UI thread; if the
     * activity is gone by then, it is neither hidden nor followed by a refresh.
     */
    private fun removeHistory(history: List<HistoryViewModel>) {
        progressBar.setVisible()
        val callLogs = ArrayList<CustomCallLog>(history.size)
        for (item in history) {
            val logItem = item.data
            historyRepository.deleteDraftByNumber(logItem.normalizedNumber)
            callLogs.add(logItem)
        }
        historyRepository.deleteCallsAndMessagesHistory(callLogs) {
            activity?.runOnUiThread {
                progressBar.setGone()
                updateHistory()
            }
        }
    }

    private fun updateHistory() {
        // Ignored while detached or in select mode; otherwise any running load is cancelled so
        // that only the newest loader feeds the adapter.
        if (!isAdded || historyAdapter.selectMode) return

        cancelHistoryLoading()
        loadCallsAndMessagesHistory()
    }

    private fun cancelHistoryLoading() {
        // A local copy lets the null check and the cancel use the same loader reference.
        val loader = callsAndMessagesHistoryLoader
        if (loader?.inProgress == true) {
            loader.cancel()
            callsAndMessagesHistoryLoader = null
        }
    }

    /**
     * Each delivery replaces the adapter's items as a whole. A draft entry is chosen only when
     * missedCount is 0 and the draft is non-empty: for example, a call log with a draft and
     * missedCount 0 shows as a draft, but the same log with missedCount 2 shows as a call.
     * Otherwise isCall picks call versus chat.
     */
    private fun loadCallsAndMessagesHistory() {
        callsAndMessagesHistoryLoader = historyRepository.getCallsAndMessagesHistory(
                {callLogs, isCompleteLoading -> 
                    val viewModels = ArrayList<HistoryViewModel>()
                    for (logItem in callLogs) {
                        val draft = historyRepository.getDraftByNumber(logItem.normalizedNumber)
                        viewModels.add(if (logItem.missedCount == 0 && draft.isNotEmpty()) {
                            HistoryDraftViewModel(logItem, historyItemListener, draft)
                        } else if (logItem.isCall) {
                            HistoryCallViewModel(logItem, historyItemListener)
                        } else {
                            HistoryChatViewModel(logItem, historyItemListener)
                        })
                    }

                    // Results reach the adapter only when the host is a PhoneActivity, which also
                    // receives isCompleteLoading for its recent icon; for any other host, or with
                    // no host, the list is dropped.
                    val phoneActivity = activity as? PhoneActivity
                    phoneActivity?.runOnUiThread {
                        historyAdapter.items = viewModels
                        phoneActivity.invalidateOptionsMenu()
                        phoneActivity.updateRecentIcon(isCompleteLoading)
                    }
                }
        )
    }

    /**
     * A nested class that holds the fragment explicitly and calls its private updateHistory.
     * deliverSelfNotifications returns true, so changes made by this app also trigger a refresh.
     */
    private class MyContentObserver(handler: Handler,
                                    private val rtuAccountGateway: RtuAccountGateway,
                                    private val historyFragment: HistoryFragment) : ContentObserver(handler) {
        override fun deliverSelfNotifications(): Boolean {
            return true
        }

        override fun onChange(selfChange: Boolean) {
            // The one-argument form forwards to the URI form, so both callback variants take the
            // same path.
            onChange(selfChange, null)
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            // Every change looks up the account first and refreshes only when instant messaging is
            // available; lookup errors are ignored.
            rtuAccountGateway.getAccount(object : RtuAccountGateway.OnReadyListener {
                override fun onSuccess(rtuAccount: RtuAccount) {
                    if (rtuAccount.isInstantMessagingAvailable()) {
                        historyFragment.updateHistory()
                    }
                }

                override fun onError(e: Exception) {}
            })
        }
    }

    /**
     * The fields without initializers are filled from the DI container here, after the property
     * initializers above have run. The listeners read these fields only inside lambdas that run
     * later.
     */
    init {
        val diContainer = SoftphoneApplication.di
        historyRepository = diContainer.historyRepository
        callManager = diContainer.callManager
        eventManager = diContainer.eventManager
        accountGateway = diContainer.rtuAccountGateway
    }
}

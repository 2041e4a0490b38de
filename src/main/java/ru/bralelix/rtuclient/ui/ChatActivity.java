/*
 * Shows one conversation with a contact, merging IM or SMS messages from the messages provider
 * with that contact's call-log entries in a single ChatAdapter list. onCreate reads the intent
 * extras and gets the contact's numbers, either the one given number or every number under the
 * contact lookup key through PHONE_LOADER_ID. initContacts then resolves each number to an IM
 * login, fills the parallel contacts and contactImIds lists and the number dropdown, and finally
 * calls initObserver, which starts the history loader whose query is built from contactImIds.
 * onLoadFinished passes the cursor to the adapter, marks unread incoming messages as read and
 * decides whether to scroll. Messaging-client and missed-call listeners are set in onResume and
 * cleared in onPause, while a long press opens a multi-select action mode for copy, forward,
 * resend and delete.
 */
package ru.bralelix.rtuclient.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.bralelix.rtu.im.core.Contact;
import org.bralelix.rtu.im.db.IMProviderHelper;
import org.bralelix.rtu.im.messaging.MessagingServiceClient;
import org.bralelix.webrtc.sip.CallDirection;
import org.bralelix.webrtc.sip.SipCallLog;

import ru.bralelix.rtuclient.OnNewMissedCallsListener;
import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.core.CallManager;
import ru.bralelix.rtuclient.core.client.EventManager;
import ru.bralelix.rtuclient.core.misc.CustomCallLog;
import ru.bralelix.rtuclient.data.gateways.ImLoginGateway;
import ru.bralelix.rtuclient.data.gateways.RtuAccountGateway;
import ru.bralelix.rtuclient.data.repositories.history.HistoryRepository;
import ru.bralelix.rtuclient.model.AndroidContactOperations;
import ru.bralelix.rtuclient.model.RtuAccount;
import ru.bralelix.rtuclient.model.db.OnDBCallLogRemovedListener;
import ru.bralelix.rtuclient.ui.adapters.ChatAdapter;
import ru.bralelix.rtuclient.ui.widgets.toolbar.ToolbarDelegate;

import static java.util.Objects.requireNonNull;
import static ru.bralelix.rtuclient.common.UIUtils.gone;

public class ChatActivity extends SoftphoneActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids passed back to onCreateLoader and onLoadFinished: the history loader queries
     * messages for every id in contactImIds, and the phone loader queries the contact's numbers by
     * lookup key.
     */
    private static final int HISTORY_LOADER_ID = 0;
    private static final int PHONE_LOADER_ID = 1;

    /**
     * Delay in milliseconds between contact status requests in initStatus, so 20000 gives one
     * request every 20 s.
     */
    private static final long STATUS_REQUEST_INTERVAL = 20000;

    /**
     * Image alpha values for the send button: 255 draws it fully opaque when enabled, and 128
     * draws it at about half opacity when disabled.
     */
    private static final int NO_TRANSPARENT = 255;
    private static final int SEMI_TRANSPARENT = 128;

    /**
     * These dependencies come from the application's DI container when the activity object is
     * constructed, before onCreate runs.
     */
    private final HistoryRepository historyRepository = SoftphoneApplication.Companion.getDi().getHistoryRepository();
    private final ImLoginGateway imLoginGateway = SoftphoneApplication.Companion.getDi().getImLoginGateway();
    private final CallManager callManager = SoftphoneApplication.Companion.getDi().getCallManager();
    private final EventManager eventManager = SoftphoneApplication.Companion.getDi().getEventManager();
    private final RtuAccountGateway rtuAccountGateway = SoftphoneApplication.Companion.getDi().getRtuAccountGateway();

    /**
     * Observes the messages provider. initObserver replaces it (unregistering the previous one
     * first), and onDestroy unregisters it.
     */
    private ContentObserver historyObserver;
    private ChatAdapter chatAdapter;
    private MessagingServiceClient messagingClient;

    /**
     * statusHandler carries only the status polling runnable, so onPause and initStatus can cancel
     * polling without dropping the typing timeouts, retries and refresh timers that go through
     * handler; onDestroy clears handler.
     */
    private Handler statusHandler;
    private Handler handler;

    /**
     * Taken from EXTRA_HISTORY. The first successful IM lookup in initContacts does a full history
     * load instead of a lite one, then resets this to false.
     */
    private boolean requestHistory;

    /**
     * imLogin is the IM id of the currently selected number (or the number itself when it has no
     * IM login), and phone is the selected number; both change in updateSmsStatus.
     */
    private String imLogin;
    private String name;
    private String uri;
    private String phone;

    private ListView lvMessages;
    private ListView lvNumbers;

    private ArrayAdapter<String> phoneAdapter;
    /**
     * Parallel lists filled by initContacts: contacts[i] is a number and contactImIds[i] is its IM
     * login or the number itself, with matching indices and dropdown rows. Without IM, only
     * contacts is filled.
     */
    private final LinkedList<String> contacts = new LinkedList<>();
    private final LinkedList<String> contactImIds = new LinkedList<>();

    private EditText etMessage;
    private TextView tvSms, tvContactStatus;
    private View status;
    private SwipeRefreshLayout swipeLayout;

    /**
     * isResumed gates asynchronous callbacks and retries. isTyping is raised by typing events.
     * isOnline comes from the online listener and gates sendFile.
     */
    private boolean isResumed, isTyping, isOnline;

    /**
     * Row last clicked or long-pressed, or the last row after a send; scrollTo returns to it after
     * a deletion.
     */
    private int listPosition = -1;

    /**
     * Set after a delete so that the next history load restores listPosition instead of jumping to
     * the bottom; sending and onResume reset it.
     */
    private boolean isDeleted = false;
    private boolean contactSelect = false;
    /**
     * False while the user drags the list. New events then show the new-messages indicator instead
     * of moving the list.
     */
    private boolean allowToScrollOnNewEvent = true;

    private AlertDialog dialog;
    private ActionMode actionMode;

    private boolean isInstantMessagingAvailable;

    private ImageButton ibSend;

    /**
     * Last online or last-seen text, kept so it can be restored when the typing indicator times
     * out or the history load finishes.
     */
    private String contactConnectionStatus = "";

    private String selectedPhone = null;

    private View contactSelectContainer;

    /**
     * File target handed to the camera in pickImage. It is used when the picker result carries no
     * data URI.
     */
    private Uri imageToUploadUri;

    private ClipboardManager clipboardManager;

    /**
     * Refreshes the call entries once call records have been removed from the history repository.
     */
    private final OnDBCallLogRemovedListener onDBCallLogRemovedListener = this::updateCalls;

    /**
     * Set in onCreate and onResume, cleared in onPause like the other messaging client listeners,
     * so a chat being destroyed never clears the listener of a newer chat.
     */
    private MessagingServiceClient.ContactStatusListener contactStatusListener;

    /**
     * Handles the result of the chooser built in pickImage. A gallery pick returns a content URI
     * that is resolved to a file path, while a camera capture returns no data, so the path of
     * imageToUploadUri is used. The file is sent only when the current imLogin is an IM login; for
     * SMS numbers nothing is sent.
     */
    ActivityResultLauncher<Intent> launchAddPhoto = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        String fileToUploadPath = null;
                        if (data != null && data.getData() != null) {
                            fileToUploadPath = getRealPathFromURI(data.getData());
                        } else if (imageToUploadUri != null) {
                            fileToUploadPath = imageToUploadUri.getPath();
                        }
                        if (fileToUploadPath != null) {
                            if (imLoginGateway.isImLogin(imLogin)) {
                                sendFile(new Contact(imLogin), fileToUploadPath);
                            }
                        }
                    }

                }
            });

    /**
     * Registered in onResume and cleared in onPause. It rebuilds the call rows, logs unread
     * messages and marks calls from the selected phone as seen.
     */
    private final OnNewMissedCallsListener onNewMissedCallsListener = new OnNewMissedCallsListener() {
        @Override
        public void onNewMissedCalls() {
            updateCalls();
            updateNewMessages();
            historyRepository.markCallsAsSeen(phone);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The account answer arrives through a callback. If it comes after the code below has run,
        // isInstantMessagingAvailable is still its default false at that point, and the non-IM
        // paths are taken; onError also leaves IM unavailable.
        rtuAccountGateway.getAccount(new RtuAccountGateway.OnReadyListener() {
            @Override
            public void onSuccess(@NonNull RtuAccount account) {
                isInstantMessagingAvailable = account.isInstantMessagingAvailable();
            }

            @Override
            public void onError(@NonNull Exception e) {
                isInstantMessagingAvailable = false;
            }
        });

        messagingClient = ((SoftphoneApplication) getApplicationContext()).getMessagingClient();
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // The no-argument Handler binds to the looper of the current thread, here the main thread,
        // so posted runnables may touch views.
        handler = new Handler();
        statusHandler = new Handler();

        isResumed = false;
        isTyping = false;

        Intent intent = getIntent();

        // EXTRA_KEY is the contact lookup key used by the phone loader's query. EXTRA_HISTORY asks
        // for a full history load on the first lookup.
        name = intent.getStringExtra("EXTRA_NAME");
        phone = intent.getStringExtra("EXTRA_PHONE");
        uri = intent.getStringExtra("EXTRA_KEY");
        String photoUri = intent.getStringExtra("EXTRA_PHOTO_THUMBNAIL");
        requestHistory = intent.getBooleanExtra("EXTRA_HISTORY", false);

        contacts.clear();
        contactImIds.clear();

        setContentView(R.layout.activity_chat);

        ToolbarDelegate toolbarDelegate = new ToolbarDelegate();
        toolbarDelegate.initToolbar(this, findViewById(R.id.toolbar));
        toolbarDelegate.getToolbar().setContentInsetsAbsolute(0, 0);

        ibSend = findViewById(R.id.btnSend);
        ImageButton ibAttach = findViewById(R.id.btnAttach);
        etMessage = findViewById(R.id.etMessage);
        lvMessages = findViewById(R.id.lvMessages);
        tvSms = findViewById(R.id.tvSms);
        swipeLayout = findViewById(R.id.swipe_refresh);

        // The refresh spinner starts one action-bar height down and ends at twice that height, so
        // it is not drawn under the toolbar.
        int offset = getResources().getDimensionPixelOffset(R.dimen.actionbar_size);
        swipeLayout.setProgressViewOffset(false, offset, offset * 2);
        // A pull asks for a non-lite history load for every login, as an IM contact when it is an
        // IM login and as an SMS contact otherwise. onLoadFinished stops the spinner when new
        // history arrives.
        swipeLayout.setOnRefreshListener(() -> {
            swipeLayout.setRefreshing(true);
            for (String imLogin : contactImIds) {
                // One 5 s timer is posted per login, and each one stops the spinner if the screen
                // is still resumed. For example, two logins post two timers, and the first to fire
                // ends the refresh.
                handler.postDelayed(() -> {
                    if (isResumed) {
                        swipeLayout.setRefreshing(false);
                    }
                }, 5000);
                if (imLoginGateway.isImLogin(imLogin)) {
                    messagingClient.loadHistory(new Contact(imLogin), false);
                } else {
                    messagingClient.loadHistory(new Contact(imLogin, Contact.Type.SMS), false);
                }
            }
        });

        ibSend.setOnClickListener(v -> onSendButton());
        ibAttach.setOnClickListener(v -> onAttachButton());

        // The attach button is hidden, but its click listener stays wired to pickImage.
        gone(ibAttach);

        chatAdapter = new ChatAdapter(this, lvMessages, imLoginGateway);
        lvMessages.setAdapter(chatAdapter);

        ActionBar actionBar = getSupportActionBar();
        // Throws if the theme supplies no action bar; the custom title layout below depends on
        // one.
        requireNonNull(actionBar);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        //noinspection ConstantConditions
        getSupportActionBar().setCustomView(R.layout.chatbar_title);

        updateNewMessages();

        tvContactStatus = findViewById(R.id.tvContactStatus);
        // Shows offline until the first status answer arrives through contactStatusListener.
        tvContactStatus.setText(contactConnectionStatus = getString(R.string.chat_message_activity_offline));

        TextView tvContactName = findViewById(R.id.tvContactName);
        tvContactName.setText(name);

        findViewById(R.id.image_container).setOnClickListener(v -> toggleNumbersDropdown());
        findViewById(R.id.ib_call_from_chat).setOnClickListener(v -> {
            // Both buttons call the currently selected phone. The video button passes true as the
            // third argument.
            callManager.startOutgoingCall(phone, true, false);
        });
        findViewById(R.id.ib_video_call_from_chat).setOnClickListener(v -> {
            callManager.startOutgoingCall(phone, true, true);
        });

        status = findViewById(R.id.chatuser_status);

        phoneAdapter = new ArrayAdapter<>(this, R.layout.spinner_entry, new ArrayList<>());
        lvNumbers = findViewById(R.id.lvNumbers);
        lvNumbers.setAdapter(phoneAdapter);

        // Without both a name and a lookup key there are no contact numbers to load, so the phone
        // loader is dropped and only the given number is used. isResumed is raised early because
        // initContacts returns at once while the screen is not resumed.
        if (name == null || name.isEmpty() || uri == null || uri.isEmpty()) {
            LoaderManager.getInstance(this).destroyLoader(PHONE_LOADER_ID);
            tvContactName.setText(phone);
            isResumed = true;
            initContacts(Collections.singletonList(Utils.parseImNumber(phone)));
        } else {
            // The phone loader reads every number of the contact. onLoadFinished dedups them and
            // calls initContacts, usually after onResume has set isResumed.
            LoaderManager.getInstance(this).initLoader(PHONE_LOADER_ID, null, this);
        }

        // A row switches the selected number and login only when IM is available; without IM, a
        // tap just closes the dropdown.
        lvNumbers.setOnItemClickListener((parent, item, position, id) -> {
            if (isInstantMessagingAvailable) {
                updateSmsStatus(position);
            }
            toggleNumbersDropdown();
        });

        // The send button starts disabled. A saved draft for this number is restored and enables
        // it; onPause stores the draft.
        setButtonSendEnabled(false);
        String draft = historyRepository.getDraftByNumber(phone);
        if (!draft.isEmpty()) {
            etMessage.setText(draft);
            setButtonSendEnabled(true);
        }
        // Returning true consumes the long press, so the paste popup replaces the default
        // text-selection behavior.
        etMessage.setOnLongClickListener(v -> {
            showPasteMenu();
            return true;
        });

        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change, including restoring a draft or clearing after a send, sends a
                // typing notification for the current imLogin.
                messagingClient.sendTyping(new Contact(imLogin));
            }

            @Override
            public void afterTextChanged(Editable s) {
                setButtonSendEnabled(s.length() > 0);
            }
        });
        if (photoUri != null) {
            ((ImageView) findViewById(R.id.chatuser_icon)).setImageURI(Uri.parse(photoUri));
        }
        findViewById(R.id.btnBack).setOnClickListener(v -> {
            finish();
        });
        // A long press enters multi-select unless an action mode is already running or the row is
        // a deleted message. The resend button state comes from the pressed row, and
        // performItemClick checks that row and runs the click listener, which updates the count.
        lvMessages.setOnItemLongClickListener((parent, view, position, id) -> {
            if (actionMode != null || chatAdapter.isDeleted(view)) {
                return false;
            }
            lvMessages.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            listPosition = position;
            findViewById(R.id.edit_resend_button).setEnabled(hasMessagesToResend(position));
            actionMode = startSupportActionMode(new MultiChoiceCallback());
            lvMessages.performItemClick(view, position, id);
            return true;
        });
        // In action mode, the list in multiple-choice mode toggles the row's check, and this
        // handler refreshes the title and buttons. Otherwise a tap on a message row with an event
        // id and a nonzero size starts a file download, unless completed already equals 2.
        lvMessages.setOnItemClickListener((parent, view, position, id) -> {
            if (actionMode != null) {
                int count = lvMessages.getCheckedItemCount();

                enableButtons(count > 0);

                actionMode.setTitle(getString(R.string.messages_selected, count));
            } else {
                if (chatAdapter.getItemViewType(position) != ChatAdapter.ViewType.CALL.ordinal()) {
                    Cursor cursor = (Cursor) chatAdapter.getItem(position);
                    if (cursor != null) {
                        long eventId = cursor.getLong(cursor.getColumnIndex("event_id"));
                        int size = cursor.getInt(cursor.getColumnIndex("size"));
                        int completed = cursor.getInt(cursor.getColumnIndex("completed"));
                        if (completed != 2 && eventId != 0 && size != 0) {
                            messagingClient.downloadFile(eventId, size);
                        }
                    }
                }
            }
            listPosition = position;
        });

        // Dragging by touch turns off auto-scroll until the scroll state changes again. The
        // scroll-down button shows while rows remain below the visible ones: first 10, visible 8
        // and total 20 give 18 < 20, so it is shown.
        lvMessages.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                allowToScrollOnNewEvent = scrollState != SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean show = firstVisibleItem + visibleItemCount < totalItemCount;
                findViewById(R.id.bottom_scroll).setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
        findViewById(R.id.bottom_scroll).setOnClickListener(v -> scrollToBottom());

        // Online sets the online drawable. Offline also ends typing and formats the last-seen
        // time. The label is written only when no typing indicator is shown; otherwise the typing
        // timeout restores contactConnectionStatus later.
        contactStatusListener = (contact, online, lastSeen) -> {
            if (online) {
                status.setBackgroundResource(R.drawable.contact_status_online);
                contactConnectionStatus = getResources().getString(R.string.chat_message_activity_online);
            } else {
                isTyping = false;
                status.setBackgroundResource(R.drawable.contact_status_offline);
                contactConnectionStatus = getLastSeenFormattedStatus(System.currentTimeMillis(), lastSeen);
            }
            if (!isTyping) {
                tvContactStatus.setText(contactConnectionStatus);
            }
        };
        messagingClient.setContactStatusListener(contactStatusListener);
        messagingClient.setTypingListener(this::onTyping);

        // onNewEvent handles the profile data update, which may answer later than onResume.
        subscribeEvents();

        eventManager.raiseNewEvent(Constants.EVENT_IM_CLEAR_ALL);
    }

    /**
     * Ignores typing events from logins not in contactImIds. The first event shows the typing text
     * and schedules a restore after 2 s. Later events only keep isTyping true, so the restore
     * comes 2 s after the first event, not the last.
     */
    private void onTyping(Contact contact) {
        boolean found = false;
        for (String imLogin : contactImIds) {
            if (imLogin.equals(contact.getNativeContactId())) {
                found = true;
                break;
            }
        }
        if (!found) {
            return;
        }

        if (!isTyping) {
            tvContactStatus.setText(getString(R.string.chat_message_activity_typing));
            handler.postDelayed(() -> {
                if (isTyping) {
                    tvContactStatus.setText(contactConnectionStatus);
                    isTyping = false;
                }
            }, 2000);
        }
        isTyping = true;
    }

    /**
     * A future lastSeen is clamped to now, and 0 means offline with no time. Under one minute
     * gives "just now". Otherwise a different year prints the full date, the same day prints a
     * relative span in minutes, and the previous day of the year prints the yesterday form. For
     * example, now at 10:00 and lastSeen at 09:30 on the same day gives 30 minutes, so the
     * relative span is used. The last day of one year against the first day of the next counts as
     * a different year.
     */
    private String getLastSeenFormattedStatus(long now, long lastSeen) {
        if (lastSeen > now) {
            lastSeen = now;
        }
        if (lastSeen == 0) {
            return getResources().getString(R.string.chat_message_activity_offline);
        }
        String prefix = getResources().getString(R.string.chat_message_activity_last_seen) + " ";
        if (TimeUnit.MILLISECONDS.toMinutes(now - lastSeen) == 0) {
            return prefix + getResources().getString(R.string.chat_message_activity_just_now);
        } else {
            Calendar current = Calendar.getInstance();
            current.setTimeInMillis(now);
            Calendar last = Calendar.getInstance();
            last.setTimeInMillis(lastSeen);
            if (last.get(Calendar.YEAR) != current.get(Calendar.YEAR)) {
                return prefix + new SimpleDateFormat(String.format("dd MMMM yyyy '%s' HH:mm", getResources().getString(R.string.chat_message_activity_at)), Locale.getDefault()).format(last.getTime());
            } else {
                if (last.get(Calendar.DAY_OF_YEAR) == current.get(Calendar.DAY_OF_YEAR)) {
                    return prefix + DateUtils.getRelativeTimeSpanString(last.getTimeInMillis(), current.getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
                } else {
                    if (last.get(Calendar.DAY_OF_YEAR) == current.get(Calendar.DAY_OF_YEAR) - 1) {
                        return prefix + new SimpleDateFormat(String.format("'%s' '%s' HH:mm", getResources().getString(R.string.chat_message_activity_yesterday), getResources().getString(R.string.chat_message_activity_at)), Locale.getDefault()).format(last.getTime());
                    } else {
                        return prefix + new SimpleDateFormat(String.format("dd MMMM '%s' HH:mm", getResources().getString(R.string.chat_message_activity_at)), Locale.getDefault()).format(last.getTime());
                    }
                }
            }
        }
    }

    /**
     * scrollTo may only raise the indicator when the user is dragging, yet both indicators are
     * hidden here in either case.
     */
    private void scrollToBottom() {
        scrollTo(lvMessages.getCount() - 1);
        findViewById(R.id.bottom_scroll).setVisibility(View.GONE);
        findViewById(R.id.new_messages_status).setVisibility(View.GONE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The add-contact item is hidden when the current phone already matches an address-book
        // contact.
        if (AndroidContactOperations.findLookupKeyForContactByNumber(this, phone) != null) {
            menu.removeItem(R.id.item_add_contact);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void toggleNumbersDropdown() {
        if (findViewById(R.id.numbers_container).getVisibility() == View.VISIBLE) {
            findViewById(R.id.numbers_container).setVisibility(View.GONE);
        } else {
            findViewById(R.id.numbers_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * position must index into contacts, and the same index selects the login when contactImIds is
     * long enough. The SMS label shows for a number without an IM login, and initStatus restarts
     * polling for the new login.
     */
    private void updateSmsStatus(int position) {
        phone = contacts.get(position);
        lvNumbers.setItemChecked(position, true);
        if (contactImIds.size() > position) {
            imLogin = contactImIds.get(position);
            tvSms.setVisibility(imLoginGateway.isImLogin(imLogin) ? View.GONE : View.VISIBLE);
            initStatus();
        }
    }

    /**
     * Offered only for a plain-text clip. The first clip item replaces the whole field instead of
     * being inserted at the cursor.
     */
    private void showPasteMenu() {
        if (clipboardManager.hasPrimaryClip()) {
            ClipDescription description = requireNonNull(clipboardManager.getPrimaryClipDescription());
            if (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                PopupMenu popup = new PopupMenu(this, etMessage);
                popup.inflate(R.menu.paste_menu);
                popup.setOnMenuItemClickListener(item -> {
                    ClipData clipData = requireNonNull(clipboardManager.getPrimaryClip());
                    ClipData.Item itemAt = clipData.getItemAt(0);
                    etMessage.setText(itemAt.getText());
                    return true;
                });
                popup.show();
            }
        }
    }

    /**
     * For each login, queries unread, incoming, non-deleted messages from other remote ids and
     * logs them. Exceptions are printed, and the cursor is still closed in finally.
     */
    private void updateNewMessages() {
        for (String imLogin : contactImIds) {
            Cursor cursor = null;
            try {
                cursor = IMProviderHelper.queryMessages(this,
                        new String[]{"event_id", "remote_id"},
                        "is_new=? AND remote_id!=? AND incoming=? AND deleted=?",
                        new String[]{"1", imLogin, "1", "0"}, null);
                cursor.moveToFirst();
                for (CustomCallLog log : new ArrayList<>(historyRepository.getCallsLog())) {
                    if (log.getMissedCount() > 0 && !log.getRemoteClearUserName().equals(phone)) {
                        RtuLog.d("ChatMessageActivity.updateMessages: has missed call from " + log.getRemoteClearUserName());
                        break;
                    }
                }
                if (cursor.getCount() != 0) {
                    RtuLog.i("ChatMessageActivity.updateMessages: have unread messages");
                    cursor.moveToFirst();
                    do {
                        int id = cursor.getInt(0);
                        RtuLog.i("ChatMessageActivity.updateMessages: unread message from " + cursor.getString(1) + " with id " + id);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    IMProviderHelper.setMessagesNotificationUri(this, cursor);
                    cursor.close();
                }
            }
        }
    }

    /**
     * Returns until the screen is resumed. With IM, each number is looked up asynchronously and
     * each answer appends to the parallel lists in arrival order, not in the order of numbers. The
     * dropdown is filled once contacts holds as many entries as numbers. A failed lookup retries
     * that number after 1 s.
     */
    private void initContacts(final List<String> numbers) {
        if (!isResumed) {
            return;
        }

        if (isInstantMessagingAvailable) {
            final LinkedList<String> spinnerContacts = new LinkedList<>();
            for (String number : numbers) {
                imLoginGateway.getIMLogin(number, new ImLoginGateway.OnReadyListener() {
                    @Override
                    public void onSuccess(String key, String value) {
                        if (isResumed && numbers.contains(key)) {
                            // A dropdown label is "number (mobile)" when an IM login was found and
                            // "number (sms)" otherwise. contacts gets the normalized number for IM
                            // logins and the raw key otherwise, and contactImIds gets the login or
                            // the number.
                            spinnerContacts.add(spinnerContacts.size(), String.format("%s (%s)", key, getString(value == null ? R.string.message_sms : R.string.message_mobile)));
                            contacts.add(contacts.size(), value != null ? Utils.parseImNumber(key) : key);
                            contactImIds.add(contactImIds.size(), value != null ? value : key);

                            // Each answer refreshes history for the logins gathered so far; only
                            // the first answer uses the full load when it was requested.
                            if (requestHistory) {
                                refreshHistoryFull();
                                requestHistory = false;
                            } else {
                                refreshHistory();
                            }

                            // Runs once when the last answer arrives. For example, with numbers
                            // [A, B], if B answers first then contacts is [B, A], and the dropdown
                            // rows follow that order. runOnUiThread runs the block on the main
                            // thread, immediately when already there.
                            if (contacts.size() == numbers.size()) {
                                runOnUiThread(() -> {
                                    phoneAdapter.clear();
                                    phoneAdapter.addAll(spinnerContacts);
                                    phoneAdapter.notifyDataSetChanged();

                                    // A null phone or one missing from contacts selects the first
                                    // row.
                                    int index = phone == null ? 0 : contacts.indexOf(Utils.parseImNumber(phone));
                                    if (index == -1) {
                                        index = 0;
                                    }
                                    updateSmsStatus(index);

                                    findViewById(R.id.message_progress).setVisibility(View.GONE);

                                    updateCalls();

                                    // The observer and history loader start only after the lists
                                    // are complete, because the loader's selection is built from
                                    // contactImIds.
                                    initObserver();
                                });

                            }
                        }
                    }

                    @Override
                    public void onError() {
                        // The retry reuses this listener. A retry that fires while paused is
                        // dropped rather than rescheduled.
                        handler.postDelayed(() -> {
                            if (isResumed) {
                                imLoginGateway.getIMLogin(number, this);
                            }
                        }, 1000);
                    }
                });
            }
        } else {
            // Without IM, the raw numbers fill contacts and the dropdown, the checked row is an
            // exact match for phone or row 0, and contactImIds stays empty.
            List<String> num = new LinkedList<>(numbers);
            contacts.addAll(num);

            phoneAdapter.clear();
            phoneAdapter.addAll(num);
            phoneAdapter.notifyDataSetChanged();

            int index = phone == null ? 0 : numbers.indexOf(phone);
            if (index == -1) {
                index = 0;
            }

            lvNumbers.setItemChecked(index, true);

            findViewById(R.id.message_progress).setVisibility(View.GONE);

            updateCalls();

            initObserver();
        }
    }

    /**
     * Replaces any earlier observer. onChange(boolean) runs the unread query and then restarts the
     * history loader, so every provider change rebuilds the list with the current contactImIds.
     */
    private void initObserver() {

        if (historyObserver != null) {
            ChatActivity.this.getContentResolver().unregisterContentObserver(historyObserver);
        }

        historyObserver = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange) {
                onChange(selfChange, null);
                LoaderManager.getInstance(ChatActivity.this).restartLoader(HISTORY_LOADER_ID, null, ChatActivity.this);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Cursor cursor = null;
                try {
                    // One placeholder per login: two logins give "( remote_id!=? OR remote_id!=? )
                    // AND incoming=? AND is_new=? AND deleted=?" with args [l1, l2, "1", "1",
                    // "0"]. The number of placeholders must match the number of args.
                    StringBuilder selection = new StringBuilder("( remote_id!=?");
                    for (int i = 1; i < contactImIds.size(); i++) {
                        selection.append(" OR remote_id!=?");
                    }
                    selection.append(" ) AND incoming=? AND is_new=? AND deleted=?");
                    List<String> args = new ArrayList<>(contactImIds);
                    args.add("1");
                    args.add("1");
                    args.add("0");

                    cursor = IMProviderHelper.queryMessages(ChatActivity.this,
                            new String[]{"remote_id",
                                    "event_id"},
                            selection.toString(),
                            args.toArray(new String[]{}), null);
                    cursor.moveToFirst();

                    for (CustomCallLog log : new ArrayList<>(historyRepository.getCallsLog())) {
                        if (log.getMissedCount() > 0) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        IMProviderHelper.setMessagesNotificationUri(ChatActivity.this, cursor);
                        cursor.close();
                    }
                }
            }
        };

        // initLoader reuses an existing loader with the same id without calling onCreateLoader
        // again. A selection change therefore needs restartLoader, as in onChange.
        IMProviderHelper.registerMessagesObserver(this, true, historyObserver);
        LoaderManager.getInstance(this).initLoader(HISTORY_LOADER_ID, null, this);
    }

    /**
     * Dismissing the dialog keeps the window from outliving the activity. Clearing handler drops
     * pending retries, typing timeouts and refresh timers; statusHandler was already cleared in
     * onPause.
     */
    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        if (historyObserver != null) {
            ChatActivity.this.getContentResolver().unregisterContentObserver(historyObserver);
        }
        handler.removeCallbacksAndMessages(null);
        unsubscribeEvents();
        super.onDestroy();
    }

    /**
     * Sends over IM when the current login is an IM login, and otherwise as SMS to the selected
     * phone. The field is cleared even when empty, and listPosition becomes the last row as
     * counted before the new message loads.
     */
    private void onSendButton() {
        String msg = etMessage.getText().toString();
        if (!msg.isEmpty()) {
            isDeleted = false;
            if (imLoginGateway.isImLogin(imLogin)) {
                messagingClient.sendMessage(new Contact(imLogin), msg);
            } else {
                messagingClient.sendMessage(new Contact(phone, Contact.Type.SMS), msg);
            }
            historyRepository.deleteDraftByNumber(phone);
        }
        etMessage.setText("");
        listPosition = chatAdapter.getCount() - 1;
    }

    private void onAttachButton() {
        pickImage();
    }

    /**
     * The camera writes to a timestamped file under the external storage RTUClient folder, and
     * imageToUploadUri is overwritten on each call. The chooser offers the gallery picker plus the
     * camera as an extra initial intent.
     */
    private void pickImage() {
        List<Intent> cameraIntents = new ArrayList<>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageToUploadUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RTUClient", getString(R.string.temp_photo_name_with_date).replace("DATE", String.valueOf(System.currentTimeMillis()))));
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageToUploadUri);
        cameraIntents.add(captureIntent);

        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_PICK);
        Intent chooserIntent = Intent.createChooser(photoPickerIntent, getString(R.string.image_picker_title));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
        launchAddPhoto.launch(chooserIntent);
    }

    /**
     * Retries every 100 ms until the client is connected and the online listener has reported
     * online. isOnline is reset in onPause, and onDestroy drops a pending retry.
     */
    private void sendFile(Contact contact, String filePath) {
        if (messagingClient.isConnected() && isOnline) {
            RtuLog.i("sendFile: " + filePath);
            messagingClient.sendFile(contact, filePath);
        } else {
            handler.postDelayed(() -> sendFile(contact, filePath), 100);
        }
    }

    /**
     * Resolves a content URI to a file path through the media DATA column. loadInBackground runs
     * synchronously on the calling thread here. Returns null when there is no cursor or no row.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The history selection ORs one "remote_id=?" per login, so three logins give "remote_id=? OR
     * remote_id=? OR remote_id=?" with those logins as arguments. The phone query selects the
     * contact's numbers by lookup key.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == HISTORY_LOADER_ID) {
            StringBuilder selection = new StringBuilder("remote_id=?");
            for (int i = 1; i < contactImIds.size(); i++) {
                selection.append(" OR remote_id=?");
            }
            return IMProviderHelper.createMessagesLoader(this, null, selection.toString(), contactImIds.toArray(new String[]{}), null);
        } else {
            String selection = "lookup=?";
            return new CursorLoader(this, CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{CommonDataKinds.Phone.NUMBER, BaseColumns._ID}, selection,
                    new String[]{uri}, null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == HISTORY_LOADER_ID) {
            if (swipeLayout.isRefreshing())
                swipeLayout.setRefreshing(false);

            // setCursor reports whether the row count changed; a change counts as new content and
            // scrolls to the bottom.
            boolean countChanged = chatAdapter.setCursor(cursor);

            StringBuilder selection = new StringBuilder("( remote_id=?");
            for (int i = 1; i < contactImIds.size(); i++) {
                selection.append(" OR remote_id=?");
            }
            selection.append(" ) AND incoming=? AND is_new=?");
            List<String> args = new ArrayList<>(contactImIds);
            args.add("1");
            args.add("1");

            // With an unchanged count, the list still scrolls when the newest call is at least as
            // recent as the newest message. For example, last call 1000 and last message time 900
            // give true.
            boolean hasCallsWithNewTime;
            if (countChanged) {
                hasCallsWithNewTime = true;
            } else if (chatAdapter.getCount() > 0) {
                hasCallsWithNewTime = chatAdapter.getLastCall() >= chatAdapter.getLastTime();
            } else {
                hasCallsWithNewTime = false;
            }

            // Every unread incoming message with a server event id, oldest first, is marked read
            // for its remote id and type. Try-with-resources closes the cursor, and the status
            // text then replaces the "initializing" text.
            try (Cursor c = IMProviderHelper.queryMessages(this, new String[]{"remote_id",
                            "remote_id_type", "event_id", "is_new"},
                    selection.toString(), args.toArray(new String[]{}), "event_time ASC")) {
                while (c.moveToNext()) {
                    String rid = c.getString(0);
                    int rtype = c.getInt(1);
                    long eventId = c.getLong(2);
                    if (eventId != 0) {
                        messagingClient.markAsRead(eventId, new Contact(rid, Contact.Type.fromInt(rtype)));
                    }
                }
                tvContactStatus.setText(contactConnectionStatus);
            }
            // After a deletion with nothing new, the list goes back to listPosition; new content
            // always jumps to the bottom.
            if (isDeleted && !hasCallsWithNewTime) {
                scrollTo(listPosition);
            } else if (hasCallsWithNewTime) {
                scrollToBottom();
            }
        } else if (loader.getId() == PHONE_LOADER_ID) {
            // Numbers are normalized and deduplicated in cursor order, so two rows whose
            // normalized forms match give one dropdown entry.
            ArrayList<String> numbers = new ArrayList<>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String nextNumber = Utils.parseImNumber(cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
                if (!numbers.contains(nextNumber)) {
                    numbers.add(nextNumber);
                }
                cursor.moveToNext();
            }
            initContacts(numbers);
        }
    }

    /**
     * While the user drags, nothing moves. Only a request for the last row raises the new-messages
     * indicator, and other targets are ignored.
     */
    private void scrollTo(int position) {
        if (allowToScrollOnNewEvent) {
            lvMessages.setSelection(position);
        } else {
            if (position == lvMessages.getCount() - 1) {
                findViewById(R.id.new_messages_status).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chat_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions are ignored while the progress view is still visible, that is, before
        // initContacts has finished.
        if (findViewById(R.id.message_progress).getVisibility() == View.VISIBLE) {
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.item_add_contact:
                Intent addContactIntent = new Intent(this, InsertNewContactActivity.class);
                addContactIntent.setAction(Intent.ACTION_INSERT);
                addContactIntent.putExtra("phone", phone);
                startActivity(addContactIntent);
                return true;
            case R.id.item_remove_log:
                // On confirmation, removes the call records of this contact's numbers, marks each
                // login's messages deleted locally, asks the server to delete that history (as IM
                // or SMS), and closes the screen.
                DialogInterface.OnClickListener listener = (dialog, whatButton) -> {
                    ArrayList<CustomCallLog> deletedLogs = new ArrayList<>();
                    for (CustomCallLog log : historyRepository.getCallsLog()) {
                        if (show(log)) {
                            deletedLogs.add(log);
                        }
                    }
                    historyRepository.removeRecords(deletedLogs, onDBCallLogRemovedListener);
                    for (String imLogin : contactImIds) {
                        ContentValues cv = new ContentValues();
                        cv.put("deleted", 1);
                        IMProviderHelper.updateMessages(this, cv, "remote_id=?", new String[]{imLogin});
                        if (imLoginGateway.isImLogin(imLogin)) {
                            messagingClient.deleteContactsHistory(new Contact(imLogin));
                        } else {
                            messagingClient.deleteContactsHistory(new Contact(imLogin, Contact.Type.SMS));
                        }
                        finish();
                    }
                };

                // This case shows the dialog and then falls through to the superclass result
                // below.
                showDeleteDialog(listener);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * isResumed is raised first so that refreshHistory and the asynchronous callbacks proceed.
     * Each listener set here is cleared again in onPause.
     */
    @Override
    protected void onResume() {
        isResumed = true;
        updateImUi();
        isDeleted = false;
        updateCalls();
        clearSelection();
        refreshHistory();
        this.messagingClient.setHistoryDownloadedListener(this::refreshHistory);
        this.messagingClient.setOnlineListener(isOnline -> this.isOnline = isOnline);
        this.messagingClient.setTypingListener(this::onTyping);
        this.messagingClient.setContactStatusListener(contactStatusListener);
        historyRepository.setOnNewMissedCallsListener(onNewMissedCallsListener);
        super.onResume();
    }

    /**
     * Ends multi-select, stores the viewed calls and stops status polling. Resetting isOnline
     * makes a pending sendFile wait for a fresh online report. The draft is saved or deleted under
     * the currently selected phone.
     */
    @Override
    protected void onPause() {
        isResumed = false;
        if (actionMode != null) {
            actionMode.finish();
        }
        storeViewedCallLogs();
        statusHandler.removeCallbacksAndMessages(null);
        this.messagingClient.setHistoryDownloadedListener(null);
        this.messagingClient.setOnlineListener(null);
        this.messagingClient.setTypingListener(null);
        this.messagingClient.setContactStatusListener(null);
        this.historyRepository.setOnNewMissedCallsListener(null);
        isOnline = false;
        String text = etMessage.getText().toString();
        if (text.isEmpty()) {
            historyRepository.deleteDraftByNumber(phone);
        } else {
            historyRepository.saveDraftByNumber(text, phone);
        }
        super.onPause();
    }

    /**
     * Only call logs whose number belongs to this contact are stored as viewed.
     */
    private void storeViewedCallLogs() {
        List<CustomCallLog> callLogs = new ArrayList<>();
        for (CustomCallLog log : historyRepository.getCallsLog()) {
            if (show(log)) {
                callLogs.add(log);
            }
        }
        historyRepository.storeViewedCallLogs(callLogs);
    }

    /**
     * Only the profile-data update is handled; it re-applies the IM availability to the UI.
     */
    @Override
    public void onNewEvent(int action, Intent data) {
        switch (action) {
            case Constants.EVENT_RTU_PROFILE_DATA_UPDATED:
                updateImUi();
                break;
        }
    }

    /**
     * With IM, the input row is shown, pull-to-refresh is enabled and status polling starts.
     * Without IM, the input row is hidden and refresh is disabled, while the list stays visible.
     */
    private void updateImUi() {
        if (isInstantMessagingAvailable) {
            View messageContainer = findViewById(R.id.message_container);
            if (messageContainer != null) {
                messageContainer.setVisibility(View.VISIBLE);
            }
            View swipeRefresh = findViewById(R.id.swipe_refresh);
            if (swipeRefresh != null) {
                swipeRefresh.setVisibility(View.VISIBLE);
                swipeRefresh.setEnabled(true);
            }
            initStatus();
        } else {
            View messageContainer = findViewById(R.id.message_container);
            if (messageContainer != null) {
                messageContainer.setVisibility(View.GONE);
            }
            View swipeRefresh = findViewById(R.id.swipe_refresh);
            if (swipeRefresh != null) {
                swipeRefresh.setEnabled(false);
            }
        }
    }

    /**
     * The "initializing" status stays until onLoadFinished restores contactConnectionStatus.
     */
    private void refreshHistoryFull() {
        tvContactStatus.setText(getResources().getString(R.string.message_init));
        for (String imLogin : contactImIds) {
            if (imLoginGateway.isImLogin(imLogin)) {
                messagingClient.loadHistory(new Contact(imLogin), true);
            } else {
                messagingClient.loadHistory(new Contact(imLogin, Contact.Type.SMS), true);
            }
        }
    }

    /**
     * Without a connection, the method re-posts itself with no delay and retries on each main-loop
     * turn until connected or paused, since isResumed then turns false.
     */
    private void refreshHistory() {
        if (!isResumed) {
            return;
        }

        if (messagingClient.isConnected()) {
            for (String imLogin : contactImIds) {
                if (imLoginGateway.isImLogin(imLogin)) {
                    messagingClient.loadHistoryLite(new Contact(imLogin));
                } else {
                    messagingClient.loadHistoryLite(new Contact(imLogin, Contact.Type.SMS));
                }
            }
        } else {
            handler.post(this::refreshHistory);
        }
    }

    /**
     * The status dot is transparent until the first answer. Earlier polls are removed so only one
     * runs. Each run reads the current imLogin, requests its status and reschedules 20 s later
     * only while it is an IM login, so for an SMS number the poll ends after one run.
     */
    @SuppressLint("ResourceAsColor")
    private void initStatus() {
        if (isInstantMessagingAvailable) {
            status.setBackgroundColor(Color.TRANSPARENT);
            statusHandler.removeCallbacksAndMessages(null);
            statusHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (imLoginGateway.isImLogin(imLogin)) {
                        messagingClient.requestStatus(new Contact(imLogin));
                        statusHandler.postDelayed(this, STATUS_REQUEST_INTERVAL);
                    }
                }
            });
        }
    }

    /**
     * Does nothing before the adapter exists. Marks calls of each number as seen, clears missed
     * calls, and gathers this contact's calls sorted oldest first. The scroll check compares with
     * the adapter's previous last call, before setCalls: last call 500 and newest 700 gives a
     * scroll.
     */
    public void updateCalls() {
        if (chatAdapter != null) {
            for (String number : contacts) {
                String num = Utils.parseImNumber(number);
                historyRepository.markCallsAsSeen(num);
            }
            callManager.clearMissedCalls();
            List<SipCallLog> calls = new ArrayList<>();
            for (CustomCallLog log : historyRepository.getCallsLog()) {
                if (show(log)) {
                    calls.addAll(log.getCalls());
                }
            }
            Collections.sort(calls, (object1, object2) -> {
                long long1 = object1.getTimestamp();
                long long2 = object2.getTimestamp();
                return Long.compare(long1, long2);
            });

            boolean hasNewCallTime = calls.size() > 0 && chatAdapter.getLastCall() < calls.get(calls.size() - 1).getTimestamp();

            chatAdapter.setCalls(calls);

            if (hasNewCallTime) {
                scrollToBottom();
            }
        }
    }

    /**
     * A log belongs to this chat when its normalized remote number equals the normalized form of
     * any number in contacts.
     */
    private boolean show(CustomCallLog log) {
        for (String number : contacts) {
            String num = Utils.parseImNumber(number);
            if (log.getRemoteNormalizedNumber().equals(num)) {
                return true;
            }
        }
        return false;
    }

    private void showDeleteDialog(DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(getString(R.string.menu_delete_message));
        alertBuilder.setNegativeButton(getString(R.string.menu_delete_cancel), null);
        alertBuilder.setPositiveButton(getString(R.string.menu_delete_ok), listener);
        // The dialog is kept so onDestroy can dismiss it; cancel just closes it.
        dialog = alertBuilder.show();
    }

    @Override
    public void onBackPressed() {
        // Back closes the forward contact picker first and leaves the screen only when the picker
        // is not open.
        if (contactSelect) {
            contactSelect = false;
            contactSelectContainer.setVisibility(View.GONE);
        } else
            super.onBackPressed();
    }

    private void clearSelection() {
        lvMessages.clearChoices();
        lvMessages.requestLayout();
    }

    private void enableButtons(boolean actionsEnabled) {
        // Resend needs at least one checked row that hasMessagesToResend accepts; copy and forward
        // need any checked row.
        findViewById(R.id.edit_resend_button).setEnabled(actionsEnabled && hasMessagesToResend(-1));
        findViewById(R.id.edit_copy_button).setEnabled(actionsEnabled);
        findViewById(R.id.edit_forward_button).setEnabled(actionsEnabled);
    }

    /**
     * A pos of 0 or more checks that one row. A negative pos checks all checked rows. Rows with
     * is_new 1 count as resendable.
     */
    private boolean hasMessagesToResend(int pos) {
        if (pos >= 0) {
            //selected item at pos
            if (chatAdapter.getItemViewType(pos) == ChatAdapter.ViewType.CALL.ordinal())
                return false;
            Cursor cursor = (Cursor) chatAdapter.getItem(pos);
            return cursor.getInt(cursor.getColumnIndex("is_new")) == 1;
        } else {
            //selected any items of message list
            SparseBooleanArray checked = lvMessages.getCheckedItemPositions();
            for (int i = 0; i < lvMessages.getCount(); i++) {
                if (checked.get(i)) {
                    if (chatAdapter.getItemViewType(i) != ChatAdapter.ViewType.CALL.ordinal()) {
                        Cursor cursor = (Cursor) chatAdapter.getItem(i);
                        if (cursor.getInt(cursor.getColumnIndex("is_new")) == 1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * For each checked message row with is_new 1, and only when the current login is IM, the text
     * is read before the old row or event is deleted and then sent again. Call rows are skipped.
     */
    private void resendMessages(ActionMode mode) {
        SparseBooleanArray checked = lvMessages.getCheckedItemPositions();
        for (int i = 0; i < lvMessages.getCount(); i++) {
            if (checked.get(i)) {
                if (chatAdapter.getItemViewType(i) != ChatAdapter.ViewType.CALL.ordinal()) {
                    Cursor cursor = (Cursor) chatAdapter.getItem(i);
                    if (cursor.getInt(cursor.getColumnIndex("is_new")) == 1 && imLoginGateway.isImLogin(imLogin)) {
                        String message = cursor.getString(cursor.getColumnIndex("message_text"));
                        deleteMessage(cursor.getLong(cursor.getColumnIndex("event_id")), cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
                        messagingClient.sendMessage(new Contact(imLogin), message);
                        listPosition = chatAdapter.getCount() - 1;
                    }
                }
            }
        }
        mode.finish();
    }

    /**
     * Ids and logs are copied before the dialog because mode.finish below clears the checks. The
     * selection therefore ends at once, whether the user confirms or cancels.
     */
    private void deleteItems(ActionMode mode) {
        final List<long[]> tmp = new ArrayList<>();
        final List<CustomCallLog> logs = new ArrayList<>();

        SparseBooleanArray checked = lvMessages.getCheckedItemPositions();
        for (int i = 0; i < lvMessages.getCount(); i++) {
            if (checked.get(i)) {
                if (chatAdapter.getItemViewType(i) == ChatAdapter.ViewType.CALL.ordinal()) {
                    logs.add((CustomCallLog) chatAdapter.getItem(i));
                } else {
                    Cursor cursor = (Cursor) chatAdapter.getItem(i);
                    tmp.add(new long[]{cursor.getLong(cursor.getColumnIndex("event_id")), cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))});
                }
            }
        }

        DialogInterface.OnClickListener listener = (dialog, whatButton) -> {

            if (!logs.isEmpty()) {
                historyRepository.removeRecords(logs, onDBCallLogRemovedListener);
            }

            for (long[] ids : tmp) {
                deleteMessage(ids[0], ids[1]);
            }
            isDeleted = true;
            clearSelection();
            updateNewMessages();
            updateCalls();
        };

        showDeleteDialog(listener);
        mode.finish();
    }

    /**
     * The selector fragment fills the list container and records the picked phone. The apply
     * button hides the picker and forwards the text to that phone.
     */
    private void showContactSelect(String text) {
        contactSelect = true;
        contactSelectContainer = findViewById(R.id.select_contact_container);
        Toolbar toolbar = findViewById(R.id.contacts_select_toolbar);
        toolbar.setTitle(R.string.chat_edit_forward);
        ContactsSelectorFragment selector = ContactsSelectorFragment.getInstanceBuiltIn();
        getSupportFragmentManager().beginTransaction().replace(R.id.list_container, selector).commit();
        selector.setOnPhoneSelectedListener(phone -> selectedPhone = phone);
        findViewById(R.id.apply_transfer).setOnClickListener(v -> {
            contactSelectContainer.setVisibility(View.GONE);
            applyTransferTo(selectedPhone, text);
            contactSelect = false;
        });
        contactSelectContainer.setVisibility(View.VISIBLE);
    }

    /**
     * A sent message is deleted through its event id; an unsent one (event id 0) only by its own
     * row, as the event id 0 is shared by every unsent message.
     */
    private void deleteMessage(long eventId, long rowId) {
        if (eventId != 0) {
            messagingClient.deleteEvent(eventId);
        } else {
            IMProviderHelper.deleteMessages(this, BaseColumns._ID + "=?", new String[]{String.valueOf(rowId)});
        }
    }

    /**
     * The picked phone number is resolved to its IM login; a number without one gets nothing.
     */
    private void applyTransferTo(String phone, String text) {
        imLoginGateway.getIMLogin(phone, new ImLoginGateway.OnReadyListener() {
            @Override
            public void onSuccess(String number, String login) {
                if (imLoginGateway.isImLogin(login)) {
                    messagingClient.sendMessage(new Contact(login), text);
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Builds the text without dates, separating checked rows with newlines but adding none after
     * the list's last row. For example, size 3 with rows 0 and 2 checked gives "a\nc".
     */
    private void forwardMessages(ActionMode mode) {
        int size = lvMessages.getCount();
        if (size == 0) {
            return;
        }

        StringBuilder result = new StringBuilder();
        SparseBooleanArray checked = lvMessages.getCheckedItemPositions();
        for (int i = 0; i < size; i++) {
            if (checked.get(i) && chatAdapter.getItem(i) != null) {
                if (chatAdapter.getItemViewType(i) == ChatAdapter.ViewType.CALL.ordinal()) {
                    result.append(getMessage((SipCallLog) chatAdapter.getItem(i)));
                } else {
                    Cursor cursor = (Cursor) chatAdapter.getItem(i);
                    result.append(getMessage(cursor, false));
                }
                if (i < size - 1) {
                    result.append("\n");
                }
            }
        }

        showContactSelect(result.toString());

        mode.finish();
    }

    /**
     * Same joining as forwardMessages but with dates; the clip is labeled with the app name.
     */
    private void copyMessages(ActionMode mode) {
        int size = lvMessages.getCount();
        if (size == 0) {
            return;
        }

        StringBuilder result = new StringBuilder();
        SparseBooleanArray checked = lvMessages.getCheckedItemPositions();
        for (int i = 0; i < size; i++) {
            if (chatAdapter.getItem(i) != null && checked.get(i)) {
                if (chatAdapter.getItemViewType(i) == ChatAdapter.ViewType.CALL.ordinal()) {
                    result.append(getMessage((SipCallLog) chatAdapter.getItem(i)));
                } else {
                    Cursor cursor = (Cursor) chatAdapter.getItem(i);
                    result.append(getMessage(cursor, true));
                }
                if (i < size - 1) {
                    result.append("\n");
                }
            }
        }

        ClipData clip = ClipData.newPlainText(getString(R.string.app_name), result.toString());
        clipboardManager.setPrimaryClip(clip);

        mode.finish();
    }

    /**
     * Checks or unchecks every row, call rows included, then refreshes the title, the adapter and
     * the buttons.
     */
    private void selectAllActionMode(ActionMode mode, boolean selectAll) {
        for (int i = 0; i < lvMessages.getCount(); i++) {
            lvMessages.setItemChecked(i, selectAll);
        }
        mode.setTitle(getString(R.string.messages_selected, lvMessages.getCheckedItemCount()));
        chatAdapter.notifyDataSetChanged();

        enableButtons(selectAll);
    }

    /**
     * The pattern uses hh, which is the 12-hour clock. Incoming rows name the contact, or the
     * normalized phone when there is no name, and outgoing rows use the "me" string; withDate adds
     * a bracketed timestamp.
     */
    private String getMessage(Cursor cursor, boolean withDate) {
        String date = android.text.format.DateFormat.format("dd.MM.yyyy hh:mm:ss", new Date(cursor.getLong(cursor.getColumnIndex("event_time")))).toString();
        String sender;
        if (cursor.getInt(cursor.getColumnIndex("incoming")) == 1) {
            sender = name != null && !name.isEmpty() ? name + ":" : Utils.parseImNumber(phone) + ":";
        } else {
            sender = getString(R.string.message_copy_me);
        }
        String text = cursor.getString(cursor.getColumnIndex("message_text"));
        return withDate ? String.format("[%s] %s %s", date, sender, text) : String.format("%s %s", sender, text);
    }

    /**
     * The duration is split as seconds, so 125 gives 02:05. Non-outgoing calls are labeled missed
     * or incoming by Utils.isMissed.
     */
    private String getMessage(SipCallLog call) {
        String date = android.text.format.DateFormat.format("dd.MM.yyyy hh:mm:ss", new Date(call.getTimestamp())).toString();
        String textCall = call.getDirection().equals(CallDirection.Outgoing) ? getString(R.string.outgoing_call) : getString(Utils.isMissed(call) ? R.string.missed_call : R.string.incoming_call);
        int duration = call.getCallDuration();
        int min = duration / 60;
        int sec = duration % 60;
        return String.format(Locale.getDefault(), "[%s] %s: %02d:%02d", date, textCall, min, sec);
    }

    private void setButtonSendEnabled(boolean enabled) {
        if (enabled) {
            ibSend.setEnabled(true);
            ibSend.setImageAlpha(NO_TRANSPARENT);
        } else {
            ibSend.setEnabled(false);
            ibSend.setImageAlpha(SEMI_TRANSPARENT);
        }
    }

    /**
     * The action mode has no menu; its actions are buttons in edit_mode_container wired here. The
     * reset on destroy is posted to the list so it runs after the current event, and actionMode
     * stays non-null until then.
     */
    private final class MultiChoiceCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
            chatAdapter.editMode(true);
            findViewById(R.id.edit_reset).setOnClickListener(v -> selectAllActionMode(mode, false));

            findViewById(R.id.edit_select_all).setOnClickListener(v -> selectAllActionMode(mode, true));

            findViewById(R.id.edit_copy).setOnClickListener(v -> copyMessages(mode));

            findViewById(R.id.edit_forward).setOnClickListener(v -> forwardMessages(mode));

            findViewById(R.id.edit_resend).setOnClickListener(v -> resendMessages(mode));

            findViewById(R.id.edit_delete).setOnClickListener(v -> deleteItems(mode));

            findViewById(R.id.edit_mode_container).setVisibility(View.VISIBLE);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            lvMessages.post(() -> {
                findViewById(R.id.edit_mode_container).setVisibility(View.GONE);
                chatAdapter.editMode(false);
                actionMode = null;
                lvMessages.clearChoices();
            });
        }
    }
}

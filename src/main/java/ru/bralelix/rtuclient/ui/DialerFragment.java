/*
 * Runs a dial pad screen: a number is built in a text field from keypad buttons, clipboard paste,
 * a tapped contact or the last number in the call history, and then started as an audio or video
 * call through CallManager. mTextNumber holds a copy of the field text, and onTextChanged
 * refreshes it on every edit. Each edit also restarts a CursorLoader over the device's
 * phone-number table, filtered by that text. When the loader returns, checkData chooses whether to
 * show the matching contacts or an add-to-contacts button. The fragment subscribes to the event
 * bus in onCreate and unsubscribes in onDestroy. Profile update events reload the voicemail long
 * press on key 1 and show or hide the video call button.
 */
package ru.bralelix.rtuclient.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.FileNotFoundException;
import java.io.IOException;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.ListImageLoader;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.core.CallManager;
import ru.bralelix.rtuclient.core.SoftphoneEventListener;
import ru.bralelix.rtuclient.core.client.EventManager;
import ru.bralelix.rtuclient.data.gateways.RtuAccountGateway;
import ru.bralelix.rtuclient.data.repositories.history.HistoryRepository;
import ru.bralelix.rtuclient.model.RtuAccount;
import ru.bralelix.rtuclient.ui.adapters.DialerContactsAdapter;
import ru.bralelix.rtuclient.ui.adapters.VerticalDividerItemDecorator;
import ru.bralelix.rtuclient.ui.call.widget.DialpadButton;

/**
 * Acts as its own click, long-click, text watcher, loader callback and event listener, so the
 * shared handlers below tell their sources apart by view id or loader id.
 */
public class DialerFragment extends Fragment implements View.OnClickListener, TextWatcher, View.OnLongClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, SoftphoneEventListener {
    private static final String TAG = "DialerFragment";

    /***
     * Шина вызовов
     */
    private final CallManager callManager = SoftphoneApplication.Companion.getDi().getCallManager();

    /***
     * Репозиторий предыдущих вызовов
     */
    private final HistoryRepository historyRepository = SoftphoneApplication.Companion.getDi().getHistoryRepository();

    /***
     * Шина событий
     */
    private final EventManager eventManager = SoftphoneApplication.Companion.getDi().getEventManager();

    /***
     * Репозиторий аккаунтов
     */
    private final RtuAccountGateway rtuAccountGateway = SoftphoneApplication.Companion.getDi().getRtuAccountGateway();

    /**
     * Handler on the thread that creates the fragment; it is used only for the delayed contacts
     * reload that onResume posts and onPause removes.
     */
    private final Handler mHandler = new Handler();

    /**
     * Restarting the loader makes onCreateLoader build a new query from the current mTextNumber.
     */
    private final Runnable mRestartReloaderTask = () -> LoaderManager.getInstance(DialerFragment.this).restartLoader(ContactsQuery.QUERY_ID, null, DialerFragment.this);

    /**
     * Voicemail number taken from the account; updateVoiceMailView sets or clears it, and a long
     * press on key 1 dials it.
     */
    private String mVoiceMailNumber = "";
    /**
     * Copy of the number field's text, kept in step by onTextChanged. addToText and deleteText
     * splice this string rather than the Editable, and onCreateLoader filters contacts by it.
     */
    private String mTextNumber = "";

    private EditText mEdNumber;
    private DialpadButton mButton1;
    private Button bAddToContacts;
    private RecyclerView rvContacts;
    private DialerContactsAdapter mAdapter;
    private View buttonsContainer;
    private FloatingActionButton showKeyboard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribed before the view exists, so event handlers check their views for null.
        eventManager.subscribe(this);
        setHasOptionsMenu(true);
        // Tapping a contact row copies that row's number into the field, moves the cursor to its
        // end and brings the keypad back. Taps on positions at or past the cursor's row count are
        // ignored.
        mAdapter = new DialerContactsAdapter(this, getActivity(), (parent, v, position, id) -> {
            final Cursor cursor = mAdapter.getCursor();
            if (cursor == null || cursor.getCount() <= position) return;
            cursor.moveToPosition(position);
            final String contactNumber = cursor.getString(ContactsQuery.PHONE);
            if (contactNumber.isEmpty()) return;
            mEdNumber.setText(contactNumber);
            mEdNumber.setSelection(contactNumber.length());
            showDialer(true);
        });
        mAdapter.showIndexes(false);
        // initLoader reuses an existing loader with this id, for example after a configuration
        // change, and otherwise creates one through onCreateLoader.
        LoaderManager.getInstance(this).initLoader(ContactsQuery.QUERY_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialer_tab, container, false);
        // The noncommercial label is hidden when this resource integer is 0.
        if (getResources().getInteger(R.integer.show_noncommercial_text) == 0)
            v.findViewById(R.id.tvNCV).setVisibility(View.GONE);

        // Zero also gets a long press, which inserts '+' (see onLongClick).
        DialpadButton button = v.findViewById(R.id.zero);
        button.setOnClickListener(this);
        button.setOnLongClickListener(this);
        mButton1 = v.findViewById(R.id.one);
        mButton1.setOnClickListener(this);
        // The voicemail icon starts out visible; updateVoiceMailView later sets it from the
        // account.
        mButton1.setVoiceMailIconVisibility(true);
        v.findViewById(R.id.two).setOnClickListener(this);
        v.findViewById(R.id.three).setOnClickListener(this);
        v.findViewById(R.id.four).setOnClickListener(this);
        v.findViewById(R.id.five).setOnClickListener(this);
        v.findViewById(R.id.six).setOnClickListener(this);
        v.findViewById(R.id.seven).setOnClickListener(this);
        v.findViewById(R.id.eight).setOnClickListener(this);
        v.findViewById(R.id.nine).setOnClickListener(this);
        v.findViewById(R.id.star).setOnClickListener(this);
        v.findViewById(R.id.pound).setOnClickListener(this);
        View callAudio = v.findViewById(R.id.btCallAudio);
        View callVideo = v.findViewById(R.id.btCallVideo);
        callAudio.setOnClickListener(this);
        callVideo.setOnClickListener(this);
        View b = v.findViewById(R.id.btDel);
        b.setOnClickListener(this);
        b.setOnLongClickListener(this);
        mEdNumber = v.findViewById(R.id.edNumber);
        // Every change to the field reaches onTextChanged, which keeps mTextNumber in step and
        // refreshes the contact list.
        mEdNumber.addTextChangedListener(this);
        // TYPE_NULL keeps the soft keyboard from appearing; text enters only through the keypad
        // buttons, paste and code.
        mEdNumber.setInputType(InputType.TYPE_NULL);

        showKeyboard = v.findViewById(R.id.fab_show_keyboard);
        // The floating button only brings the keypad back; showDialer hides the button again at
        // the same time.
        showKeyboard.setOnClickListener(view -> showDialer(true));

        // A long press on the field opens its context menu, whose paste entry onCreateContextMenu
        // builds from the clipboard.
        View.OnLongClickListener paste =
                view -> {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.openContextMenu(mEdNumber);
                    }
                    return true;
                };

        registerForContextMenu(mEdNumber);
        mEdNumber.setOnLongClickListener(paste);

        bAddToContacts = v.findViewById(R.id.llAddToContacts);
        bAddToContacts.setOnClickListener(this);
        buttonsContainer = v.findViewById(R.id.buttons_container);
        rvContacts = v.findViewById(R.id.contacts);
        rvContacts.setLayoutManager(new LinearLayoutManager(getContext()));
        // When a scroll of the contact list comes to rest, the keypad collapses and the floating
        // button appears, giving the list more room.
        rvContacts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    showDialer(false);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        rvContacts.setAdapter(mAdapter);
        VerticalDividerItemDecorator decorator = new VerticalDividerItemDecorator(
                requireContext(),
                (int) getResources().getDimension(R.dimen.recycler_divider_start_margin),
                (int) getResources().getDimension(R.dimen.index_bar_width));
        rvContacts.addItemDecoration(decorator);
        return v;
    }

    /**
     * The keypad and the floating button are never visible together: showing one hides the other.
     */
    private void showDialer(boolean show) {
        buttonsContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            showKeyboard.hide();
        } else {
            showKeyboard.show();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The paste entry is added only if the clipboard's first plain-text item is still
        // non-empty after trimming, Utils.normalizeNumberForCall and the strip step below. The
        // cleaned text becomes the menu header, so the user sees what would be pasted.
        if (view.getId() == R.id.edNumber) {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboard.hasPrimaryClip() &&
                    clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {

                CharSequence pasteData;
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                pasteData = item.getText();
                if (pasteData != null) {
                    String str = pasteData.toString().trim();
                    str = Utils.normalizeNumberForCall(str);
                    // Keeps only digits, '+', '*' and '#'; for example, stripping ' 8 (495) 12-34
                    // ' gives '84951234'.
                    str = str.replaceAll("[^0-9+*#]+", "");
                    if (!str.isEmpty()) {
                        menu.setHeaderTitle(str);
                        menu.add(Menu.NONE, R.id.edNumber, Menu.NONE, R.string.dialer_menu_paste);
                    }
                }
            }
        } else {
            super.onCreateContextMenu(menu, view, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // Reads the clipboard again at selection time and replaces the whole field with its
        // stripped text. This path does not call normalizeNumberForCall, so the result can differ
        // from the menu header.
        if (item.getItemId() == R.id.edNumber) {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip() &&
                    clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {

                CharSequence pasteData;
                ClipData.Item clipItem = clipboard.getPrimaryClip().getItemAt(0);
                pasteData = clipItem.getText();
                if (pasteData != null) {
                    String str = pasteData.toString().trim();
                    str = str.replaceAll("[^0-9+*#]+", "");
                    // mTextNumber is set before setText; onTextChanged then sets it again and
                    // restarts the contacts loader.
                    mTextNumber = str;
                    mEdNumber.setText(str);
                    mEdNumber.setSelection(str.length());
                }
            }
            // The paste item is reported as handled even if the clipboard changed and nothing was
            // pasted.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.one:
                addToText("1");
                break;
            case R.id.two:
                addToText("2");
                break;
            case R.id.three:
                addToText("3");
                break;
            case R.id.four:
                addToText("4");
                break;
            case R.id.five:
                addToText("5");
                break;
            case R.id.six:
                addToText("6");
                break;
            case R.id.seven:
                addToText("7");
                break;
            case R.id.eight:
                addToText("8");
                break;
            case R.id.nine:
                addToText("9");
                break;
            case R.id.zero:
                addToText("0");
                break;
            case R.id.btCallAudio:
                performCall(false);
                break;
            case R.id.btCallVideo:
                performCall(true);
                break;
            case R.id.star:
                addToText("*");
                break;
            case R.id.pound:
                addToText("#");
                break;
            case R.id.btDel:
                deleteText();
                break;
            // Opens InsertNewContactActivity with ACTION_INSERT, passing the current field text as
            // the phone extra.
            case R.id.llAddToContacts: {
                Intent intent = new Intent(getActivity(), InsertNewContactActivity.class)
                        .setAction(Intent.ACTION_INSERT);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, mEdNumber.getText().toString());
                startActivity(intent);
            }
            break;
        }

        // Runs after every click, so it fires on the key that completes this fixed service code.
        // It toggles trace logging, shows an alert for the new state and clears the field.
        if (mEdNumber.getText().toString().equalsIgnoreCase("*#3622535647#")) {
            if (!RtuLog.traceEnabled()) {
                RtuLog.startTraceLog();
                Utils.showAlert(getActivity(), "Trace enabled!");
            } else {
                Utils.showAlert(getActivity(), "Trace disabled!");
                RtuLog.disableMessageTrace();
            }
            mEdNumber.setText("");
        }
    }

    /***
     * Совершить вызов
     * @param withVideo true - начать с видео
     */
    private void performCall(boolean withVideo) {
        // With an empty field the call buttons do not dial. They fill in the last number from
        // history, so a second press calls it; a null from history is ignored by addToText.
        if (mEdNumber.getText().toString().isEmpty()) {
            addToText(historyRepository.getLastNumber());
            return;
        }
        // The field is cleared only when the callback reports success; after a failure the number
        // stays for a retry.
        callManager.startOutgoingCall(mEdNumber.getText().toString(), true, withVideo, result -> {
            if (result)
                mEdNumber.setText("");
        });
    }

    /**
     * Edits mTextNumber using the field's selection. With a bare cursor it removes the character
     * before the cursor; with a selection it removes the selected range. For example, '12345' with
     * the cursor at 3 becomes '1245' with the cursor at 2; with 1..4 selected it becomes '15' with
     * the cursor at 1.
     */
    private void deleteText() {
        if (mTextNumber.isEmpty()) return;
        int start = mEdNumber.getSelectionStart();
        int end = mEdNumber.getSelectionEnd();
        if (start == end) {
            // A bare cursor at position 0 has nothing before it to delete.
            if (start == 0) {
                return;
            }
            mTextNumber = mTextNumber.substring(0, start - 1) + mTextNumber.substring(start);
        } else {
            mTextNumber = mTextNumber.substring(0, start) + mTextNumber.substring(end);
        }
        mEdNumber.setText(mTextNumber);
        if (start != 0) {
            if (start == end) {
                mEdNumber.setSelection(start - 1);
            } else {
                mEdNumber.setSelection(start);
            }
        } else {
            mEdNumber.setSelection(start);
        }
    }

    /**
     * Replaces the selected range of mTextNumber with the given text, or inserts it at the cursor,
     * and puts the cursor after the inserted text. For example, '123' with the cursor at 1 plus
     * '9' gives '1923' with the cursor at 2.
     */
    private void addToText(String number) {
        if (number == null) return;
        int start = mEdNumber.getSelectionStart();
        int end = mEdNumber.getSelectionEnd();
        String text = mTextNumber.subSequence(0, start) +
                number + mTextNumber.subSequence(end, mTextNumber.length());
        // setText fires onTextChanged, which refreshes mTextNumber before the cursor is set.
        mEdNumber.setText(text);
        mEdNumber.setSelection(start + number.length());
    }

    /**
     * Sets phone number for dialing
     *
     * @param number to set
     */
    void setEditNumber(String number) {
        // Clearing first resets mTextNumber and the cursor to 0 through onTextChanged, so the new
        // number replaces the old one instead of being spliced into it.
        mEdNumber.setText("");
        addToText(number);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mTextNumber = s.toString();
        // Restarting on every edit means the contact list follows each keystroke, paste or clear.
        LoaderManager.getInstance(this).restartLoader(ContactsQuery.QUERY_ID, null, this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onLongClick(final View v) {
        // A long press on delete clears the whole field, and a long press on zero inserts '+'.
        // Returning true consumes the press, so no click follows.
        if (v.getId() == R.id.btDel) {
            mEdNumber.setText("");
        } else if (v.getId() == R.id.zero) {
            addToText("+");
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a reload still pending from onResume, so it cannot run while the fragment is
        // paused.
        mHandler.removeCallbacks(mRestartReloaderTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdded() && getActivity() != null) {
            // Resyncs mTextNumber from the field, then schedules a contacts reload 3000 ms later.
            mTextNumber = mEdNumber.getText().toString();
            mHandler.postDelayed(mRestartReloaderTask, 3000);
        }
        updateButtons();
        updateVoiceMailView();
    }

    /***
     * Обновление иконки вызова с видео
     */
    private void updateButtons() {
        if (isAdded() && getView() != null) {
            View callVideo = getView().findViewById(R.id.btCallVideo);
            // The video call button follows callManager.videoAvailable; updateButtons does nothing
            // while the view is absent.
            if (!callManager.videoAvailable()) {
                callVideo.setVisibility(View.GONE);
            } else {
                callVideo.setVisibility(View.VISIBLE);
            }
        }
    }


    @Nullable
    private Bitmap loadContactPhotoThumbnail(Uri photoData) {
        // Decodes a thumbnail from a content URI. It returns null when the fragment is not
        // attached, the stream cannot be found or reading fails.
        if (!isAdded() || getActivity() == null) return null;
        try {
            return ListImageLoader.decodeSampledBitmapFromDescriptor(
                    getActivity().getContentResolver().openInputStream(photoData));
        } catch (FileNotFoundException e) {
            if (SoftphoneApplication.Companion.isDebug())
                Log.d(TAG, "Contact photo thumbnail not found for contact " + photoData
                        + ": " + e.toString());
            return null;
        } catch (IOException e) {
            if (SoftphoneApplication.Companion.isDebug())
                Log.d(TAG, "Contact photo thumbnail not found for contact " + photoData
                        + ": " + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the single contacts loader id is supported; any other id is logged and rejected
        // with an exception.
        if (id != ContactsQuery.QUERY_ID) {
            String s = "onCreateLoader - incorrect ID provided (" + id + ")";
            Log.e(TAG, s);
            throw new IllegalArgumentException(s);
        }
        Uri baseUri;
        // Non-null text, even empty, goes through the filter URI. The text is URL-encoded so
        // characters such as '+', '*' and '#' travel as one path segment. CONTENT_URI is used only
        // when the text is null.
        if (mTextNumber != null) {
            baseUri = Uri.withAppendedPath(ContactsQuery.FILTER_URI, Uri.encode(mTextNumber));
        } else {
            baseUri = ContactsQuery.CONTENT_URI;
        }

        return new CursorLoader(getActivity(),
                baseUri,
                ContactsQuery.PROJECTION,
                ContactsQuery.SELECTION,
                null,
                ContactsQuery.SORT_ORDER);
    }

    /**
     * Gives the new cursor to the adapter, then picks what to show. No matches with typed text
     * shows the add-to-contacts button. No matches and no text hides both. Matches with text show
     * the list. Matches with empty text hide both and log an error.
     */
    private void checkData(Cursor data) {
        mAdapter.swapCursor(data);
        int contacts = data != null ? data.getCount() : 0;
        if ((contacts == 0) && !mTextNumber.isEmpty()) {
            rvContacts.setVisibility(View.GONE);
            bAddToContacts.setVisibility(View.VISIBLE);
        } else if (contacts == 0) {
            rvContacts.setVisibility(View.GONE);
            bAddToContacts.setVisibility(View.GONE);
        } else if (contacts > 0 && !mTextNumber.isEmpty()) {
            rvContacts.setVisibility(View.VISIBLE);
            bAddToContacts.setVisibility(View.GONE);
        } else {
            RtuLog.e(TAG, "contacts load failed");
            rvContacts.setVisibility(View.GONE);
            bAddToContacts.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == ContactsQuery.QUERY_ID) {
            checkData(data);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (loader.getId() == ContactsQuery.QUERY_ID) {
            // This is called when the last Cursor provided to onLoadFinished()
            // above is about to be closed.  We need to make sure we are no
            // longer using it.
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void onNewEvent(int event, Intent data) {
        // Only profile data updates are handled; they can change the voicemail number and video
        // availability.
        if (event == Constants.EVENT_RTU_PROFILE_DATA_UPDATED) {
            updateVoiceMailView();
            updateButtons();
        }
    }

    private void updateVoiceMailView() {
        // The account arrives through the listener. Key 1 gets a long press that dials voicemail
        // only when the account has a number; otherwise the icon and the long press are removed.
        // mButton1 is null-checked because this also runs from events received before the view
        // exists.
        rtuAccountGateway.getAccount(new RtuAccountGateway.OnReadyListener() {
            @Override
            public void onSuccess(RtuAccount account) {
                String voiceMail = account.getVoiceMailNumber();
                if (mButton1 != null) {
                    if (!TextUtils.isEmpty(voiceMail)) {
                        mButton1.setVoiceMailIconVisibility(true);
                        mVoiceMailNumber = voiceMail;
                        mButton1.setOnLongClickListener(view -> {
                            // Returning false leaves the long press unconsumed.
                            callManager.startOutgoingCall(mVoiceMailNumber, false, false);
                            return false;
                        });
                    } else {
                        mButton1.setVoiceMailIconVisibility(false);
                        mVoiceMailNumber = "";
                        mButton1.setOnLongClickListener(null);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // On failure the voicemail icon is hidden, the long press dropped and the stored
                // number cleared.
                if (mButton1 != null) {
                    mButton1.setVoiceMailIconVisibility(false);
                    mButton1.setOnLongClickListener(null);
                }
                mVoiceMailNumber = "";
            }
        });
    }

    @Override
    public void onDestroy() {
        // Pairs with the subscribe in onCreate.
        eventManager.unsubscribe(this);
        super.onDestroy();
    }

    /**
     * Query constants for the phone-number table. The column index constants below must match the
     * order of PROJECTION; for example, PHONE = 3 points at NUMBER.
     */
    public interface ContactsQuery {
        // An identifier for the loader
        int QUERY_ID = 1;

        // A content URI for the phone numbers table
        Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        /**
         * onCreateLoader appends the encoded typed text to this URI to filter phone rows.
         */
        Uri FILTER_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI;
        // Only rows with a non-empty number, whatever characters it starts with.
        String SELECTION = ContactsContract.CommonDataKinds.Phone.NUMBER + "<>''";

        /**
         * Rows are sorted by the contact's primary sort key.
         */
        String SORT_ORDER = ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY;

        // The query projection (columns to fetch from the provider)
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
        };

        // The column index for the _ID column
        int ID = 0;
        // The column index for the LOOKUP_KEY column
        int LOOKUP_KEY = 1;
        // The column index for the DISPLAY_NAME column
        int DISPLAY_NAME = 2;
        /**
         * Index of NUMBER in PROJECTION; it is read when a contact row is tapped.
         */
        int PHONE = 3;
        // The column index for the PHOTO_THUMBNAIL_URI column
        int PHOTO_THUMBNAIL_DATA = 4;

        // The column index for the SORT_KEY_PRIMARY column
        int SORT_KEY = 5;
    }

}

/*
 * Shows one device contact from a contact Uri: its photo, name, phone numbers and company, with
 * edit, delete, favorite and ringtone actions and an online-status indicator for contacts with
 * instant messaging. setContact restarts cursor loaders, and their results arrive in
 * onLoadFinished. The raw-contacts result fills mRtuclientIds with raw contacts of this app's
 * account type, then restarts the phone load so numbers can be matched against that map. Matched
 * numbers seed mPhones, which initStatus polls every 30 seconds through the IM login gateway and
 * the messaging client; mContactStatusListener receives the replies and recolours the indicator.
 * Edit and delete act on the entries of mRtuclientIds and ask the user to pick one when there are
 * several.
 */
package ru.bralelix.rtuclient.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bralelix.rtu.im.core.Contact;
import org.bralelix.rtu.im.messaging.MessagingServiceClient;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.ListImageLoader;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.core.CallManager;
import ru.bralelix.rtuclient.core.MusicSelector;
import ru.bralelix.rtuclient.core.SoftphoneEventListener;
import ru.bralelix.rtuclient.core.client.EventManager;
import ru.bralelix.rtuclient.data.gateways.ImLoginGateway;
import ru.bralelix.rtuclient.data.gateways.RtuAccountGateway;
import ru.bralelix.rtuclient.model.AndroidContactOperations;
import ru.bralelix.rtuclient.model.RtuAccount;
import ru.bralelix.rtuclient.model.RtuClientContact;
import ru.bralelix.rtuclient.ui.adapters.PhonesAdapter;

/**
 * This fragment shows a person's details and has options like edit, delete, favorite and
 * ringtone selection.
 *
 * If the fragment was provided a contact Uri to view through newInstance(Uri), this information is
 * displayed. Else, an empty view is shown.
 */
public class ContactDetailFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SoftphoneEventListener {


    private static final String TAG = ContactDetailFragment.class.getSimpleName();

    // Static value for startActivityForResult
    public static final int EDIT_REQUEST = 101;

    /**
     * Key under which the contact Uri is kept in both the fragment arguments (newInstance) and the
     * saved instance state, so both read paths in onActivityCreated use the same key.
     */
    public static final String EXTRA_CONTACT_URI =
            "com.example.android.contactslist.ui.EXTRA_CONTACT_URI";
    /**
     * Extra read from the result Intent of EDIT_REQUEST in onActivityResult; its value is compared
     * with FLAG_DELETED and FLAG_EDITED, and any other value, or none, is ignored.
     */
    public static final String EXTRA_FLAG = "flag";
    public static final String EXTRA_STATUS = "ru.mfisoft.rtuprototype.status";
    public final static String FLAG_DELETED = "deleted";
    public final static String FLAG_EDITED = "edited";

    /**
     * Polling period in milliseconds: 30 * 1000 = 30,000 ms, so initStatus requests statuses again
     * every 30 seconds.
     */
    private static final long STATUS_INTERVAL = 30 * 1000;

    private boolean mIsTwoPaneLayout;
    private Uri mContactUri;

    private ImageView mImageView;
    private PhonesAdapter mAdapter;

    /**
     * Both handlers are created in onCreate with the no-argument Handler constructor, so they post
     * to the looper of the thread running the fragment lifecycle.
     */
    public Handler mHandler;
    /**
     * Carries only the repeating initStatus run; initStatus clears all of its callbacks before
     * each pass, so at most one run is pending at a time.
     */
    private Handler mStatusHandler;

    private ListImageLoader mImageLoader;

    /**
     * Set to the hosting activity in onActivityCreated.
     */
    public Context mContext;
    private TextView mEmptyView;
    private TextView mFavoriteAction;
    /**
     * Lookup key of the contact, filled from the detail query in onLoadFinished.
     */
    public String mLookup;

    private Button mDeleteAction;

    /**
     * These menu item references stay null until onCreateOptionsMenu has run, which is why
     * setContact, setupFavoriteActions and setChangeRingtoneOptionVisibility check them for null
     * first.
     */
    private MenuItem mFavoriteContactMenuItem;
    private MenuItem mUnfavoriteContactMenuItem;
    private MenuItem mEditContactMenuItem;
    private MenuItem mDeleteContactMenuItem;
    private MenuItem mChangeRingtoneMenuItem;
    private MenuItem mRemoveRingtoneMenuItem;

    public TextView mContactName;

    private ListView mNumbersList;

    /**
     * Mirrors the provider's STARRED column: it is set from the detail query and flipped locally
     * by toggleFavorite, so the UI changes before any reload.
     */
    private boolean mIsStarred;

    // Self-defined constant for gettings starting  activities for results.
    public static final int CHANGE_RINGTONE = 102;

    /**
     * Raw contacts of this contact that belong to the app's account type, keyed by raw contact id;
     * each value keeps the first matching phone data row. One entry lets edit and delete act
     * directly, several make them ask the user, and none hides these actions.
     */
    private Map<Long, RtuClientId> mRtuclientIds = new HashMap<>();
    /**
     * Every phone number loaded for this contact, with no filter by raw contact; deleteContact
     * passes the set to clearDisplayNameCacheByNumbers and then empties it.
     */
    private HashSet<String> mAffectedNumbers = new HashSet<>();
    /**
     * Online flag per key. Phone numbers of RTU raw contacts start as false when loaded;
     * initStatus walks the keys, and the status listener writes into the map and treats any true
     * value as online.
     */
    private HashMap<String, Boolean> mPhones = new HashMap<>();

    /**
     * Indicator view whose background switches between the online and offline drawables;
     * updateImUi shows or hides it.
     */
    private View mStatus;
    /**
     * Largest non-zero time seen in an offline report; it only ever increases.
     */
    private long mTime;

    /**
     * Created with the view, set on the application-wide messaging client in onResume and cleared
     * in onPause, so the client never keeps a left screen.
     */
    private MessagingServiceClient.ContactStatusListener mContactStatusListener;
    /**
     * Dependencies taken from the application-wide container when the fragment is constructed;
     * onCreate hands the call manager and both gateways to the adapter.
     */
    private final CallManager callManager = SoftphoneApplication.Companion.getDi().getCallManager();
    private final EventManager eventManager = SoftphoneApplication.Companion.getDi().getEventManager();
    private final ImLoginGateway imLoginGateway =
            SoftphoneApplication.Companion.getDi().getImLoginGateway();

    private final RtuAccountGateway rtuAccountGateway =
            SoftphoneApplication.Companion.getDi().getRtuAccountGateway();

    /**
     * Snapshot of the values of mRtuclientIds, rebuilt before each use. Dialog click handlers
     * index into it with the chosen position, so it must stay in the order of the items array that
     * was shown.
     */
    private ArrayList<RtuClientId> mValues;
    private boolean mIsSupportFavoriteContacts;

    /**
     * The Uri goes into the arguments rather than a field so it survives fragment recreation;
     * onActivityCreated reads it back when there is no saved state.
     */
    public static ContactDetailFragment newInstance(Uri contactUri) {
        final ContactDetailFragment fragment = new ContactDetailFragment();
        // Supply contact Uri input as an argument.
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_CONTACT_URI, contactUri);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loader 1 reads the name, star flag and lookup key of the contact row itself. The index
     * constants below are positions in PROJECTION and must follow its order.
     */
    public interface ContactDetailQuery {
        int QUERY_ID = 1;

        final static String[] PROJECTION = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.STARRED,
                ContactsContract.Contacts.LOOKUP_KEY,
        };


        final static int ID = 0;
        final static int DISPLAY_NAME = 1;
        final static int STARRED = 2;
        final static int LOOKUP_KEY = 3;
    }

    /**
     * A set of projection numbers that are used to query the ContactsProvider for the phone
     * numbers of a contact.
     */
    public interface ContactPhoneQuery {
        // Query ID
        int QUERY_ID = 3;

        // The query projection (columns to fetch from the provider)
        final static String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID
        };

        // The query selection for phone entries.
        final static String SELECTION =
                ContactsContract.Data.MIMETYPE + "='" +
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";

        /**
         * Column positions that match the PROJECTION order. RAW_CONTACT_ID lets each number be
         * tied back to an entry of mRtuclientIds.
         */
        final static int ID = 0;
        final static int PHONE_NUMBER = 1;
        final static int TYPE = 2;
        final static int LABEL = 3;
        final static int RAW_CONTACT_ID = 4;
    }

    /**
     * A set of projection numbers that are used to query the companies of a contact.
     */
    public interface ContactCompanyQuery {
        // Query ID
        int QUERY_ID = 4;

        // The query projection (columns to fetch from the provider)
        final static String[] PROJECTION = {
                ContactsContract.Data._ID,
                ContactsContract.CommonDataKinds.Organization.DATA
        };

        // The query selection for organization entries.
        final static String SELECTION =
                ContactsContract.Data.MIMETYPE + "='" +
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'";

        /**
         * Only COMPANY is read, and onLoadFinished uses only the first organization row.
         */
        final static int ID = 0;
        final static int COMPANY = 1;
    }

    /**
     * A set of projection numbers that are used to query the DB to get rawID and dataID.
     */
    public interface ContactRawContactsQuery {
        // Query ID (Cursor Loader)
        int QUERY_ID = 7;
        // The query projection (columns to fetch from the provider)
        final static String[] PROJECTION = {
                ContactsContract.Data._ID,
                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.SYNC1
        };
        /**
         * A null selection returns every data row of the contact, of any MIME type; onLoadFinished
         * filters the rows by account type, MIME type and SYNC1.
         */
        final static String SELECTION = null;
        final static int ID = 0;
        final static int RAW_CONTACT_ID = 1;
        final static int ACCOUNT_TYPE = 2;
        final static int DISPLAY_NAME = 3;
        final static int MIME_TYPE = 4;
        final static int SYNC1 = 5;
    }

    /**
     * {@link android.provider.ContactsContract.CommonDataKinds.StructuredPostal} entries contain
     * detailed address
     * information that can be shown as an address. This query fetches
     * the list of addresses.
     */
    public interface ContactAddressQuery {
        // Query ID
        int QUERY_ID = 2;

        // The query projection (columns to fetch from the provider)
        final static String[] PROJECTION = {
                ContactsContract.CommonDataKinds.StructuredPostal._ID,
                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.LABEL
        };


        // The query selection for postal address entries.
        final static String SELECTION =
                ContactsContract.Data.MIMETYPE + "='" +
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'";

        final static int ID = 0;
        final static int ADDRESS = 1;
        final static int TYPE = 2;
        final static int LABEL = 3;
    }

    /**
     * The framework needs a public no-argument constructor to recreate fragments; newInstance
     * supplies the Uri through the arguments instead.
     */
    public ContactDetailFragment() {
    }

    /**
     * Must run after onCreate and onCreateView, because mImageLoader, mImageView and mEmptyView
     * are used without null checks. restartLoader, unlike initLoader, discards earlier results, so
     * an edited or different contact is queried afresh; onActivityResult relies on this after an
     * edit.
     */
    public void setContact(Uri contactUri) {
        mContactUri = contactUri;

        if (contactUri != null) {
            // Displays a thumbnail of the selected contact. If a thumbnail doesn't exist
            // an outline of a person is displayed.

            mImageLoader.displayImage(contactUri, mImageView);
            mImageView.setVisibility(View.VISIBLE);

            mEmptyView.setVisibility(View.GONE);

            // Shows the Edit menu item (if it exists)
            if (mEditContactMenuItem != null) {
                mEditContactMenuItem.setVisible(true);
            }

            // Queries for contact's details
            LoaderManager.getInstance(this)
                    .restartLoader(ContactDetailQuery.QUERY_ID, null, this);

            // Queries for contact's phones
            LoaderManager.getInstance(this)
                    .restartLoader(ContactPhoneQuery.QUERY_ID, null, this);

            // Queries for contact's companies
            LoaderManager.getInstance(this)
                    .restartLoader(ContactCompanyQuery.QUERY_ID, null, this);

            // Queries for contact's raw contacts
            LoaderManager.getInstance(this)
                    .restartLoader(ContactRawContactsQuery.QUERY_ID, null, this);

        } else {
            // Don't display the contact's photo
            mImageView.setVisibility(View.GONE);
            // Display an empty view
            mEmptyView.setVisibility(View.VISIBLE);
            
            if (mContactName != null) {
                mContactName.setText("");
            }

            // Disables display of the Edit menu item
            if (mEditContactMenuItem != null) {
                mEditContactMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Called when the Fragment is visible to the user. Refreshes the ringtone, favorite
     * and messaging state and subscribes to events.
     */
    @Override
    public void onResume() {
        // Favorite and ringtone controls are refreshed from mIsStarred and the provider each time
        // the screen resumes, for example on returning from the ringtone picker.
        setChangeRingtoneOptionVisibility();
        setupFavoriteActions();
        updateImUi();
        super.onResume();
        // The event subscription and the status listener are undone in onPause, so events and
        // status reports reach only a resumed screen.
        eventManager.subscribe(this);
        ((SoftphoneApplication) requireContext().getApplicationContext()).getMessagingClient()
                .setContactStatusListener(mContactStatusListener);
    }

    /**
     * Keeps the menu pair and the inline favorite text in step with mIsStarred. Exactly one of
     * favorite and unfavorite is visible, and the inline action shows the unfavorite text with a
     * grey star when the contact is starred. The menu part is skipped until the menu exists, but
     * mFavoriteAction is used unguarded, so the view must already be created.
     */
    private void setupFavoriteActions() {
        if (mFavoriteContactMenuItem != null && mUnfavoriteContactMenuItem != null) {
            if (isFavoriteContact()) {
                mFavoriteContactMenuItem.setVisible(false);
                mUnfavoriteContactMenuItem.setVisible(true);
            } else {
                mFavoriteContactMenuItem.setVisible(true);
                mUnfavoriteContactMenuItem.setVisible(false);
            }
        }
        if (isFavoriteContact()) {
            mFavoriteAction.setText(R.string.menu_unfavorite_string);
            mFavoriteAction.setTextColor(getResources().getColor(R.color.grayed_text_color));
            mFavoriteAction.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_star_border_grayed_24dp, 0, 0, 0);
        } else {
            mFavoriteAction.setText(R.string.menu_favorite_string);
            mFavoriteAction.setTextColor(getResources().getColor(R.color.general_text_color));
            mFavoriteAction.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_star_border_general_24dp, 0, 0, 0);
        }
    }

    /**
     * Asks the account gateway whether instant messaging is available. If it is, the status view
     * is shown and initStatus starts polling; if it is not, or on error, the view is hidden. The
     * adapter is refreshed in every branch.
     */
    private void updateImUi() {
        rtuAccountGateway.getAccount(new RtuAccountGateway.OnReadyListener() {
            @Override
            public void onSuccess(RtuAccount account) {
                if (account.isInstantMessagingAvailable()) {
                    mStatus.setVisibility(View.VISIBLE);
                    mAdapter.notifyDataSetChanged();
                    initStatus();
                } else {
                    mStatus.setVisibility(View.GONE);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Exception e) {
                mStatus.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        eventManager.unsubscribe(this);
        ((SoftphoneApplication) requireContext().getApplicationContext()).getMessagingClient()
                .setContactStatusListener(null);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Resources resources = getResources();
        // Gets whether or not the ContactDetailFragment is displayed as part of a two-pane
        // layout or a single pane layout
        mIsTwoPaneLayout = resources.getBoolean(R.bool.has_two_panes);

        mHandler = new Handler();
        mStatusHandler = new Handler();

        // Adds this Fragment as a OptionsMenu contributor.
        setHasOptionsMenu(true);

        // The adapter receives this fragment and the gateways; its rows come later from setPhones
        // and setCompanies in onLoadFinished.
        mAdapter = new PhonesAdapter(this, callManager, imLoginGateway, rtuAccountGateway);
        // processBitmap is overridden so the shared image loader decodes this contact's photo
        // through loadContactPhoto; the Object passed in is the Uri that setContact gives to
        // displayImage.
        mImageLoader =
                new ListImageLoader(
                        getActivity(),
                        getResources()
                                .getDrawable(R.drawable.ic_contact_picture_180_holo_light)) {
                    @Override
                    protected Bitmap processBitmap(Object data) {
                        return loadContactPhoto((Uri) data);
                    }
                };
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the detail view
        final View detailView = inflater.inflate(R.layout.contact_detail_fragment, container, false);
        // Sets up the toolbar as the action bar
        Toolbar toolbar = detailView.findViewById(R.id.toolbar);
        // Title and subtitle are emptied; the contact name is shown in mContactName instead.
        toolbar.setTitle("");
        toolbar.setSubtitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // The casts require the host activity to be an AppCompatActivity. The toolbar becomes its
        // action bar with an up arrow.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        mImageView = detailView.findViewById(R.id.contact_image);
        mEmptyView = detailView.findViewById(android.R.id.empty);

        mContactName = detailView.findViewById(R.id.contact_name);
        mContactName.setVisibility(View.VISIBLE);
        mNumbersList = detailView.findViewById(R.id.contact_details_list);
        mNumbersList.setAdapter(mAdapter);

        mFavoriteAction = detailView.findViewById(R.id.favorite_action);
        // The inline favorite and delete actions run the same methods as the matching menu items.
        mFavoriteAction.setOnClickListener(view -> toggleFavorite());

        mDeleteAction = detailView.findViewById(R.id.contact_del_button);
        mDeleteAction.setOnClickListener(view -> deleteContact());

        mStatus = detailView.findViewById(R.id.contact_status);

        // Runs for each status report while the screen is resumed. The reported state is stored in
        // mPhones under the contact's native id, and the indicator shows online if this report or
        // any stored entry is online. An offline report with time 0 leaves the background
        // unchanged. A non-zero time sets the offline drawable and raises mTime if newer: reports
        // (offline, 500) then (offline, 300) leave mTime at 500.
        mContactStatusListener = (contact, isOnline, time) -> {
            // A report can arrive after the fragment is detached; returning early avoids touching
            // its views then.
            if (isDetached()) {
                return;
            }

            mPhones.put(contact.getNativeContactId(), isOnline);

            if (isOnline || mPhones.containsValue(true)) {
                mStatus.setBackgroundResource(R.drawable.contact_status_online);
            } else {
                if (time != 0) {
                    if (time > mTime) {
                        mTime = time;
                    }
                    mStatus.setBackgroundResource(R.drawable.contact_status_offline);
                }
            }
        };

        return detailView;
    }

    /**
     * With one raw contact, it is marked for deletion at once, with no confirmation. With several,
     * a dialog lists their raw display names, and the chosen one is marked and removed from both
     * mRtuclientIds and mValues. Cached names for all loaded numbers are cleared after a delete.
     * The activity finishes if mValues is empty when this method ends, which with one raw contact
     * happens straight away. Returns true so the menu event counts as handled.
     */
    private boolean deleteContact() {
        mValues = new ArrayList<>(mRtuclientIds.values());
        if (getActivity() != null) {
            if (mValues.size() == 1) {
                AndroidContactOperations.markToDeleteContact(getActivity(), String.valueOf(mValues.get(0).rawId));
                AndroidContactOperations.clearDisplayNameCacheByNumbers(mAffectedNumbers);
                mValues.remove(0);
                mAffectedNumbers.clear();

            } else {
                String[] items = new String[mValues.size()];
                int index = 0;
                for (RtuClientId value : mValues) {
                    items[index++] = value.getRawDisplayName(getActivity());
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(items, (dialog, which) -> {
                    String id = String.valueOf(mValues.get(which).rawId);
                    AndroidContactOperations.markToDeleteContact(getActivity(), id);
                    // remove the contact
                    for (Map.Entry<Long, RtuClientId> entry : mRtuclientIds.entrySet()) {
                        if (mValues.get(which).rawId.equals(entry.getValue().rawId)) {
                            mRtuclientIds.remove(entry.getKey());
                            mValues.remove(which);
                            break;
                        }
                    }
                    AndroidContactOperations.clearDisplayNameCacheByNumbers(mAffectedNumbers);
                    mAffectedNumbers.clear();

                    dialog.dismiss();
                });
                builder.create().show();
            }
            if (mValues.size() == 0)
                getActivity().finish();
        }

        return true;
    }

    /**
     * Cancels any queued pass first. For each key in mPhones it asks the IM login gateway for a
     * login and, when one comes back, requests that login's status from the messaging client;
     * replies return through mContactStatusListener. It then schedules itself again after
     * STATUS_INTERVAL. Because cancelling comes first, calls from updateImUi and from the phone
     * load replace the chain rather than add to it. When the fragment is detached or has no
     * activity, it returns after cancelling, which ends the chain.
     */
    private void initStatus() {

        mStatusHandler.removeCallbacksAndMessages(null);

        if (isDetached() || getActivity() == null) {
            return;
        }

        for (String phone : mPhones.keySet()) {
            imLoginGateway.getIMLogin(phone, new ImLoginGateway.OnReadyListener() {
                @Override
                public void onSuccess(String nativeContactId, String imLogin) {
                    // The callback can arrive after the user has left; these checks keep
                    // getContext from being used without an activity.
                    if (!isDetached() && getActivity() != null) {
                        if (imLogin != null) {
                            ((SoftphoneApplication) getContext().getApplicationContext())
                                    .getMessagingClient().requestStatus(new Contact(imLogin));
                        }
                    }
                }

                @Override
                public void onError() {
                }
            });
        }
        mStatusHandler.postDelayed(() -> initStatus(), STATUS_INTERVAL);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();

        // If savedInstanceState is not null, uses the Uri value stored in the Bundle.
        if (savedInstanceState == null) {

            // Gets the contact's Uri from the arguments
            final Uri contactUri = (getArguments() != null) ?
                    (Uri) getArguments().getParcelable(EXTRA_CONTACT_URI) : null;

            // A null Uri, from missing arguments, sends setContact into its empty-view branch.
            setContact(contactUri);

        } else {
            setContact((Uri) savedInstanceState.getParcelable(EXTRA_CONTACT_URI));
        }
    }

    /**
     * Called when an activity launched here (contact editing or ringtone selection) exits.
     *
     * @param requestCode The request code sent to the child Activity
     * @param resultCode If the child Activity was successful, resultCode will be set to
     * Result_OK
     * @param data The Intent returned by the child Activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == EDIT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

                /*
                 * If deleted, finish the activity.
                 *
                 * If edited, set the contact Uri, and retrieve the contact's details with
                 * a new query
                 */
                if (data != null) {

                    String flag = data.getStringExtra(EXTRA_FLAG);
                    if (flag != null) {
                        if (flag.equals(FLAG_DELETED)) {
                            getActivity().finish();
                        } else if (flag.equals(FLAG_EDITED)) {
                            setContact(mContactUri);
                        }
                    }
                }
            }
        } else if (requestCode == CHANGE_RINGTONE) {
            // The picked ringtone Uri is saved as the contact's personal ringtone through Utils,
            // and the menu titles are then re-read from the provider.
            if (resultCode == Activity.RESULT_OK) {
                Uri ringtone = data.getData();
                Utils.setPersonalRingtone(getActivity(), ringtone, mContactUri);
                setChangeRingtoneOptionVisibility();
            }
        }
    }

    /*
     * Stores the contact Uri in this Fragment's saved instance state bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_CONTACT_URI, mContactUri);
    }

    /**
     * Edit and delete return true here, while the ringtone and favorite branches fall through to
     * super.onOptionsItemSelected. For edit, a single raw contact opens the editor for its data id
     * with EDIT_REQUEST, so onActivityResult sees the outcome. Several raw contacts open a
     * chooser, and the picked data id is opened with startRtuClientEditActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) {
            return false;
        }
        final int itemId = item.getItemId();
        // The snapshot is taken before any dialog is built, so a clicked position maps to the
        // entry that was shown at that position.
        mValues = new ArrayList<>(mRtuclientIds.values());

        if (itemId == R.id.menu_edit_contact) {
            if (mValues.size() == 1) {
                AndroidContactOperations.startRtuClientEditActivityForResult(this, mValues.get(0).dataId, EDIT_REQUEST);
            } else {
                String[] items = new String[mValues.size()];
                int index = 0;
                for (RtuClientId value : mValues) {
                    items[index++] = value.getRawDisplayName(getActivity());
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(items, (dialog, which) -> {
                    String id = mValues.get(which).dataId;
                    AndroidContactOperations.startRtuClientEditActivity(getActivity(), id);
                    dialog.dismiss();
                });
                builder.create().show();
            }
            return true;
        } else if (itemId == R.id.menu_delete_contact) {
            return deleteContact();
        } else if (itemId == R.id.menu_change_ringtone) {
            MusicSelector.startActivityForResult(this, CHANGE_RINGTONE);
        } else if (itemId == R.id.menu_remove_ringtone) {
            // The remove item passes null as the ringtone, then setChangeRingtoneOptionVisibility
            // re-reads the provider to retitle and hide items.
            Utils.setPersonalRingtone(getActivity(), null, mContactUri);
            setChangeRingtoneOptionVisibility();
        } else if (itemId == R.id.menu_favorite || itemId == R.id.menu_unfavorite) {
            toggleFavorite();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the inverse of mIsStarred as STARRED ("1" when currently unstarred, "0" when starred)
     * to the contact Uri. It then flips mIsStarred and refreshes both favorite controls without
     * waiting for the detail loader.
     */
    private void toggleFavorite() {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.STARRED, mIsStarred ? "0" : "1");
        getActivity().getContentResolver().update(mContactUri, values, null, null);
        // Each of the contact's own raw contacts is marked as edited, so the sync sends the star.
        mValues = new ArrayList<>(mRtuclientIds.values());
        for (RtuClientId value : mValues) {
            AndroidContactOperations.markToEditContact(getActivity(), value.rawId);
        }

        mIsStarred = !mIsStarred;
        setupFavoriteActions();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so a contact that disappeared while this screen was stopped makes
        // it close.
        checkIfContactExist();
    }

    /**
     * Acts only when there is exactly one RTU raw contact: if its data row no longer yields a
     * contact from getRtuClientContact, this activity finishes and PhoneActivity is started.
     * mRtuclientIds is filled by the raw-contacts loader, so before that load has delivered, the
     * check does nothing.
     */
    private void checkIfContactExist() {
        mValues = new ArrayList<>(mRtuclientIds.values());
        if (mValues.size() == 1) {
            // The data row Uri is built as Data.CONTENT_URI, a slash and the stored data id.
            if (AndroidContactOperations.getRtuClientContact(getActivity(), Uri.parse(ContactsContract.Data.CONTENT_URI + "/" + mValues.get(0).dataId)) == null) {
                getActivity().finish();
                Intent intent = new Intent(getActivity(), PhoneActivity.class);

                RtuLog.d("startActivity(): ContactDetailFragment: checkIfContactExists() " + intent.toString());

                getActivity().startActivity(intent);
            }
        }
    }

    private boolean isFavoriteContact() {
        return mIsStarred;
    }

    /**
     * Creates the options menu for this fragment.
     *
     * @param menu The options menu in which items are placed.
     * @param inflater The MenuInflater used to inflate the menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs again whenever onLoadFinished calls invalidateOptionsMenu, so visibility follows
        // the latest mIsStarred and mRtuclientIds. With no RTU raw contact, edit, delete (menu
        // item and inline button) and both ringtone items are hidden. Otherwise edit and delete
        // are shown, set/change ringtone appears only when the contact has a phone number, and the
        // remove item follows isRingtoneSet.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contact_detail_menu, menu);

        mFavoriteContactMenuItem = menu.findItem(R.id.menu_favorite);
        mUnfavoriteContactMenuItem = menu.findItem(R.id.menu_unfavorite);
        mEditContactMenuItem = menu.findItem(R.id.menu_edit_contact);
        mDeleteContactMenuItem = menu.findItem(R.id.menu_delete_contact);
        mChangeRingtoneMenuItem = menu.findItem(R.id.menu_change_ringtone);
        mRemoveRingtoneMenuItem = menu.findItem(R.id.menu_remove_ringtone);
        setupFavoriteActions();
        if (mRtuclientIds.isEmpty()) {
            mEditContactMenuItem.setVisible(false);
            mDeleteContactMenuItem.setVisible(false);
            mDeleteAction.setVisibility(View.GONE);
            mChangeRingtoneMenuItem.setVisible(false);
            mRemoveRingtoneMenuItem.setVisible(false);
        } else {
            mEditContactMenuItem.setVisible(true);
            mDeleteContactMenuItem.setVisible(true);
            mDeleteAction.setVisibility(View.VISIBLE);
            if (hasPhoneNumber()) {
                mChangeRingtoneMenuItem.setVisible(true);
            } else {
                mChangeRingtoneMenuItem.setVisible(false);
            }
            setChangeRingtoneOptionVisibility();
        }
    }

    /**
     * Queries the contact Uri with all columns and returns true on the first row whose
     * HAS_PHONE_NUMBER parses to a value above 0. A null cursor or no rows give false, and the
     * cursor is closed in finally even if parsing throws.
     */
    private boolean hasPhoneNumber() {
        boolean hasPhoneNumber = false;
        Cursor cursor = getActivity().getContentResolver().query(mContactUri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                            hasPhoneNumber = true;
                            break;
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return hasPhoneNumber;
    }

    /**
     * Each id maps to a CursorLoader on mContactUri. The detail query reads the contact row; the
     * other queries read its data directory (mContactUri plus Contacts.Data.CONTENT_DIRECTORY),
     * filtered by MIME type where a selection is given. An unknown id or a missing activity yields
     * null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (getActivity() == null)
            return null;
        switch (id) {
            case ContactDetailQuery.QUERY_ID:
                // Returns a new CursorLoader for querying the contact's details.
                return new CursorLoader(
                        getActivity(),
                        mContactUri,
                        ContactDetailQuery.PROJECTION,
                        null,
                        null,
                        null);
            case ContactPhoneQuery.QUERY_ID:
                Uri phoneUri = Uri.withAppendedPath(mContactUri,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                return new CursorLoader(
                        getActivity(),
                        phoneUri,
                        ContactPhoneQuery.PROJECTION,
                        // Selects only phone numbers
                        ContactPhoneQuery.SELECTION,
                        null,
                        null);
            case
                    ContactCompanyQuery.QUERY_ID:
                Uri companyUri = Uri.withAppendedPath(mContactUri,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                return new CursorLoader(
                        getActivity(),
                        companyUri,
                        ContactCompanyQuery.PROJECTION,
                        // Selects only company
                        ContactCompanyQuery.SELECTION,
                        null,
                        null);
            case
                    ContactAddressQuery.QUERY_ID:
                Uri addressUri = Uri.withAppendedPath(mContactUri,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                return new CursorLoader(
                        getActivity(),
                        addressUri,
                        ContactAddressQuery.PROJECTION,
                        // Selects only postal addresses
                        ContactAddressQuery.SELECTION,
                        null,
                        null);

            case ContactRawContactsQuery.QUERY_ID:
                Uri rawContactUri = Uri.withAppendedPath(mContactUri,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                return new CursorLoader(
                        getActivity(),
                        rawContactUri,
                        ContactRawContactsQuery.PROJECTION,
                        ContactRawContactsQuery.SELECTION,
                        null,
                        null);
            default:
                return null;
        }
    }

    /**
     * Results are dropped once no contact is set. Loaders can deliver in any order; the
     * raw-contacts branch restarts the phone loader so numbers are matched against a filled
     * mRtuclientIds.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mContactUri == null) {
            return;
        }
        switch (loader.getId()) {
            case ContactDetailQuery.QUERY_ID:
            if (cursor != null && cursor.moveToFirst()) {
                // Loads the contact's display name
                final String displayName = cursor.getString(ContactDetailQuery.DISPLAY_NAME);
                final String isStarred = cursor.getString(ContactDetailQuery.STARRED);
                // STARRED holds 0 or 1. Only the string "1" counts as starred, so a null value
                // counts as not starred.
                mIsStarred = "1".equals(isStarred);
                if (mContactName != null) {
                    mContactName.setText(displayName);
                }
                mLookup = cursor.getString(ContactDetailQuery.LOOKUP_KEY);

                if (getActivity() != null) {
                    // Rebuilding the menu reruns onCreateOptionsMenu, which applies the new star
                    // state.
                    getActivity().invalidateOptionsMenu();
                }
            }
            break;
            case ContactRawContactsQuery.QUERY_ID:
                if (cursor != null && cursor.moveToFirst()) {
                   do {
                       final long contactId = cursor.getLong(ContactRawContactsQuery.RAW_CONTACT_ID);
                       final String dataID = cursor.getString(ContactRawContactsQuery.ID);
                       final String accountName = cursor.getString(ContactRawContactsQuery.ACCOUNT_TYPE);
                       final String displayName = cursor.getString(ContactRawContactsQuery.DISPLAY_NAME);
                       final String type = cursor.getString(ContactRawContactsQuery.MIME_TYPE);
                       final String sync1 = cursor.getString(ContactRawContactsQuery.SYNC1);
                       // A row is kept only if its raw contact is of this app's account type, the
                       // row is a phone row, and SYNC1 is not the marker for a non-RTU contact (a
                       // null SYNC1 passes). For raw id 42 with phone rows 100 and 101, only the
                       // first row seen is stored, so 42 maps to data id 100.
                       if (getString(R.string.account_type).equals(accountName) &&
                               type.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) &&
                               (sync1 == null || !sync1.equals(RtuClientContact.CUSTOM_GUID_FOR_NON_RTU_CONTACT))) {
                           if (mRtuclientIds.get(contactId) == null) {
                               mRtuclientIds.put(contactId, new RtuClientId(contactId, dataID, displayName));
                               // The menu is rebuilt only when a new raw id is added, so further
                               // rows of the same raw contact do not rebuild it.
                               Objects.requireNonNull(getActivity()).invalidateOptionsMenu();
                           }
                       }
                   }  while (cursor.moveToNext());
                }

                // setContact also started the phone loader, which may already have finished while
                // mRtuclientIds was empty; restarting it here makes its raw-id match see this
                // load's result.
                LoaderManager.getInstance(this).restartLoader(ContactPhoneQuery.QUERY_ID, null, this);
                break;
            case ContactPhoneQuery.QUERY_ID:
                // Local map keyed by number, so the same number on several rows becomes one
                // adapter entry carrying the label of the last row read. Entries are built from
                // its key set, whose order HashMap does not define.
                HashMap<String, String> phones = new HashMap<>();
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        final int type = cursor.getInt(ContactPhoneQuery.TYPE);
                        final String customLabel = cursor.getString(ContactPhoneQuery.LABEL);

                        // getTypeLabel turns the numeric type into a localized label, using
                        // customLabel for the custom type.
                        final CharSequence label =
                                ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                        getResources(), type, customLabel);
                        final String phoneNumber = cursor.getString(ContactPhoneQuery.PHONE_NUMBER);

                            final Long rtuClientRawId = cursor.getLong(ContactPhoneQuery.RAW_CONTACT_ID);
                            // Only numbers of RTU raw contacts enter mPhones and so take part in
                            // status polling; every number is still listed in the adapter.
                            if (mRtuclientIds.get(rtuClientRawId) != null) {
                                mPhones.put(phoneNumber, false);
                            }
                        phones.put(phoneNumber, label.toString());
                        // a delete from this screen clears the cached names of these numbers
                        mAffectedNumbers.add(phoneNumber);
                    } while (cursor.moveToNext());

                }
                // Polling restarts with the updated mPhones keys; initStatus cancels the previous
                // chain first.
                initStatus();
                List<PhonesAdapter.Entry> entries = new ArrayList<>();
                for (String phone : phones.keySet()) {
                    // Each entry carries the label and the number; the third argument is true for
                    // every phone row.
                    entries.add(new PhonesAdapter.Entry(phones.get(phone),
                            phone, true));
                }
                mAdapter.setPhones(entries);
                break;
            case
                    ContactCompanyQuery.QUERY_ID:
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first organization row is read. A null or empty company sets an
                    // empty company list, while no rows at all leave the adapter's companies
                    // untouched.
                    final String company = cursor.getString(ContactCompanyQuery.COMPANY);

                    List<PhonesAdapter.Entry> companies = new ArrayList<>();
                    if (!TextUtils.isEmpty(company)) {
                        companies.add(new PhonesAdapter.Entry(getString(R.string.company),company));
                    }
                    mAdapter.setCompanies(companies);
                }
                break;
        }
    }

    /**
     * Returns the screen's largest dimension
     */
    private int getLargestScreenDimension() {
        // Reads the default display's size in pixels and returns the larger side, so a 1080 by
        // 2340 display gives 2340 in either orientation.
        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int height = metrics.heightPixels;
        final int width = metrics.widthPixels;
        return height > width ? height : width;
    }

    /**
     * Loaded rows are copied into lists and maps in onLoadFinished and no cursor is kept, so there
     * is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Defines a class that represents a rtu client contact id.
     */
    public static class RtuClientId {
        /**
         * rawId is a boxed Long; deleteContact compares it with equals, which compares the values.
         */
        final Long rawId;
        final String dataId;
        final String displayName;

        /**
         * The constructor.
         *
         * @param rawId the raw contact id.
         */

        RtuClientId(long rawId, String dataId, String displayName) {
            this.dataId = dataId;
            this.rawId = rawId;
            this.displayName = displayName;
        }

        /**
         * Queries RawContacts/{rawId} for the primary and alternative display names and returns
         * the one that matches the alternative-sort setting. With no cursor, no row or a null name
         * it returns the literal "(null)", so the chooser dialogs always get a non-null item.
         */
        String getRawDisplayName(Context ctx) {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, String.valueOf(rawId));
            String[] projection = new String[] {
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE,
            };
            final Cursor cursor = ctx.getContentResolver().query(lookupUri, projection, null, null, null);
            String displayName = null;
            try {
                if (cursor != null  && cursor.moveToFirst()) {
                    if (SoftphoneApplication.Companion.getDi().getSettingsRepository().getUseAlternativeContactsSort())
                        displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE));
                    else
                        displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                }
            } finally {
                Utils.closeCursor(cursor);
            }
            if (displayName == null) {
                displayName = "(null)";
            }
            return displayName;
        }
    }

    /**
     * Loads a contact's photo and returns the result as a {@link Bitmap}.
     * @param contactUri A contact {@link Uri} which holds the {@link ContactsContract.Contacts#_ID}
     *                   column.
     */
    private Bitmap loadContactPhoto(Uri contactUri) {
        // Returns null when the fragment is not attached. Otherwise it tries the full-size display
        // photo under the contact Uri first; if that stream cannot be opened or read, it tries the
        // thumbnail under Photo.CONTENT_DIRECTORY. A null stream from the first attempt returns
        // null without trying the thumbnail. An opened stream is decoded by
        // ListImageLoader.decodeSampledBitmapFromDescriptor.
        if (!isAdded() || getActivity() == null) {
            RtuLog.d("dbg", "isn't added or activity is null");
            return null;
        }

        final ContentResolver resolver = getActivity().getContentResolver();

        try {
            Uri displayPhotoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
            RtuLog.d("dbg", "getting DISPLAY_PHOTO: " + displayPhotoUri.toString());
            InputStream photoDataStream = resolver.openInputStream(displayPhotoUri);
            if (photoDataStream != null) {
                return ListImageLoader.decodeSampledBitmapFromDescriptor(photoDataStream);
            }
            return null;
        } catch (FileNotFoundException e) {
            if (SoftphoneApplication.Companion.isDebug()) {
                RtuLog.d(TAG, "Contact photo not found for contact " + contactUri.toString() + ": " + e.toString());
            }
        } catch (IOException e) {
            if (SoftphoneApplication.Companion.isDebug()) {
                RtuLog.d(TAG, "Contact photo not found for contact " + contactUri.toString() + ": " + e.toString());
            }
            e.printStackTrace();
        }

        // Falls back to the thumbnail photo
        try {
            InputStream photoDataStream = resolver.openInputStream(Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY));
            if (photoDataStream != null) {
                return ListImageLoader.decodeSampledBitmapFromDescriptor(photoDataStream);
            }
            return null;
        } catch (FileNotFoundException e) {
            if (SoftphoneApplication.Companion.isDebug()) {
                RtuLog.d(TAG, "Contact photo not found for contact " + contactUri.toString() + ": " + e.toString());
            }
        } catch (IOException e) {
            if (SoftphoneApplication.Companion.isDebug()) {
                RtuLog.d(TAG, "Contact photo not found for contact " + contactUri.toString() + ": " + e.toString());
            }
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only profile-data updates are handled; they rerun updateImUi, which re-reads whether the
     * account has instant messaging. Other event ids are ignored.
     */
    @Override
    public void onNewEvent(int eventId, Intent intent) {
        switch (eventId) {
            case Constants.EVENT_RTU_PROFILE_DATA_UPDATED:
                updateImUi();
                break;
        }
    }

    /**
     * Titles the change item "change" or "set" according to isRingtoneSet and shows the remove
     * item only when a ringtone is set. Both items are assigned together in onCreateOptionsMenu,
     * so checking one for null covers the other.
     */
    private void setChangeRingtoneOptionVisibility() {
        if (mChangeRingtoneMenuItem != null) {
            if (isRingtoneSet()) {
                mChangeRingtoneMenuItem.setTitle(R.string.menu_change_ringtone);
                mRemoveRingtoneMenuItem.setVisible(true);
            } else {
                mChangeRingtoneMenuItem.setTitle(R.string.menu_set_ringtone);
                mRemoveRingtoneMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Determines whether contact have his/her personal ringtone selected.
     * @return true if contact have non-default ringtone, false otherwise.
     */
    private boolean isRingtoneSet () {
        // Reads CUSTOM_RINGTONE from the first row of the contact Uri, and any non-null value
        // counts as set. Without an activity it returns false.
        if (getActivity() != null) {
            final String[] PROJECTION = new String[] {
                    ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE,
            };
            String ringtone = null;
            final Cursor cursor = getActivity().getContentResolver()
                    .query(mContactUri, PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                ringtone = cursor.getString(0);
            }
            if (cursor != null) {
                cursor.close();
            }
            return ringtone != null;
        }
        return false;
    }
}

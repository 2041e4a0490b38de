package ru.bralelix.rtuclient.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.UIUtils;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.core.CallManager;
import ru.bralelix.rtuclient.core.SoftphoneEventListener;
import ru.bralelix.rtuclient.core.client.EventManager;
import ru.bralelix.rtuclient.ui.adapters.ContactsAdapter;
import ru.bralelix.rtuclient.ui.adapters.VerticalDividerItemDecorator;

/**
 * Browse the contact list and return contact Uri result to the calling activity/fragment.
 * There's also a choice to return phone number, not only uri
 * Depending on the mBuiltIn field, some additional config is done.
 */
public class ContactsSelectorFragment extends Fragment implements
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        SoftphoneEventListener {

    private static final String TAG = "ContactsSelectorFragment";

    /**
     * Argument key for the built-in fragment mode
     */
    private static final String BUILT_IN = "built_in_fragment";

    /**
     * In show_favorites_contacts mode we see only starred contacts
     */
    private static final String SHOW_FAVORITES = "show_favorites_contacts";

    /**
     * Instance state key to store the previously selected search item.
     */
    private static final String STATE_PREVIOUSLY_SELECTED_KEY = "com.example.android.contactslist.ui.SELECTED_ITEM";
    /**
     * These are fetched at construction, so the dependency container must be ready before any
     * instance is created.
     */
    private final CallManager callManager = SoftphoneApplication.Companion.getDi().getCallManager();
    private final EventManager eventManager = SoftphoneApplication.Companion.getDi().getEventManager();
    private View addContact = null;
    private ContactsAdapter mAdapter; // The main query adapter
    private IndexFastScrollRecyclerView mRecyclerView;
    private View mEmptyView;
    private boolean mBuiltIn;
    private boolean mIsTwoPaneLayout;
    /**
     * Indicates that a picked contact is returned to ContactPickerActivity
     * instead of opening the contact details.
     */
    private boolean mIsPickerMode = false;
    private boolean mSearchQueryChanged;
    private boolean mFavoritesContactsMode; // Show all contacts, or favorites
    /**
     * The Handler binds to the looper of the thread that creates the fragment.
     */
    private final Handler mHandler = new Handler();
    private OnContactsInteractionListener mOnContactSelectedListener;
    private OnPhoneSelectedListener mOnPhoneSelectedListener = null;
    private int mPreviouslySelectedSearchItem = 0;
    /**
     * Reloads the contact list, posted with a delay on resume
     */
    private final Runnable mRestartReloaderTask = () -> {
        Log.d(TAG, "ContactsSelectorFragment.mRestartReloaderTask.run()");
        // Guards the case where the fragment was removed before the delayed task ran.
        // restartLoader would otherwise run on a fragment with no host.
        if (isAdded()) {
            Log.d(TAG, "ContactsSelectorFragment.restartLoader()");
            LoaderManager.getInstance(this).restartLoader(ContactsQuery.QUERY_ID, null, this);
        }
    };
    /**
     * The current search term for filtering the contacts.
     */
    public String mSearchTerm;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     * Configuration goes through arguments.
     */
    public ContactsSelectorFragment() {
    }

    /**
     * Gets the instance with favorites contacts only
     */
    public static ContactsSelectorFragment getInstanceWithFavorites() {
        // Options go in the arguments bundle so they survive recreation.
        Bundle bundle = new Bundle();
        bundle.putBoolean(SHOW_FAVORITES, true);
        ContactsSelectorFragment instance = new ContactsSelectorFragment();
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Gets the instance of the built-in contact list fragment
     */
    public static ContactsSelectorFragment getInstanceBuiltIn() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(BUILT_IN, true);
        ContactsSelectorFragment instance = new ContactsSelectorFragment();
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * With no arguments the fragment shows all contacts and is not built-in.
     */
    public static ContactsSelectorFragment getInstance() {
        return new ContactsSelectorFragment();
    }

    public void setOnPhoneSelectedListener(OnPhoneSelectedListener listener) {
        mOnPhoneSelectedListener = listener;
    }

    /**
     * If mIsPickerMode then hides the add contact button
     *
     * @param newPickerMode new flag value
     */
    public void setIsPickerMode(boolean newPickerMode) {
        // This must be called after onCreateView, because addContact is assigned there and is null
        // before that.
        mIsPickerMode = newPickerMode;
        if (newPickerMode) {
            addContact.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "ContactsSelectorFragment.onStart()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsTwoPaneLayout = getResources().getBoolean(R.bool.has_two_panes);
        // The adapter is created in onCreate, so it outlives view recreation and is reused by
        // initList.
        mAdapter = new ContactsAdapter(this, getActivity(), this);
        if (savedInstanceState != null) {
            // Restores the search term and the position to re-select after recreation.
            mSearchTerm = savedInstanceState.getString(SearchManager.QUERY);
            mPreviouslySelectedSearchItem =
                    savedInstanceState.getInt(STATE_PREVIOUSLY_SELECTED_KEY, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        Bundle arg = getArguments();
        // mBuiltIn has to be read before setActiveContactList and initList, because initSearchView
        // and setupSwipe both branch on it.
        mBuiltIn = arg != null && arg.getBoolean(BUILT_IN, false);
        boolean all = arg == null || !arg.getBoolean(SHOW_FAVORITES, false);
        // The view is not attached to the fragment yet, so getView() inside setActiveContactList
        // returns null and its initSearchView call does nothing. The explicit initSearchView(view)
        // two lines below does the real setup.
        setActiveContactList(all);
        initList(view);
        initSearchView(view);
        addContact = view.findViewById(R.id.add_contact);
        addContact.setOnClickListener(view1 ->
                startActivity(new Intent(getActivity(), InsertNewContactActivity.class).setAction(Intent.ACTION_INSERT)));
        return view;
    }

    private void initList(View view) {
        mRecyclerView = view.findViewById(R.id.list);
        mEmptyView = view.findViewById(R.id.empty);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(
                view.getContext(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);

        VerticalDividerItemDecorator verticalDividerItemDecorator = new VerticalDividerItemDecorator(requireContext(),
                (int) getResources().getDimension(R.dimen.recycler_divider_start_margin),
                (int) getResources().getDimension(R.dimen.index_bar_width));
        mRecyclerView.addItemDecoration(verticalDividerItemDecorator);

        setupSwipe();

        // setActiveContactList has already restarted a loader with this id. initLoader with the
        // same id reuses that loader rather than starting another one.
        if (mPreviouslySelectedSearchItem == 0) {
            // Initialize the loader, and create a loader identified by ContactsQuery.QUERY_ID
            LoaderManager.getInstance(this).initLoader(ContactsQuery.QUERY_ID, null, this);
        }
    }

    /**
     * For items on the contact list
     */
    private void setupSwipe() {
        // Built-in mode gets no swipe call buttons.
        if (mBuiltIn) {
            return;
        }
        mAdapter.setSwipeButtonsListener(new ContactsAdapter.ContactsSwipeButtonsListener() {
            @Override
            public void onVideoCallButton(int position) {
                makeCall(position, true);
            }

            @Override
            public void onCallButton(int position) {
                makeCall(position, false);
            }
        });
    }

    /**
     * It will work only if android contacts exists at this position
     */
    private void makeCall(int position, boolean isVideoNeeded) {
        // No call is placed when no phone number is available for the position.
        String phoneNumber = phoneForPosition(position);
        if (phoneNumber == null) {
            return;
        }
        callManager.startOutgoingCall(phoneNumber, true, isVideoNeeded);
    }

    private void initSearchView(View view) {
        if (view == null) {
            return;
        }

        SearchView searchView = view.findViewById(R.id.search_text);

        // This looks up the platform's internal search plate view by name. The id may not exist,
        // hence the null check.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(Color.TRANSPARENT);
        }

        // Favorites mode hides both search and adding a contact. Built-in mode hides only adding.
        if (mFavoritesContactsMode) {
            UIUtils.gone(searchView);
            UIUtils.gone(view.findViewById(R.id.add_contact));
        } else {
            UIUtils.visible(searchView);
            if (mBuiltIn) {
                UIUtils.gone(view.findViewById(R.id.add_contact));
            } else {
                UIUtils.visible(view.findViewById(R.id.add_contact));
            }
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    ContactsSelectorFragment.this.onQueryTextChange(newText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning true marks the submit as handled. Filtering already happens on
                    // every text change.
                    return true;
                }
            });
            searchView.setOnCloseListener(() -> {
                ContactsSelectorFragment.this.onSearchStopped();
                // Returning false keeps the SearchView's default close behaviour of clearing the
                // text.
                return false;
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        RtuLog.d(TAG, "ContactsSelectorFragment.onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        mAdapter.setFavoritesSupported(true);
        eventManager.subscribe(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        eventManager.unsubscribe(this);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mOnContactSelectedListener = new OnContactsInteractionListener() {

                @Override
                public void onContactSelected(Uri contactUri) {
                    if (!mIsPickerMode) {
                        Intent i = new Intent(getActivity(), ContactDetailActivity.class);
                        i.setData(contactUri);
                        startActivity(i);
                    } else {
                        ((ContactPickerActivity) getActivity()).onContactPicked(contactUri);
                    }
                }

                @Override
                public void onSelectionCleared() {
                }
            };
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnContactsInteractionListener");
        }
    }

    @Override
    public void onPause() {
        RtuLog.d(TAG, "ContactsSelectorFragment.onPause()");
        super.onPause();
        // Drops a pending reload so it never fires while paused.
        mHandler.removeCallbacks(mRestartReloaderTask);
    }

    @Override
    public void onResume() {
        RtuLog.d(TAG, "ContactsSelectorFragment.onResume()");
        super.onResume();
        if (isAdded()) {
            // The list reloads 3 seconds after each resume. onPause cancels the reload if the
            // fragment leaves the foreground first.
            mHandler.postDelayed(mRestartReloaderTask, 3000L);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // In built-in mode a tap marks the row and reports its number. Without a listener, or
        // without a number, only the mark is made.
        if (mBuiltIn) {
            mAdapter.setSelected(position);
            if (mOnPhoneSelectedListener == null) {
                return;
            }
            String phoneNumber = phoneForPosition(position);
            if (phoneNumber == null) {
                return;
            }
            mOnPhoneSelectedListener.onPhoneSelected(phoneNumber);
        } else {
            Cursor cursor = mAdapter.getCursor();
            cursor.moveToPosition(position);
            // This relies on ContactsQuery.ID and LOOKUP_KEY matching the projection order.
            long contactId = cursor.getLong(ContactsQuery.ID);
            String contactLookupKey = cursor.getString(ContactsQuery.LOOKUP_KEY);
            // A lookup URI built from the id and the lookup key lets the contact still be found if
            // its row id changes.
            Uri uri = ContactsContract.Contacts.getLookupUri(contactId, contactLookupKey);
            mOnContactSelectedListener.onContactSelected(uri);
        }
    }

    /**
     * Switches between the favorites and all contacts lists. If all is true, all contacts are shown.
     * Reinitializes the search view for the chosen list.
     */
    private void setActiveContactList(boolean all) {
        mFavoritesContactsMode = !all;
        Log.d(TAG, "ContactsSelectorFragment.setActiveContactList(), restartLoader");
        LoaderManager.getInstance(this).restartLoader(ContactsQuery.QUERY_ID, null, this);

        View view = getView();
        initSearchView(view);
    }

    /**
     * Switches between from favorites to all and vice-versa contacts list
     */
    public void resetContactList() {
        // This toggles between favorites and all contacts. Invalidating the menu reruns
        // onCreateOptionsMenu, so the filter menu appears only for all contacts.
        setActiveContactList(!mFavoritesContactsMode);
        if (!isDetached()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * A null number tells the phone listener that the selection is gone.
     */
    private void onSelectionCleared() {
        mOnContactSelectedListener.onSelectionCleared();
        if (mOnPhoneSelectedListener != null) {
            mOnPhoneSelectedListener.onPhoneSelected(null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // In built-in mode the host's menu is left untouched.
        if (mBuiltIn) {
            return;
        }
        // Removing its own item first keeps repeated invalidations from adding it twice; the
        // items of the activity and the other pages stay.
        menu.removeItem(R.id.menu_filter);
        if (!mFavoritesContactsMode) { // if ALL contacts are shown
            inflater.inflate(R.menu.contact_list_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_filter) {
            Intent intent = new Intent(getActivity(), ContactsFilterActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    // Called when a new Loader needs to be created
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "ContactsSelectorFragment.onCreateLoader()");
        // QUERY_ID is the only loader id this fragment creates.
        if (id != ContactsQuery.QUERY_ID) {
            String msg = "onCreateLoader - incorrect ID provided (" + id + ")";
            Log.e(TAG, msg);
            throw new IllegalArgumentException(msg);
        }

        // If no search term was set, queries all contacts.
        Uri contentUri = (mSearchTerm == null)
                ? ContactsQuery.CONTENT_URI // All contacts
                : Uri.withAppendedPath(ContactsQuery.FILTER_URI, Uri.encode(mSearchTerm)); // Filtered contacts

        // The sort setting is read each time a loader is created. A change takes effect at the
        // next restart, for example the reload after resume.
        boolean useAlt = SoftphoneApplication.Companion.getDi().getSettingsRepository().getUseAlternativeContactsSort();

        return new CursorLoader(getActivity(), contentUri,
                useAlt ? ContactsQuery.PROJECTION_ALTERNATIVE : ContactsQuery.PROJECTION, mFavoritesContactsMode ?
                ContactsQuery.SELECTION_FAVORITES : ContactsQuery.SELECTION,
                mFavoritesContactsMode ? ContactsQuery.SELECTION_ARGS : null,
                useAlt ? ContactsQuery.SORT_ORDER_ALTERNATIVE : ContactsQuery.SORT_ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d(TAG, "ContactsSelectorFragment.onLoadFinished()");
        if (loader.getId() == ContactsQuery.QUERY_ID) {
            // Index visibility is set before the new cursor is swapped in.
            switchIndexesVisibility();
            // This swaps the new cursor into the adapter.
            mAdapter.swapCursor(data);

            // when loaded contact list is too big, make font size in index smaller
            mRecyclerView.post(() -> {
                final int recyclerViewHeight = mRecyclerView.getHeight();
                final Object[] sections = mAdapter.getSections();
                if (sections.length > 35) {
                    final float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
                    final int indexTextSize = (int) (recyclerViewHeight / (sections.length + 1) / scaledDensity);
                    mRecyclerView.setIndexTextSize(indexTextSize);
                } else {
                    // At 35 sections or fewer, a fixed size of 12 is used.
                    mRecyclerView.setIndexTextSize(12);
                }
                mRecyclerView.setIndexBarHighLateTextVisibility(true);
            });

            // Exactly one of the list or the empty view is visible, depending on the row count.
            if (data.getCount() == 0) {
                UIUtils.gone(mRecyclerView);
                UIUtils.visible(mEmptyView);
            } else {
                UIUtils.visible(mRecyclerView);
                UIUtils.gone(mEmptyView);
            }

            // Only in two-pane layout, and only right after the search text changed, the
            // remembered position is re-selected. If the new result is shorter than that position,
            // the selection is cleared instead.
            if (mIsTwoPaneLayout && !TextUtils.isEmpty(mSearchTerm) && mSearchQueryChanged) {
                // Re-selects the previously selected item.
                if (data.moveToPosition(mPreviouslySelectedSearchItem)) {
                    // This URI is built from the row id only, not the lookup key as in
                    // onItemClick.
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(data.getLong(ContactsQuery.ID)));
                    mOnContactSelectedListener.onContactSelected(uri);
                } else {
                    onSelectionCleared();
                }
                // Resets the state so the re-selection runs only once per query change.
                mPreviouslySelectedSearchItem = 0;
                mSearchQueryChanged = false;
            }
        }
    }

    private void switchIndexesVisibility() {
        // The index bar is shown only for the full, unfiltered list outside built-in mode.
        final boolean showIndexes = !mBuiltIn && !mFavoritesContactsMode && TextUtils.isEmpty(mSearchTerm);
        mAdapter.showIndexes(showIndexes);
        mRecyclerView.setIndexBarVisibility(showIndexes);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "ContactsSelectorFragment.onLoaderReset()");
        if (loader.getId() == ContactsQuery.QUERY_ID) {
            // When the loader is being reset, clears the mAdapter's reference to the Cursor.
            mAdapter.swapCursor(null);
        }
    }

    public void onQueryTextChange(String newSearchTerm) {
        Log.d("Contacts", "ContactsSelectorFragment.onQueryTextChange()");
        // An empty string counts as no filter, so clearing the text loads the unfiltered
        // CONTENT_URI rather than filtering on "".
        String newFilter = !TextUtils.isEmpty(newSearchTerm) ? newSearchTerm : null;
        // restart the loader on search term
        if (mSearchTerm == null && newFilter == null) {
            return;
        }
        // If the term is the same as before, the loader is not restarted.
        if (mSearchTerm != null && mSearchTerm.equals(newFilter)) {
            return;
        }
        mSearchTerm = newFilter;
        mAdapter.setSearchTerm(newFilter);
        mSearchQueryChanged = true; // used to indicate data changed after search query
        Log.d(TAG, "ContactsSelectorFragment.onQueryTextChange(), restartLoader");
        LoaderManager.getInstance(this).restartLoader(ContactsQuery.QUERY_ID, null, this);
    }

    public void onSearchStopped() {
        // The selection is cleared only if a search was active. The loader is restarted in every
        // case.
        if (!TextUtils.isEmpty(mSearchTerm)) {
            onSelectionCleared();
        }
        mSearchTerm = null;
        mAdapter.setSearchTerm(null);
        Log.d(TAG, "ContactsSelectorFragment.onSearchStopped(), restartLoader");
        LoaderManager.getInstance(this).restartLoader(ContactsQuery.QUERY_ID, null, this);
    }

    private String phoneForPosition(int position) {
        String phoneNumber = null;
        // A negative position means there is no row, so null is returned and the caller does
        // nothing.
        if (position < 0) {
            return null;
        }
        // If the fragment is not attached, null is returned.
        if (getActivity() != null) {
            Cursor cursor = mAdapter.getCursor();
            cursor.moveToPosition(position);
            // The contact id is inserted directly into the selection string.
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            Cursor phoneCur
                    = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                    null, null);
            // Only the first phone row the provider returns is used. A contact with no phone row
            // yields null.
            if (phoneCur != null && phoneCur.moveToNext()) {
                phoneNumber = phoneCur.getString(
                        phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }
            // The cursor is closed whether or not a row was found.
            if (phoneCur != null) {
                phoneCur.close();
            }
        }
        return phoneNumber;
    }

    @Override
    public void onNewEvent(int what, Intent intent) {
    }

    /**
     * Callbacks for a contact selected in the list or a cleared selection.
     */
    public interface OnContactsInteractionListener {
        void onContactSelected(Uri contactUri);

        void onSelectionCleared();
    }

    /**
     * This interface defines constants for the Cursor and CursorLoader, based on constants defined
     * in the {@link android.provider.ContactsContract.Contacts} class.
     */
    public interface ContactsQuery {

        // An identifier for the loader
        int QUERY_ID = 1;
        // A content URI for the Contacts table
        Uri CONTENT_URI = Utils.isXiaomiPhone() ? ContactsContract.CommonDataKinds.Phone.CONTENT_URI : ContactsContract.Contacts.CONTENT_URI;
        // The search/filter query Uri
        Uri FILTER_URI = Utils.isXiaomiPhone() ? ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI : ContactsContract.Contacts.CONTENT_FILTER_URI;
        // The selection clause for the CursorLoader query. The search criteria defined
        // here restrict results to contacts that have a display name and a phone number.
        String SELECTION = Utils.isXiaomiPhone() ?
                Contacts.DISPLAY_NAME + "<>'' AND " + Contacts.HAS_PHONE_NUMBER + " = 1" :
                Contacts.DISPLAY_NAME + "<>'' AND " + Contacts.HAS_PHONE_NUMBER + " = 1";
        /**
         * This is the base SELECTION plus starred contacts only.
         */
        String SELECTION_FAVORITES = Utils.isXiaomiPhone() ?
                Contacts.DISPLAY_NAME + "<>'' AND " + Contacts.HAS_PHONE_NUMBER + " = 1 AND " + Contacts.STARRED + " = 1" :
                Contacts.DISPLAY_NAME + "<>'' AND " + Contacts.HAS_PHONE_NUMBER + " = 1 AND " + Contacts.STARRED + " = 1";
        // No selection arguments are needed
        String[] SELECTION_ARGS = null;
        // The desired sort order for the returned Cursor.
        // Sorts the contact list by display name in ascending order
        String SORT_ORDER = Utils.isXiaomiPhone() ? Contacts.SORT_KEY_PRIMARY : Contacts.SORT_KEY_PRIMARY;
        // Sorts the contact list by lastname-firstname in ascending order.
        // Used when an option was provided.
        String SORT_ORDER_ALTERNATIVE = Utils.isXiaomiPhone() ? Contacts.SORT_KEY_ALTERNATIVE : Contacts.SORT_KEY_ALTERNATIVE;

        /**
         * The columns of the Contacts table used by the list. This projection uses
         * SORT_KEY_PRIMARY or SORT_KEY_ALTERNATIVE fields for sorting.
         */
        String[] PROJECTION = Utils.isXiaomiPhone() ?
                new String[]{
                        Contacts._ID,
                        Contacts.LOOKUP_KEY,
                        Contacts.DISPLAY_NAME_PRIMARY,
                        Contacts.PHOTO_THUMBNAIL_URI,
                        Contacts.SORT_KEY_PRIMARY,
                        Contacts.STARRED} :
                new String[]{
                        Contacts._ID,
                        Contacts.LOOKUP_KEY,
                        Contacts.DISPLAY_NAME_PRIMARY,
                        Contacts.PHOTO_THUMBNAIL_URI,
                        Contacts.SORT_KEY_PRIMARY,
                        Contacts.STARRED,
                };

        /**
         * This keeps the same column order as PROJECTION, so the index constants below work for
         * both.
         */
        String[] PROJECTION_ALTERNATIVE = Utils.isXiaomiPhone() ?
                new String[]{
                        Contacts._ID,
                        Contacts.LOOKUP_KEY,
                        Contacts.DISPLAY_NAME_ALTERNATIVE,
                        Contacts.PHOTO_THUMBNAIL_URI,
                        Contacts.SORT_KEY_ALTERNATIVE,
                        Contacts.STARRED} :
                new String[]{
                        Contacts._ID,
                        Contacts.LOOKUP_KEY,
                        Contacts.DISPLAY_NAME_ALTERNATIVE,
                        Contacts.PHOTO_THUMBNAIL_URI,
                        Contacts.SORT_KEY_ALTERNATIVE,
                        Contacts.STARRED};

        // The query column numbers which map to each value in the projection
        int ID = 0;
        /**
         * These indexes must follow the order of both PROJECTION and PROJECTION_ALTERNATIVE. Index
         * 2 is either the primary or the alternative display name, depending on the sort setting.
         */
        int LOOKUP_KEY = 1;
        int DISPLAY_NAME = 2;
        int PHOTO_THUMBNAIL_DATA = 3;
        int SORT_KEY = 4;
        int STARRED = 5;
    }

    /**
     * A callback interface for receiving the phone number of a contact selected in the list.
     */
    public interface OnPhoneSelectedListener {
        /**
         * Notifies that a phone number in the list was selected.
         *
         * @param phoneNumber The phone number of the selected contact, or null when the selection is cleared
         */
        void onPhoneSelected(String phoneNumber);
    }
}

/*
 * Shows one contact's photo, name, starred state, phone numbers with labels and company, and
 * offers edit, delete, ringtone and favorite actions on it. setContactUri stores the URI, starts
 * the photo load and hands loader ids 1, 3, 4 and 7 to the LoaderManager; onCreateLoader builds
 * each query and onLoadFinished routes every cursor to handleLoaderResult, which switches on the
 * loader id to fill the adapter, contactMap and presenceMap. contactMap, filled by loader 7,
 * decides which phone numbers get presence tracking and which menu actions appear.
 * subscribePresence subscribes every tracked number and reposts itself every 30 seconds, while
 * presence callbacks recolour statusView. contactImage, emptyView, favoriteView, statusView and
 * deleteButton are dereferenced without null checks, so the view hierarchy must be inflated before
 * those paths run.
 */
package contactdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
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
import androidx.loader.app.LoaderManager;

import services.ContactLookup;
import services.NetworkMonitor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.bralelix.rtu.im.core.Recipient;

import adapters.DetailsAdapter;
import app.model.ContactData;
import app.model.ContactFinder;
import app.model.RtuAccount;

import util.AppUtils;
import util.Logger;
import util.PhotoLoader;

import helpers.ContactsListener;
import helpers.RingtonePickerLauncher;

import ru.bralelix.rtuclient.AppContainer;
import ru.bralelix.rtuclient.core.CallManager;
import ru.bralelix.rtuclient.ui.PhoneActivity;
import ru.sunsim.R;

import events.Analytics;

/**
 * This fragment displays details of a contact.
 */
public class ContactDetailFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, ContactsListener {

    /**
     * Log tag for photo load failures in loadContactPhoto; some debug lines there use the tag
     * "dbg" instead.
     */
    private static final String TAG = "k1";

    /**
     * Service handles resolved once in the constructor from the AppContainer holder; all three
     * others are also passed to DetailsAdapter along with appCore.
     */
    private final CallManager appCore;
    private final Analytics eventBus;
    /**
     * Receives one subscribe call per key of presenceMap on every subscribePresence round.
     */
    private final ContactLookup presenceService;
    /**
     * Its fetchAccount result decides whether statusView is shown, in loadContactDetails.
     */
    private final NetworkMonitor dataLoader;

    /**
     * Carries only the 30-second presence resubscription; subscribePresence removes every pending
     * callback before posting, so at most one refresh from that path is queued.
     */
    private Handler handler;

    /**
     * Filled from column 3 (LOOKUP_KEY) of the loader 1 row.
     */
    public String lookupKey;

    public Context hostContext;

    /**
     * Set from the STARRED column of loader 1, where the string "1" means starred and null or any
     * other value means not; toggleFavorite flips it after writing the opposite value.
     */
    private boolean starred;

    /**
     * Menu references stay null until onCreateOptionsMenu assigns them, which is why
     * updateFavoriteView, updateRingtoneMenu and setContactUri test them before use.
     */
    private MenuItem favoriteMenuItem;
    private MenuItem unfavoriteMenuItem;
    private MenuItem ringtoneMenuItem;
    private MenuItem editMenuItem;
    private MenuItem deleteMenuItem;
    private MenuItem removeRingtoneMenuItem;

    /**
     * Presence indicator: loadContactDetails toggles its visibility from the account,
     * onPresenceChanged swaps its background.
     */
    private View statusView;
    private Button deleteButton;
    /**
     * Receives the phone items from loader 3 and the company item from loader 4; onCreateView
     * attaches it to detailsList, so it must be assigned before that runs.
     */
    private DetailsAdapter adapter;

    public Handler uiHandler;

    /**
     * Subclassed in U0 so each URI given to loadInto is turned into a bitmap by loadContactPhoto.
     */
    private PhotoLoader photoLoader;
    /**
     * Null means no contact is shown; handleLoaderResult returns early on null, and q1 saves the
     * current value for recreation.
     */
    private Uri contactUri;
    private ImageView contactImage;
    private TextView emptyView;
    public TextView nameView;
    private ListView detailsList;
    private TextView favoriteView;
    /**
     * Holds the largest non-zero last-seen value reported while no tracked number was online.
     */
    private long lastSeen;

    /** presence map: contactAddr = presence: true - on; false - off */
    private HashMap<String, Boolean> presenceMap;
    /**
     * Handed to ContactFinder.removeContacts and then cleared on each delete path.
     */
    private HashSet<Long> selectedIds;
    private boolean twoPanes;
    /**
     * Keyed by raw contact id; loader 7 adds at most one entry per raw contact, and its emptiness
     * decides whether edit, delete and ringtone actions are offered.
     */
    private Map<Long, ContactDetailFragment.SelectedContact> contactMap;
    /**
     * Snapshot of contactMap.values() rebuilt before edit, delete and the existence check; dialog
     * callbacks index into it by the clicked position, so it has to match the list the dialog was
     * built from.
     */
    private ArrayList<ContactDetailFragment.SelectedContact> selectedContacts;

    /**
     * Resolves its services from AppContainer.instance at construction, so that holder must be
     * ready before any instance is created, including one made by newInstance.
     */
    public ContactDetailFragment() {
        AppContainer.Holder ctx = AppContainer.instance;

        appCore = ctx.get().callManager();
        eventBus = ctx.get().analytics();
        presenceService = ctx.get().contactLookup();
        dataLoader = ctx.get().networkMonitor();

        // Maps are created here rather than in a lifecycle callback so loader results and presence
        // events never meet a null collection.
        contactMap = new HashMap<>();
        selectedIds = new HashSet<>();

        presenceMap = new HashMap<>();
    }

    /**
     * Creates a new instance of this fragment for the provided contact URI.
     */
    public static ContactDetailFragment newInstance(Uri contactUri) {
        ContactDetailFragment fragment = new ContactDetailFragment();

        // Save the parameters.
        Bundle args = new Bundle();
        // This key string is also read in O0 and written in q1; all three literals must stay
        // identical or the URI is lost.
        args.putParcelable("com.example.android.contactslist.ui.EXTRA_CONTACT_URI", contactUri);
        fragment.h2(args);

        return fragment;
    }

    @Override
    public void O0(Bundle savedInstanceState) {
        super.O0(savedInstanceState);

        hostContext = M();

        Uri contactUri = null;
        // Saved state wins once it exists, so a URI changed later through setContactUri survives
        // recreation via q1 instead of reverting to the original argument.
        if (savedInstanceState == null) {
            // read contact URI passed in the arguments
            if (R() != null) {
                contactUri = R().getParcelable("com.example.android.contactslist.ui.EXTRA_CONTACT_URI");
            }
        } else {
            // read contact URI after a configuration change
            contactUri = savedInstanceState.getParcelable("com.example.android.contactslist.ui.EXTRA_CONTACT_URI");
        }

        // Called even with a null URI, which switches the screen to its empty state; both branches
        // touch contactImage and emptyView.
        setContactUri(contactUri);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 101 comes from the edit action in i1; the "flag" extra chooses the outcome:
        // "deleted" calls finish on M(), "edited" passes the same URI back to setContactUri so all
        // four loaders are requested again, and any other value is ignored.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String extra = data.getStringExtra("flag");
                if (extra != null && extra.equals("deleted")) {
                    // Contact Deleted
                    M().finish();
                } else if (extra != null && extra.equals("edited")) {
                    // Contact Edited
                    setContactUri(contactUri); //Reload the screen
                }
            }
        } else if(requestCode == 102 && resultCode == android.app.Activity.RESULT_OK){
            // Request 102 comes from the ringtone picker launched in i1; the picked URI is stored
            // for contactUri and the menu is refreshed so its title and remove item reflect the
            // new ringtone.
            final Uri pickedUri = data.getData();
            AppUtils.setRingtone(M(), pickedUri, contactUri);
            updateRingtoneMenu();
        }
    }

    @Override
    public void U0(Bundle savedInstanceState) {
        super.U0(savedInstanceState);

        twoPanes = n0().getBoolean(R.bool.has_two_panes);

        uiHandler = new Handler();
        handler = new Handler();

        j2(true);

        // Built here because onCreateView attaches it to the list; the fragment itself is passed
        // as the first argument.
        adapter = new DetailsAdapter(this, appCore, presenceService, dataLoader);

        // The drawable passed in is the second constructor argument; the override casts its
        // parameter to Uri because setContactUri is the caller of loadInto and passes the contact
        // URI.
        photoLoader = new PhotoLoader(M(), n0().getDrawable(R.drawable.ic_contact_picture_180_holo_light)) {
            @Override
            protected Bitmap loadInBackground(Object param) {
                return loadContactPhoto((Uri) param);
            }
        };
    }

    /**
     * Tries the full-size DISPLAY_PHOTO first and falls back to the thumbnail under
     * Photo.CONTENT_DIRECTORY; every exception is logged and swallowed, so callers see either a
     * bitmap or null.
     */
    private Bitmap loadContactPhoto(Uri contactUri) {
        if (B0()&&M()!=null) {
            ContentResolver resolver = M().getContentResolver();

            try {
                Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
                Logger.debug("dbg", "getting DISPLAY_PHOTO: " + photoUri.toString());
                InputStream photoInput = resolver.openInputStream(photoUri);
                // A null stream returns null at once without trying the thumbnail; only an
                // exception falls through to the fallback.
                if (photoInput != null) {
                    return PhotoLoader.decodeStream(photoInput);
                }
                return null;
            } catch (FileNotFoundException ex) {
                if (AppContainer.instance.isDebug()) {
                    Logger.debug(TAG, "Contact photo not found for contact " + contactUri.toString() + ": " + ex.toString());
                }
            } catch (IOException ioe) {
                if (AppContainer.instance.isDebug()) {
                    Logger.debug(TAG, "Contact photo not found for contact " + contactUri.toString() + ": " + ioe.toString());
                }

                ioe.printStackTrace();
            }

            // fall back to the thumbnail
            try {
                // Thumbnail attempt, reached only after the full-size open or decode threw.
                InputStream thumbInput = resolver.openInputStream(Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY));
                if (thumbInput != null) {
                    return PhotoLoader.decodeStream(thumbInput);
                }
                return null;
            } catch (FileNotFoundException ex) {
                if (AppContainer.instance.isDebug()) {
                    Logger.debug(TAG, "Contact photo not found for contact " + contactUri.toString() + ": " + ex.toString());
                }
            } catch (IOException ioe) {
                if (AppContainer.instance.isDebug()) {
                    Logger.debug(TAG, "Contact photo not found for contact " + contactUri.toString() + ": " + ioe.toString());
                }

                ioe.printStackTrace();
            }

            // Reached when both attempts threw.
            return null;
        }

        // Taken when the B0() and M() guard fails, so no resolver is touched.
        Logger.debug("dbg", "isn't added or activity is null");
        return null;
    }

    /**
     * Returns to the phone screen if the only contact shown no longer exists.
     */
    private void checkIfContactExists2(){
        // Refreshes the snapshot so later dialogs and toggleFavorite see the current contactMap.
        selectedContacts = new ArrayList<>(contactMap.values());
        // Only the single-entry case is checked; with zero or several entries nothing happens. The
        // entry's dataId is appended to the data content URI, and a null lookup result finishes
        // M() and opens PhoneActivity.
        if (selectedContacts.size() == 1) {
            Uri personUri = Uri.parse("content://com.android.contacts/data/" + selectedContacts.get(0).dataId);
            if (ContactFinder.findContact(M(), personUri) == null) {
                M().finish();
                Intent intent = new Intent(M(), PhoneActivity.class);
                Logger.info("startActivity(): ContactDetailFragment: " + "checkIfContactExists() " + intent);
                M().startActivity(intent);
            }
        }

    }

    @Override
    public void r1() {
        super.r1();
        // Runs after the superclass call, repeating the existence check on each r1 call.
        checkIfContactExists2();
    }

    /**
     * Handles result of a loader.
     */
    public void handleLoaderResult(n2.c_2<Cursor> cursorLoader, Cursor data) {
        // Column indexes in every case are positions in the matching projection interface below,
        // so reordering a projection silently changes what is read. The case values match the ids
        // built in onCreateLoader; id 2 has no case and its cursor is ignored.
        if (contactUri == null) {
            // Contact is no longer available.
            return;
        }

        int id = cursorLoader.j();
        switch (id) {
            case 1:
                if (data != null && data.moveToFirst()) {
                    // Read values from the cursor.

                    String name = data.getString(1);
                    // A null STARRED value yields false because the literal is the receiver of
                    // equals.
                    starred = "1".equals(data.getString(2));

                    if (nameView != null) {
                        nameView.setText(name);
                    }

                    lookupKey = data.getString(3);

                    if (M() != null) {
                        // Asks for the options menu to be rebuilt so the favorite items and
                        // ringtone entries follow the new starred state.
                        M().invalidateOptionsMenu();
                    }
                }
                break;

            case 3:

                // Keyed by number, so duplicate numbers collapse to one item keeping the last
                // label read; for example rows "555" Mobile then "555" Work give a single Work
                // item. HashMap iteration also means items need not follow cursor order.
                HashMap<String, String> phones = new HashMap<>();
                if (data != null && data.moveToFirst()) {
                    do {
                        int type = data.getInt(2);
                        String customLabel = data.getString(3);
                        // getTypeLabel uses customLabel when the type is the custom type,
                        // otherwise the localized label for the type.
                        CharSequence label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(n0(), type, customLabel);

                        String number = data.getString(1);
                        // rawId decides presence tracking: only numbers belonging to raw contacts
                        // already in contactMap are put into presenceMap, starting as offline.
                        // Loader 7 fills contactMap and then requests id 3 again, so a later pass
                        // picks up numbers missed when this cursor arrived first.
                        Long rawId = data.getLong(4);

                        //maintain background presence map for this contact, so we can have overall
                        //presence status. if ANY number is online we will consider the contact is online

                        if (contactMap.get(rawId) != null) {
                            // this is our contact, subscribe it.
                            presenceMap.put(number, false);
                        }

                        phones.put(number, label.toString());
                    } while (data.moveToNext());
                }

                //set presence indicator/icon/background
                subscribePresence();

                // Each number becomes a DetailItem of label and number, built with the extra true
                // argument that organization items do not pass.
                List<DetailsAdapter.DetailItem> phoneNodes = new ArrayList<>();
                for (String num : phones.keySet()) {
                    DetailsAdapter.DetailItem node = new DetailsAdapter.DetailItem(phones.get(num), num, true);
                    phoneNodes.add(node);
                }
                adapter.setPhones(phoneNodes);

                break;

            case 4:

                if (data != null && data.moveToFirst()) {
                    List<DetailsAdapter.DetailItem> organizationNodes = new ArrayList<>();

                    // Only the first organization row is read; a null or empty company still calls
                    // setOrganization, with an empty list.
                    String company = data.getString(1);
                    if (!TextUtils.isEmpty(company)) {
                        DetailsAdapter.DetailItem node = new DetailsAdapter.DetailItem(t0(R.string.company), company);
                        organizationNodes.add(node);
                    }
                    adapter.setOrganization(organizationNodes);
                }
                break;

            case 7:

                if (data != null && data.moveToFirst()) {
                    do {
                        // Indexes follow RawContactProjection: 0 data _ID, 1 raw contact id, 2
                        // account type, 3 display name, 4 mimetype, 5 SYNC1.
                        Long rawContactId = data.getLong(1);
                        String dataId = data.getString(0);
                        String accountType = data.getString(2);
                        String rawName = data.getString(3);
                        String mimetype = data.getString(4);
                        String syncValue = data.getString(5);

                        // A row is kept when its account type equals the app's account_type
                        // string, it is a phone row, its SYNC1 is null or not
                        // ContactData.EXCLUDED_SYNC_VALUE, and the raw contact has no entry yet.
                        // Example: raw contact 42 with phone rows of data ids 100 and 101 yields
                        // one entry (42, "100", name).
                        if (t0(R.string.account_type).equals(accountType)) {
                            if (mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) &&
                                    (syncValue == null || !syncValue.equals(ContactData.EXCLUDED_SYNC_VALUE)) &&
                                    contactMap.get(rawContactId) == null) {
                                contactMap.put(rawContactId, new ContactDetailFragment.SelectedContact(rawContactId, dataId, rawName));

                                // Menu visibility depends on contactMap being empty, so each new
                                // entry triggers a rebuild.
                                M().invalidateOptionsMenu();
                            }
                        }
                    } while (data.moveToNext());
                }

                // Passes id 3 to the LoaderManager again once contactMap holds this cursor's raw
                // contacts; case 3 adds numbers to presenceMap only for raw ids found in
                // contactMap.
                LoaderManager.getInstance(this).f(3, null, this);
                break;
        }
    }

    @Override
    public void onNewEvent(int flag, Intent e) {
        // Any other flag is ignored; events arrive only between the eventBus register in p1 and
        // unregister in k1.
        if (flag == 3074) {
            loadContactDetails();
        }
    }

    /** Fetch the account and show or hide the presence block */
    private void loadContactDetails() {
        // Loads no contact rows: it asks dataLoader for the account and shows statusView only when
        // the account has instant messaging, subscribing presence in that case; on error the block
        // is hidden. Both callbacks dereference statusView and adapter.
        dataLoader.fetchAccount(new NetworkMonitor.AccountCallback() {
            @Override
            public void onError(Exception err) {
                // Do not display presence block when fetchAccount failed
                statusView.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onAccountLoaded(RtuAccount account) {
                if (account.hasInstantMessaging()) {
                    statusView.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    subscribePresence();
                } else {
                    statusView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
            }

        });
    }

    /**
     * Target of the delayed post; re-entering subscribePresence clears the queue and reposts,
     * forming a 30-second loop that stops once the C0() and M() guard fails.
     */
    private void scheduleRefresh() {
        subscribePresence();
    }

    /**
     * Several paths call this (phone loader, account load, timer); clearing the handler first
     * keeps them from stacking timers. Example: calls at 0 s and 10 s leave one pending refresh,
     * at 40 s.
     */
    private void subscribePresence() {
        handler.removeCallbacksAndMessages(null);
        if (!C0() && M() != null) {
            // request presence info, it will be delivered later in onPresenceChanged()
            for (final String contactKey : this.presenceMap.keySet()) {
                // Every key is resubscribed each round; an empty presenceMap still reposts the
                // timer. onNotFound is ignored, and a non-null number in onLookupResult is passed
                // to startChat on the application's call manager after the guard is checked again,
                // since results arrive later.
                this.presenceService.subscribe(contactKey, new ContactLookup.LookupCallback() {
                    @Override
                    public void onNotFound() { }

                    @Override
                    public void onLookupResult(String key, String phoneNumber) {
                        if (!C0() && M() != null) {
                            if (phoneNumber != null) {
                                ((AppContainer)T().getApplicationContext()).callManager().startChat(new Recipient(phoneNumber));
                            }
                        }
                    }

                });

            }
            // repeat every 30 seconds
            handler.postDelayed(() -> scheduleRefresh(), 30000L);
        }
    }

    /**
     * With a URI, it starts the photo load into contactImage, shows the edit item when the menu
     * exists and hands loader ids 1, 3, 4 and 7 to the LoaderManager; with null it shows the empty
     * view and clears the name. photoLoader, contactImage and emptyView must already be assigned.
     */
    public void setContactUri(Uri contactUri) {

        this.contactUri = contactUri;

        if (contactUri != null) {
            // Pass an URI to a loader to load a contact image
            photoLoader.loadInto(contactUri, contactImage);

            contactImage.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            //name is not provided when the loader is initialized. it will be extracted from the ContactsContract database

            if (editMenuItem != null) {
                editMenuItem.setVisible(true);
            }

            LoaderManager.getInstance(this).f(1, null, this);
            LoaderManager.getInstance(this).f(3, null, this);
            LoaderManager.getInstance(this).f(4, null, this);
            LoaderManager.getInstance(this).f(7, null, this);

        } else {
            contactImage.setVisibility(View.GONE);

            emptyView.setVisibility(View.VISIBLE);

            if (nameView != null) {
                nameView.setText("");
            }
            if (editMenuItem != null) {
                editMenuItem.setVisible(false);
            }

        }
    }

    /**
     * Updates two surfaces: the overflow items, only once the menu exists, so exactly one of
     * favorite and unfavorite is visible; and favoriteView, unconditionally, so it must already be
     * inflated when p1 or onCreateOptionsMenu calls this.
     */
    private void updateFavoriteView() {

        // update action bar icons that overflow
        if (favoriteMenuItem != null && unfavoriteMenuItem != null) {
            if (isStarred()) {
                favoriteMenuItem.setVisible(false);
                unfavoriteMenuItem.setVisible(true);
            } else {
                favoriteMenuItem.setVisible(true);
                unfavoriteMenuItem.setVisible(false);
            }
        }

        // update action bar button
        if (isStarred()) {
            favoriteView.setText(R.string.menu_unfavorite_string);
            favoriteView.setTextColor(n0().getColor(R.color.grayed_text_color));
            favoriteView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_star_border_grayed_24dp, 0, 0, 0);
        } else {
            favoriteView.setText(R.string.menu_favorite_string);
            favoriteView.setTextColor(n0().getColor(R.color.general_text_color));
            favoriteView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_star_border_general_24dp, 0, 0, 0);
        }

    }

    private boolean isStarred() {
        return starred;
    }

    /**
     * Writes the inverted STARRED value to contactUri, calls ContactFinder.setStarred for each raw
     * contact in the last selectedContacts snapshot, which i1 refreshes before reaching here, and
     * only then flips the local flag. Example: starred true writes "0" and ends with starred
     * false.
     */
    private void toggleFavorite() {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.STARRED, starred ? "0" : "1");
        M().getContentResolver().update(contactUri, values, null, null);

        for (ContactDetailFragment.SelectedContact contact : selectedContacts) {
            ContactFinder.setStarred(M(), contact.rawContactId);
        }

        starred = !starred;
        updateFavoriteView();
    }

    //check to see if this contact has a phone number associated with it
    private boolean hasPhoneNumber() {
        boolean bool = false;
        Cursor cursor = M().getContentResolver().query(contactUri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                        if (hasPhoneNumber > 0) {
                            bool = true;
                            break;
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return bool;
    }

    //check to see if this contact has a custom ringtone
    private boolean hasCustomRingtone() {
        boolean bool = false;

        if (M() != null) {
            String customRingtone = null;
            String[] projection = new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE};
            Cursor cursor = M().getContentResolver().query(contactUri, projection, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        customRingtone = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            if (customRingtone != null) {
                bool = true;
            }
        }

        return bool;
    }

    /**
     * Queries the provider on each call; it only relabels the ringtone item and shows or hides the
     * remove item, leaving the ringtone item's own visibility to onCreateOptionsMenu. Nothing
     * happens before the menu exists.
     */
    private void updateRingtoneMenu() {
        if(ringtoneMenuItem!= null){
            if (hasCustomRingtone()) {
                // The contact already has a custom ringtone selected, and is eligible for calling.
                // Show a menu item to change ("re-pick") that choice.
                ringtoneMenuItem.setTitle(R.string.menu_change_ringtone);

                // allow removing ringtone
                removeRingtoneMenuItem.setVisible(true);

            } else {
                // The contact has no custom ringtone.
                ringtoneMenuItem.setTitle(R.string.menu_set_ringtone);
                removeRingtoneMenuItem.setVisible(false);
            }
        }
    }

    private void onFavoriteClicked(View v) {
        toggleFavorite();
    }

    /**
     * Same path as the delete menu item; the boolean result is dropped.
     */
    private void onDeleteClicked(View v) {
        deleteSelectedContacts();
    }

    /**
     * Records the state for the reported address, adding it if not yet tracked. The online
     * background wins if this or any tracked address is online; for example A=true and B reporting
     * offline stays online. With all offline, the offline background is set only for a non-zero
     * lastSeen; zero leaves the background unchanged.
     */
    private void onPresenceChanged(Recipient contact, boolean online, long lastSeen) {
        if (C0()) {
            return;
        }

        presenceMap.put(contact.getAddress(), online);

        if (online || presenceMap.containsValue(true)) {
            statusView.setBackgroundResource(R.drawable.contact_status_online);
        } else if (lastSeen != 0) {
            // Keeps the maximum, so an older last-seen report does not lower the stored value.
            if (lastSeen > this.lastSeen) {
                this.lastSeen = lastSeen;
            }

            statusView.setBackgroundResource(R.drawable.contact_status_offline);
        }
    }

    /**
     * Exactly one entry is deleted without a dialog and removed from the list; any other count
     * opens a pick dialog. The finish check runs right after, before any dialog pick, and the
     * method returns true so the menu click counts as handled.
     */
    private boolean deleteSelectedContacts(){

        selectedContacts = new ArrayList<>(contactMap.values());
        if (M() != null) {
            if (selectedContacts.size() == 1) {
                //delete the only contact
                ContactFinder.deleteContact(M(), String.valueOf(selectedContacts.get(0).rawContactId));
                ContactFinder.removeContacts(selectedIds);
                selectedContacts.remove(0);
                selectedIds.clear();

            } else {
                String[] items = new String[selectedContacts.size()];
                int i = 0;
                for (ContactDetailFragment.SelectedContact sc : selectedContacts) {
                    items[i++] = sc.getDisplayName(M());
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(M());
                builder.setItems(items, (dialog,which) -> onDeleteItemClicked(dialog, which));
                builder.create().show();
            }

            if (selectedContacts.size() == 0) {
                M().finish();
            }
        }

        return true;
    }

    /**
     * which indexes the selectedContacts snapshot the dialog was built from. The matching
     * contactMap entry and list element are removed and the loop breaks at once, so iteration
     * never continues over the modified map.
     */
    private void onDeleteItemClicked(DialogInterface dialog, int which) {

        String rawId = String.valueOf(selectedContacts.get(which).rawContactId);
        ContactFinder.deleteContact(M(), rawId);

        for (Map.Entry<Long, ContactDetailFragment.SelectedContact> entry : contactMap.entrySet()) {
            if (selectedContacts.get(which).rawContactId.equals(entry.getValue().rawContactId)) {
                contactMap.remove(entry.getKey());
                selectedContacts.remove(which);
                break;
            }

        }
        ContactFinder.removeContacts(selectedIds);
        selectedIds.clear();

        dialog.dismiss();

    }

    /**
     * Passes the chosen entry's dataId, not its raw id, to ContactFinder.editContact, while the
     * single-entry path in i1 uses editContactForResult with request 101.
     */
    private void onEditItemClicked(DialogInterface dialog, int which) {

        String rawId = selectedContacts.get(which).dataId;
        ContactFinder.editContact(M(), rawId);

        dialog.dismiss();
    }

    /**
     * Returns null when M() is null or the id is unknown. Case 1 reads the contact row itself with
     * ContactProjection; the others read the contact's Data.CONTENT_DIRECTORY, filtered by a
     * MIMETYPE='…' literal built from framework constants.
     */
    @Override
    public n2.c_2<Cursor> onCreateLoader(int id, Bundle args) {

        if (M() == null) {
            return null;
        }

        switch (id) {
            case 1: {
                return new n2.b_2(
                        M(),
                        contactUri,
                        ContactProjection.columns,
                        null,
                        null,
                        null);
            }

            case 3: {
                Uri dataUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                // Only phone rows reach case 3, which reads them by PhoneProjection position.
                String condition = ContactsContract.CommonDataKinds.Phone.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
                return new n2.b_2(
                        M(),
                        dataUri,
                        PhoneProjection.columns,
                        condition,
                        null,
                        null);
            }

            case 4: {
                Uri dataUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                String condition = ContactsContract.CommonDataKinds.Organization.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'";
                return new n2.b_2(
                        M(),
                        dataUri,
                        OrganizationProjection.columns,
                        condition,
                        null,
                        null);
            }

            case 2: {
                Uri dataUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                String condition = ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'";
                return new n2.b_2(
                        M(),
                        dataUri,
                        PostalProjection.columns,
                        condition,
                        null,
                        null);
            }

            case 7: {
                // Without a mimetype filter every data row of the contact comes back; case 7 does
                // the filtering.
                Uri dataUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

                return new n2.b_2(
                        M(),
                        dataUri,
                        RawContactProjection.columns,
                        RawContactProjection.selection,
                        null,
                        null);
            }
        }

        return null;
    }

    @Override
    public void onLoadFinished(n2.c_2<Cursor> cursorLoader, Cursor data) {
        handleLoaderResult(cursorLoader, data);
    }

    @Override
    public void onLoaderReset(n2.c_2<Cursor> loader) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.contact_detail_menu, menu);

        favoriteMenuItem = menu.findItem(R.id.menu_favorite);
        unfavoriteMenuItem = menu.findItem(R.id.menu_unfavorite);
        editMenuItem = menu.findItem(R.id.menu_edit_contact);
        deleteMenuItem = menu.findItem(R.id.menu_delete_contact);
        ringtoneMenuItem = menu.findItem(R.id.menu_change_ringtone);
        removeRingtoneMenuItem = menu.findItem(R.id.menu_remove_ringtone);

        updateFavoriteView();

        if (contactMap.isEmpty()) {
            editMenuItem.setVisible(false);
            deleteMenuItem.setVisible(false);
            deleteButton.setVisibility(View.GONE);

            ringtoneMenuItem.setVisible(false);
            removeRingtoneMenuItem.setVisible(false);
        } else {
            editMenuItem.setVisible(true);
            deleteMenuItem.setVisible(true);
            deleteButton.setVisibility(View.VISIBLE);

            // contactMap is filled only by loaders started for a non-null contactUri, so the query
            // inside has a URI here.
            if(hasPhoneNumber()){
                ringtoneMenuItem.setVisible(true);
            } else {
                ringtoneMenuItem.setVisible(false);
            }

            updateRingtoneMenu();
        }

    }

    @Override
    public boolean i1(MenuItem item) {
        if (M() == null) {
            return false;
        }

        int id = item.getItemId();

        selectedContacts = new ArrayList<>(contactMap.values());
        if (id == R.id.menu_edit_contact) {
            if (selectedContacts.size() == 1) {
                //edit the only dataId
                ContactFinder.editContactForResult(this, selectedContacts.get(0).dataId, 101);
            } else {
                String[] items = new String[selectedContacts.size()];
                int i = 0;
                for (ContactDetailFragment.SelectedContact sc : selectedContacts) {
                    items[i++] = sc.getDisplayName(M());
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(M());
                builder.setItems(items, (dialog,which) -> onEditItemClicked(dialog, which));
                builder.create().show();
            }
            return true;
        } else if (id == R.id.menu_delete_contact) {
            return deleteSelectedContacts();
        }else if(id == R.id.menu_change_ringtone) {
            // Allow user to pick a ringtone.
            RingtonePickerLauncher.launch(this, 102);
        } else if (id == R.id.menu_remove_ringtone) {
            // Passes null as the ringtone for contactUri, then refreshes the title and remove
            // item.
            AppUtils.setRingtone(M(), null, contactUri);
            updateRingtoneMenu();
        } else if (id == R.id.menu_favorite || id == R.id.menu_unfavorite) {
            toggleFavorite();
        }
        return super.i1(item);
    }

    @Override
    public void p1()
    {
        // Refreshes ringtone, favorite and account state before registering, so events then arrive
        // only on top of current UI; favoriteView must be inflated here.
        updateRingtoneMenu();
        updateFavoriteView();
        loadContactDetails();

        super.p1();

        eventBus.register(this);
    }

    @Override
    public void k1() {

        super.k1();

        // Pairs with the register call in p1, ending onNewEvent delivery.
        eventBus.unregister(this);
    }

    @Override
    public void s1()
    {
        super.s1();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.contact_detail_fragment, container, false);

        Toolbar toolbar = result.findViewById(R.id.toolbar);

        // Title and subtitle are cleared because the contact name is shown in nameView instead.
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        ((AppCompatActivity) M()).setSupportActionBar(toolbar);
        ActionBar actionBar =  ((AppCompatActivity) M()).Z();
        actionBar.y(R.drawable.ic_back);
        actionBar.u(true);

        contactImage = (ImageView) result.findViewById(R.id.contact_image);
        emptyView = (TextView) result.findViewById(android.R.id.empty);
        nameView = (TextView) result.findViewById(R.id.contact_name);
        nameView.setVisibility(View.VISIBLE);
        detailsList = (ListView) result.findViewById(R.id.contact_details_list);
        // Uses the adapter created in U0; a null adapter here would leave the list empty.
        detailsList.setAdapter(adapter);

        favoriteView = result.findViewById(R.id.favorite_action);
        // Clicks route to private handlers shared with the menu actions.
        favoriteView.setOnClickListener((v) -> onFavoriteClicked(v));

        deleteButton = result.findViewById(R.id.contact_del_button);
        deleteButton.setOnClickListener((v) -> onDeleteClicked(v));

        // The presence listener registered next feeds onPresenceChanged, which swaps this view's
        // background.
        statusView = result.findViewById(R.id.contact_status);

        ((AppContainer)T().getApplicationContext()).callManager().addPresenceListener((Recipient recipient, boolean buddyOnline, long buddyLastSeen) -> onPresenceChanged(recipient, buddyOnline, buddyLastSeen));

        return result;
    }

    @Override
    public void q1(Bundle outState) {
        super.q1(outState);

        // Stored under the same key O0 reads when savedInstanceState is non-null.
        outState.putParcelable("com.example.android.contactslist.ui.EXTRA_CONTACT_URI", contactUri);
    }

    /**
     * A helper class to store the id, display name in the currently selected contacts
     */
    public static class SelectedContact {
        /**
         * Boxed Long so onDeleteItemClicked compares raw ids with equals rather than reference
         * identity.
         */
        final Long rawContactId;
        final String dataId;
        final String displayName;

        SelectedContact(long rawContactId, String dataId, String name) {
            this.dataId = dataId;
            this.rawContactId = rawContactId;
            this.displayName =name;
        }

        /**
         * Queries the raw contact by id for its primary and alternative names, chooses one through
         * settings().isAlternateNameOrder(), and returns the literal "(null)" when there is no row
         * or the column is null; the cursor is closed even when the query fails.
         */
        String getDisplayName(Context context) {
            String name = null;

            Uri uri = Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, String.valueOf(rawContactId));
            String[] projection = new String[]{ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME_ALTERNATIVE};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        boolean usePrimary = !AppContainer.instance.get().settings().isAlternateNameOrder();
                        if (usePrimary) {
                            name = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY));
                        } else {
                            name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME_ALTERNATIVE));
                        }
                    }
                }
            } finally {
                AppUtils.closeQuietly(cursor);
            }
            return name == null ? "(null)" : name;
        }
    }


    /**
     * This interface defines constants the rawcontact query in this Fragment. It represents
     * the query for the RawContact table of a contact.
     */
    public interface RawContactProjection {
        /**
         * Positions 0 to 5 are read by index in case 7 of handleLoaderResult.
         */
        String[] columns = {
                ContactsContract.Data._ID,
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.SYNC1

        };

        /**
         * Null selection returns every data row of the contact; filtering happens in code.
         */
        String selection = null;
    }

    /**
     * This interface defines constants the contact's info query in this Fragment. It represents
     * the query for contact record of a contact.
     */
    public interface ContactProjection {
        /**
         * Case 1 reads positions 1 (name), 2 (starred) and 3 (lookup key).
         */
        String[] columns = {
                ContactsContract.Contacts._ID,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Contacts.STARRED,
                ContactsContract.Data.LOOKUP_KEY
        };
    }

    /**
     * This interface defines constants the phone number's info query in this Fragment. It represents
     * the query table of phone records of a contact.
     */
    public interface PhoneProjection {
        /**
         * Case 3 reads positions 1 (number), 2 (type), 3 (label) and 4 (raw contact id).
         */
        String[] columns = {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID
        };
    }

    /**
     * This interface defines constants the organization's info query in this Fragment. It represents
     * the query table of organization records of a contact.
     */
    public interface OrganizationProjection {
        /**
         * Case 4 reads position 1 (company).
         */
        String[] columns = {
                ContactsContract.CommonDataKinds.Organization._ID,
                ContactsContract.CommonDataKinds.Organization.COMPANY
        };
    }

    /**
     * This interface defines constants the address' info query in this Fragment. It represents
     * the query table of address records of a contact.
     */
    public interface PostalProjection {
        /**
         * Used by loader id 2 in onCreateLoader.
         */
        String[] columns = {
                ContactsContract.CommonDataKinds.StructuredPostal._ID,
                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.LABEL
        };
    }

}

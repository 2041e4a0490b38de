package ru.bralelix.rtuclient.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Objects;

import org.bralelix.rtu.im.db.IMProviderHelper;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.business.sync.SetContactsSyncPeriodUseCase;
import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.core.CallManager;
import ru.bralelix.rtuclient.core.SoftphoneEventListener;
import ru.bralelix.rtuclient.core.SoftphoneManager;
import ru.bralelix.rtuclient.core.misc.CustomCallLog;
import ru.bralelix.rtuclient.data.repositories.history.HistoryRepository;
import ru.bralelix.rtuclient.data.repositories.settings.SettingsRepository;
import ru.bralelix.rtuclient.model.AndroidContactOperations;
import ru.bralelix.rtuclient.sync.ContactsSyncPeriod;
import ru.bralelix.rtuclient.ui.call.CallActivity;

/**
 * Hosts four pages: 0 favorites, 1 history, 2 contacts, 3 dialer. The bottom-navigation menu items
 * must be in the same order, because page selection looks them up by index.
 */
public class PhoneActivity extends SoftphoneActivity implements SoftphoneEventListener {

	private static final String BUNDLE_CURRENT_ITEM = "current_item";
	private MyContentObserver mObserver;
	private ViewPager2 mViewPager;
	private AppSectionsPagerAdapter mAppSectionsPagerAdapter;
	private BottomNavigationView mBottomNavigation;
	/**
	 * -1 until the first page selection, so the dialer's toolbar hiding is skipped that first
	 * time.
	 */
	private int mOldPosition = -1;

	public static final String ACTION_OPEN_HISTORY = "action_open_history";

	private final SettingsRepository settingsRepository = SoftphoneApplication.Companion.getDi().getSettingsRepository();
	private final HistoryRepository historyRepository = SoftphoneApplication.Companion.getDi().getHistoryRepository();
	private final CallManager callManager = SoftphoneApplication.Companion.getDi().getCallManager();
	private final SoftphoneManager softphoneManager = SoftphoneApplication.Companion.getDi().getSoftphoneManager();
    private final SetContactsSyncPeriodUseCase setContactsSyncPeriodUseCase = SoftphoneApplication.Companion.getDi().getSetContactsSyncPeriodUseCase();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RtuLog.d("dbg", "PhoneActivity.onCreate()");

		// Subscribes before the isFinishing() early return so that onDestroy's unsubscribeEvents()
		// always has a matching subscription.
		subscribeEvents();

		if (isFinishing()) {
			RtuLog.d("PhoneActivity", "PhoneActivity.onCreate() - return due to finishing");
			return;
		}

		setContentView(R.layout.phone_activity);

		// Either button clears the flag, so the prompt is not shown again once answered.
		// Dismissing it another way leaves the flag set, and it is asked again on the next create.
		if (settingsRepository.isNeedToRequestEnableContactsSync()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.enable_automatic_sync);
			builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
				setContactsSyncPeriodUseCase.setContactsSyncPeriod(ContactsSyncPeriod.BY_SYSTEM);
				settingsRepository.setNeedToRequestEnableContactsSync(false);
				dialog.dismiss();
			});
			builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
				setContactsSyncPeriodUseCase.setContactsSyncPeriod(ContactsSyncPeriod.NEVER);
				settingsRepository.setNeedToRequestEnableContactsSync(false);
				dialog.dismiss();
			});
			builder.create().show();
		}

		mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(this);

		initToolBar();
		initViewPager();
		// Must run after initViewPager, because the selection listener moves mViewPager.
		initBottomNavigation(savedInstanceState);

		Handler handler = new Handler();
		mObserver = new MyContentObserver(handler, this, historyRepository);
		// Comes after initBottomNavigation because processIntent selects a tab through
		// mBottomNavigation.
		processIntent(getIntent());
	}

	private void initBottomNavigation(Bundle savedInstanceState) {
		mBottomNavigation = findViewById(R.id.bottom_navigation);
		mBottomNavigation.setOnItemSelectedListener( item -> {

			switch (item.getItemId()) {
				case R.id.bot_nav_contacts:
					mViewPager.setCurrentItem(2, true);
					break;
				case R.id.bot_nav_favorites:
					mViewPager.setCurrentItem(0, true);
					break;
				case R.id.bot_nav_history:
					mViewPager.setCurrentItem(1, true);
					break;
				case R.id.bot_nav_phone:
					mViewPager.setCurrentItem(3, true);
					break;
				// Falls through to return false on purpose, so "other" only opens the popup and
				// never becomes the checked tab or changes the title.
				case R.id.bot_nav_other:
					showPopupMenu(mBottomNavigation.findViewById(R.id.bot_nav_other));
				default:
					return false;
			}

			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(item.getTitle());
			}

			return true;
		});


		// Start-tab priority: an event-action extra opens contacts, then the saved state, then the
		// dialer (toolbar hidden) if the call log is empty, otherwise history.
		if (getIntent() != null && getIntent().hasExtra("com.obvovio.rtuclient.rtu_event_action"))
			mBottomNavigation.setSelectedItemId(R.id.bot_nav_contacts);
		else if (savedInstanceState != null) {
			int currentTab = savedInstanceState.getInt(BUNDLE_CURRENT_ITEM);
			mBottomNavigation.setSelectedItemId(mBottomNavigation.getMenu().getItem(currentTab).getItemId());
		} else if (historyRepository.getCallsLog().isEmpty()) {
			mBottomNavigation.setSelectedItemId(R.id.bot_nav_phone);
			ActionBar actionBar = getSupportActionBar();
			Objects.requireNonNull(actionBar);
			actionBar.hide();
		} else
			mBottomNavigation.setSelectedItemId(R.id.bot_nav_history);
	}

	private void showPopupMenu(View view) {
		PopupMenu popupMenu = new PopupMenu(this, view);
		popupMenu.inflate(R.menu.phone_menu);
		popupMenu.setOnMenuItemClickListener(item -> onGlobalMenuItemSelected(item.getItemId()));

		popupMenu.show();
	}

	private void initViewPager() {
		mViewPager = findViewById(R.id.pager);
		mViewPager.setAdapter(mAppSectionsPagerAdapter);
		// With four pages, a limit of 3 keeps every page alive while any one is shown.
		mViewPager.setOffscreenPageLimit(3);

		mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				ActionBar actionBar = getSupportActionBar();
				Objects.requireNonNull(actionBar);
				actionBar.show();
				invalidateFragmentMenus(position);
				// Hides the toolbar on the dialer only after a real page change. On the
				// empty-history start path initBottomNavigation hides it itself.
				if (mOldPosition != -1 && mAppSectionsPagerAdapter.getRegisteredFragment(position) instanceof DialerFragment) {
					getSupportActionBar().hide();
				}
				mOldPosition = position;

				MenuItem menuItem = mBottomNavigation.getMenu().getItem(position);
				menuItem.setChecked(true);
				getSupportActionBar().setTitle(menuItem.getTitle());
			}
		});


		invalidateFragmentMenus(mViewPager.getCurrentItem());
	}

	private void invalidateFragmentMenus(int position) {
		for (int i = 0; i < mAppSectionsPagerAdapter.getItemCount(); i++) {
			Fragment fragment = mAppSectionsPagerAdapter.getRegisteredFragment(i);
			if (fragment != null)
				fragment.setHasOptionsMenu(i == position);
		}
		supportInvalidateOptionsMenu();
	}

	private void initToolBar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayShowTitleEnabled(true);
	}

	private void processIntent(Intent intent) {
		RtuLog.d("PhoneActivity", "PhoneActivity.processIntent()");

		if (intent == null)
			return;

		// Opening history also broadcasts ACTION_IM_CANCEL.
		boolean openHistory = intent.getBooleanExtra(ACTION_OPEN_HISTORY, false);

		if (openHistory) {
			mBottomNavigation.setSelectedItemId(R.id.bot_nav_history);
			sendBroadcast(new Intent("ACTION_IM_CANCEL"));
		}

		// An EXTRA_PHONE extra opens the chat for that number, with contact name, lookup key and
		// photo looked up from the phone's contacts. The photo extra is added only when a photo is
		// found.
		if (intent.hasExtra("EXTRA_PHONE")) {
			Intent chatIntent = new Intent(this, ChatActivity.class);
			String number = intent.getStringExtra("EXTRA_PHONE");
			String name = AndroidContactOperations.findDisplayNameForContactByNumber(this, number);
			Uri photoUri = AndroidContactOperations.findImageUriForContactByNumber(this, number);
			String key = AndroidContactOperations.findLookupKeyForContactByNumber(this, number);

			chatIntent.putExtra("EXTRA_PHONE", number);
			chatIntent.putExtra("EXTRA_NAME", name);
			chatIntent.putExtra("EXTRA_KEY", key);
			chatIntent.putExtra("EXTRA_HISTORY", true);
			if(photoUri != null)
				chatIntent.putExtra("EXTRA_PHOTO_THUMBNAIL", photoUri.toString());
			chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(chatIntent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unsubscribeEvents();

		RtuLog.d("PhoneActivity", "PhoneActivity.onDestroy()");
	}

	@Override
	protected void onResume() {
		super.onResume();

		RtuLog.d("PhoneActivity", "PhoneActivity.onResume()");

		if (settingsRepository.getDoNotDisturbOption() && !settingsRepository.getAlwaysShowState()) {
			if (settingsRepository.isDNDNotificationClosedManually()) {
				Toast.makeText(getApplicationContext(), getString(R.string.do_not_disturb_status_enabled), Toast.LENGTH_LONG).show();
			}
		}

		// The observer is registered only while the activity is resumed; onPause removes it.
		IMProviderHelper.registerMessagesObserver(getApplicationContext(), true, mObserver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		RtuLog.d("PhoneActivity", "PhoneActivity.onPause()");

		IMProviderHelper.unregisterObserver(getApplicationContext(), mObserver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		RtuLog.d("PhoneActivity", "PhoneActivity.onStop()");
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processIntent(intent);
	}

	@Override
	public void onNewEvent(int type, Intent intent) {

		if (type == Constants.EVENT_EDIT_NUMBER_BEFORE_CALL) {
			String phoneCall = intent.getStringExtra("EXTRA_PHONE");
			// A null or empty number is ignored.
			if (phoneCall != null && !phoneCall.isEmpty())
				changeNumberBeforeCall(phoneCall);
		} else if (type == Constants.EVENT_FINISH_ALL) {
			RtuLog.i("RECEIVE_EVENT", "PhoneActivity <- EVENT_FINISH_ALL");
			RtuLog.d("PhoneActivity", "finish PhoneActivity");

			finish();
		}
		RtuLog.d("PhoneActivity", "PhoneActivity.onNewEvent(): " + intent + ", bundle: " + intent.getExtras());
	}

	private void changeNumberBeforeCall(String phoneNumber) {
		mViewPager.setCurrentItem(0);
		AppSectionsPagerAdapter appSectionsPagerAdapter = (AppSectionsPagerAdapter) mViewPager.getAdapter();
		if (appSectionsPagerAdapter != null) {
			((DialerFragment) appSectionsPagerAdapter.getRegisteredFragment(0)).setEditNumber(phoneNumber);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (onGlobalMenuItemSelected(item.getItemId()))
			return true;
		return super.onOptionsItemSelected(item);
	}

	public boolean onGlobalMenuItemSelected(int itemId) {
		switch (itemId) {
			case R.id.menu_settings:
				startActivity(new Intent(this, SettingsPreferencesActivity.class));
				return true;

			case R.id.menu_about:
				startActivity(new Intent(this, AboutActivity.class));
				return true;

			case R.id.menu_exit:
				exit();
				return true;
			case android.R.id.home:
				RtuLog.d("PhoneActivity: onGlobalMenuItemSelected -> home");
				return true;
		}
		return false;
	}

	private void exit() {
		RtuLog.d("PhoneActivity: exit");
		RtuLog.i("EVENT_LISTENERS", "unregister <PhoneActivity>");
		// Marks the service as stopped before closing, so leaving through the menu differs from a
		// plain finish().
		softphoneManager.setServiceStarted(false);

		finish();
	}

	@Override
	public void onBackPressed() {
		// While a call has focus, Back returns to the call screen instead of leaving this
		// activity.
		if (callManager.getFocusedCall() != null) {
			Intent intent = new Intent(this, CallActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else if (mViewPager.getCurrentItem() == 1) {
			Fragment fragment = mAppSectionsPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
			// On the history page the fragment may consume Back. Otherwise the default handling
			// runs.
			if (!(fragment instanceof HistoryFragment) || !((HistoryFragment) fragment).onBackPressed()) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	static class MyContentObserver extends ContentObserver {
		private final Context mContext;
		private final HistoryRepository historyRepository;

		MyContentObserver(Handler handler, Context context, HistoryRepository historyRepository) {
			super(handler);
			mContext = context;
			this.historyRepository = historyRepository;
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		public void onChange(boolean selfChange) {
			this.onChange(selfChange, null);
		}

		/**
		 * Highlights the recent tab if there is any new, incoming, non-deleted message or any
		 * unseen call-log entry with missed calls.
		 */
		public void onChange(boolean selfChange, Uri uri) {
			int unreadCount = 0;
			int unreadMissed = 0;
			Cursor cursor = null;
			try {
				final String [] PROJECTION = new String[] { "_id"};
				final String SELECTION =  "is_new=? AND incoming=? AND deleted=?";
				// Arguments for is_new, incoming, deleted in that order: 1, 1, 0.
				final String [] SELECTION_ARGS = new String[]{Integer.toString(1),Integer.toString(1),Integer.toString(0)};
				cursor = IMProviderHelper.queryMessages(mContext, PROJECTION, SELECTION, SELECTION_ARGS, null);
				cursor.moveToFirst();

				// Iterates over a copy of the call log. The first unseen entry with missed calls
				// is enough, so the loop stops there.
				for (CustomCallLog callLog : new ArrayList<>(historyRepository.getCallsLog())) {
					if (!callLog.isSeen() && callLog.getMissedCount() > 0) {
						unreadMissed = 1;
						break;
					}
				}
				unreadCount = cursor.getCount();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (cursor != null) {
					IMProviderHelper.setMessagesNotificationUri(mContext, cursor);
					cursor.close();
				}
				PhoneActivity act = (PhoneActivity)mContext;
				act.updateRecentIcon(unreadCount > 0 || unreadMissed == 1);
			}
		}
	}

	public void updateRecentIcon (boolean highlighted) {
		MenuItem menuItem = mBottomNavigation.getMenu().findItem(R.id.bot_nav_history);

		if (highlighted) {
			menuItem.setIcon(R.drawable.ic_tab_recent_notification);
		} else {
			menuItem.setIcon(R.drawable.ic_tab_recent);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		outState.putInt(BUNDLE_CURRENT_ITEM, mViewPager.getCurrentItem());
		super.onSaveInstanceState(outState);
	}

	public static class AppSectionsPagerAdapter extends FragmentStateAdapter {

		/**
		 * Filled by createFragment, keyed by page index. getRegisteredFragment returns null for a
		 * page not created yet.
		 */
		SparseArray<Fragment> registeredFragments = new SparseArray<>();

		AppSectionsPagerAdapter(FragmentActivity fragmentActivity) {
			super(fragmentActivity);
		}

		Fragment getRegisteredFragment(int position) {
			return registeredFragments.get(position);
		}

		@Override
		public Fragment createFragment(int i) {
			Fragment fragment;
			switch (i) {
				case 1:
					fragment = new HistoryFragment();
					break;
				case 2:
					fragment = ContactsSelectorFragment.getInstance();
					break;
				case 3:
					fragment = new DialerFragment();
					break;
				default: {
					fragment = ContactsSelectorFragment.getInstanceWithFavorites();
					break;
				}
			}
			registeredFragments.put(i,fragment);
			return fragment;
		}

		@Override
		public int getItemCount() {
			return 4;
		}
	}
}

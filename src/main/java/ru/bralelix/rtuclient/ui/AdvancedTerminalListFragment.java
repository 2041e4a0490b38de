/*
 * Shows the account's terminals in a list and lets the user either rename the terminal this device
 * is currently using or switch to another one. loadTerminals fetches the list, copies it into
 * mTerminals, reads the selected terminal id, checks availability and then calls updateViews.
 * updateViews builds mTerminalsIds from the map, moves the current terminal first and sets a new
 * adapter on the list. A row click opens one of two dialogs; the rename path validates the name
 * and reloads the list, and the use path finishes the activity. mTerminals and mTerminalsIds must
 * be filled by a successful load before rows are drawn or clicked.
 */
package ru.bralelix.rtuclient.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.business.account.LogoutUseCase;
import ru.bralelix.rtuclient.business.terminals.GetSelectedTerminalUseCase;
import ru.bralelix.rtuclient.business.terminals.GetTerminalsUseCase;
import ru.bralelix.rtuclient.business.terminals.RenameTerminalUseCase;
import ru.bralelix.rtuclient.business.terminals.UseTerminalUseCase;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.data.providers.device_id.UniqueDeviceIdProvider;
import ru.bralelix.rtuclient.model.RtuTerminalInfo;
import ru.bralelix.rtuclient.model.SelectedTerminal;
import ru.bralelix.rtuclient.model.RtuTerminals;

public class AdvancedTerminalListFragment extends Fragment
		implements AdapterView.OnItemClickListener {

	/**
	 * Bundle keys under which onSaveInstanceState stores the rename state.
	 */
	private static final String EXTRA_DESC = "description";
	private static final String EXTRA_CURSOR = "cursor";
	private static final String EXTRA_USING = "using";

	private ListView mTerminalList;
	private boolean mIsFromSettings;

	private boolean bAdding = false;

	private RenameTerminalDialog renameDialog = null;

	private TextView mTvSelectTerm = null;

	private final UniqueDeviceIdProvider uniqueDeviceIdProvider = SoftphoneApplication.Companion.getDi().getUniqueDeviceIdProvider();
	private final RenameTerminalUseCase renameTerminalUseCase = SoftphoneApplication.Companion.getDi().getRenameTerminalUseCase();
	private final UseTerminalUseCase useTerminalUseCase = SoftphoneApplication.Companion.getDi().getUseTerminalUseCase();
	private final GetTerminalsUseCase getTerminalsUseCase = SoftphoneApplication.Companion.getDi().getGetTerminalsUseCase();
	private final GetSelectedTerminalUseCase getSelectedTerminalUseCase = SoftphoneApplication.Companion.getDi().getGetSelectedTerminalUseCase();
	private final LogoutUseCase logoutUseCase = SoftphoneApplication.Companion.getDi().getLogoutUseCase();

	private String mCurrentTerminalId;
	/**
	 * Keyed by the map keys from the use case, but rows look terminals up by RtuTerminalInfo id,
	 * so each key is expected to equal its terminal's id.
	 */
	private Map<String, RtuTerminalInfo> mTerminals;
	/**
	 * Row order for the adapter; after updateViews the current terminal, if present, is at index
	 * 0.
	 */
	private String[] mTerminalsIds;

	/**
	 * Menu offered for the terminal already in use on this device: index 0 opens the rename dialog
	 * and index 1 only closes the menu.
	 */
	private AlertDialog actionRenameTerminalDialog(final Context context, final RtuTerminalInfo terminal) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setItems(new String[] {getString(R.string.rename), getString(android.R.string.cancel)},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							showRenameTerminalDialog(context, terminal);
							dialog.dismiss();
						} else if (item == 1) {
							dialog.dismiss();
						}
					}
				});
		return builder.create();
	}

	/**
	 * Confirmation shown for any other terminal; its message is the use_this_terminal_title format
	 * filled with the terminal's description.
	 */
	private AlertDialog actionUseTerminalDialog(final Context context, final RtuTerminalInfo terminal) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(String.format(getString(R.string.use_this_terminal_title), terminal.getDescription()));

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				useTerminal(context, dialog, terminal);
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}



	private void showRenameTerminalDialog(final Context context, final RtuTerminalInfo terminal) {
		RenameTerminalDialog renameDialog = new RenameTerminalDialog(context, terminal.getDescription(), 1,
				new RenameTerminalDialog.RenameTerminalDialogListener() {

					@Override
					public void onOk(DialogInterface dialog, int which, String str) {
						// If the name fails the check, checkTerminalName has already shown the
						// alert and nothing more happens here.
						if (checkTerminalName(str)) {
							renameTerminal(context, dialog, terminal, str);
						}
					}

					@Override
					public void onCancel(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, 0);
		renameDialog.show();
	}

	/**
	 * The progress dialog cannot be cancelled, so the screen stays blocked until the use case
	 * reports back. Both outcomes close the confirmation dialog and finish the activity; the error
	 * path also shows a toast first.
	 */
	private void useTerminal(final Context context, final DialogInterface dialog, final RtuTerminalInfo info) {
		final ProgressDialog progressDialog = ProgressDialog.show(context, "",
				getString(R.string.please_wait), false, false);
		progressDialog.setCancelable(false);

		useTerminalUseCase.useTerminal(info.getId(), new UseTerminalUseCase.OnReadyListener() {
			@Override
			public void onSuccess(String terminalId) {
				progressDialog.dismiss();
				dismissDialog(dialog);
				getActivity().finish();
			}

			@Override
			public void onError() {
				progressDialog.dismiss();
				dismissDialog(dialog);
				Utils.showToast(context, R.string.terminal_operation_error);
				loadTerminals();
				getActivity().finish();
			}
		});
	}

	private void renameTerminal(final Context context, final DialogInterface dialog,
								final RtuTerminalInfo terminal, final String newString) {

		// The rename request is started from a background task, so its callbacks go through
		// dismissDialog, which moves the work back to the UI thread.
		Utils.runBackgroundTask(context, "", getString(R.string.please_wait), new Runnable() {
			@Override
			public void run() {
				renameTerminalUseCase.renameTerminal(terminal.getId(), newString, new RenameTerminalUseCase.OnReadyListener() {
					@Override
					public void onSuccess() {
						dismissDialog(dialog);
					}

					@Override
					public void onError() {
						Utils.showToast(context, R.string.terminal_operation_error);
						dismissDialog(dialog);
					}
				});

			}
		});
	}

	/**
	 * Rejects an empty name and any name equal to an existing description. Every terminal is
	 * compared, including the one being renamed, so keeping the current name is also rejected.
	 * Terminals with no description are skipped.
	 */
	private boolean checkTerminalName(String name) {
		if (TextUtils.isEmpty(name)) {
			Utils.showAlert(getActivity(), getString(R.string.terminal_name_cant_be_empty));
			return false;
		}

		for (RtuTerminalInfo info : mTerminals.values()) {
			if (TextUtils.isEmpty(info.getDescription())) {
				continue;
			}
			if (info.getDescription().equals(name)) {
				Utils.showAlert(getActivity(), getString(R.string.terminal_name_already_used));
				return false;
			}
		}

		return true;
	}

	/**
	 * Posted to the UI thread so that background callbacks can call it. It reloads the list so
	 * that a new description appears, then closes the dialog and clears the rename state.
	 */
	private void dismissDialog(final DialogInterface dialog) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadTerminals();
				dialog.dismiss();
				renameDialog = null;
				bAdding = false;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// When the screen is opened from somewhere other than settings, only the cancel menu is
		// shown and there is no Up arrow. When it is opened from settings, there is no menu and Up
		// is shown instead.
		if (!getActivity().getIntent().getBooleanExtra("EXTRA_IS_FROM_SETTINGS", false)) {
			inflater.inflate(R.menu.advanced_terminal, menu);
			((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		} else {
			((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_cancel) {
			// Cancel logs out and closes the screen instead of leaving the user with no terminal
			// chosen.
			logoutUseCase.logout(null);
			getActivity().finish();
			return false;
		} else if (item.getItemId() == android.R.id.home) {
			getActivity().finish();
			return false;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RtuLog.d("create terminal fragment view");
		View view = inflater.inflate(R.layout.advanced_terminal_list_fragment,
				container, false);

		mTerminalList = view.findViewById(R.id.lvTerminals);
		mTerminalList.setOnItemClickListener(this);
		mTvSelectTerm = view.findViewById(R.id.tvSelectTerm);
		// The header TextView is inflated on its own, with no parent, so that updateViews can
		// attach it to the list as a header view.
		mTvSelectTerm = (TextView) inflater.inflate(R.layout.terminals_listview_header, null, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mIsFromSettings = false;
		// The flag has to be read before loadTerminals, because updateViews and onItemClick both
		// depend on it.
		mIsFromSettings = getActivity().getIntent().getBooleanExtra(
				"EXTRA_IS_FROM_SETTINGS", false);
		loadTerminals();
	}

	private void updateViews() {
		// The header text is only built when not coming from settings. The plural form follows the
		// terminal count; for example, 3 terminals selects the plural form for 3.
		if (mTvSelectTerm != null && !mIsFromSettings) {
			final String quantity = getResources().getQuantityString(R.plurals.n_terminals,
					mTerminals.size(), mTerminals.size());
			final String selectTerm = getString(R.string.select_terminal);
			mTvSelectTerm.setText(String.format(selectTerm, getString(R.string.app_name), quantity));
		}
		RtuLog.d("currentTerminal: " + mCurrentTerminalId);
		RtuLog.d("mTerminals size: " + mTerminals.size());
		for (Map.Entry<String, RtuTerminalInfo> t : mTerminals.entrySet()) {
			RtuTerminalInfo tInfo = t.getValue();
			RtuLog.d("terminal: " + tInfo);
		}

		// The array is filled in HashMap iteration order, so apart from the current terminal
		// placed first, the row order is not guaranteed.
		mTerminalsIds = new String[mTerminals.size()];
		int index = 0;
		for (final Map.Entry<String, RtuTerminalInfo> t : mTerminals.entrySet()) {
			final RtuTerminalInfo tInfo = t.getValue();
			mTerminalsIds[index] = tInfo.getId();
			index++;
		}

		for (int i = 0; i < mTerminalsIds.length; i++) {
			RtuLog.d("item = " + mTerminalsIds[i]);
		}
		moveCurrentTerminalToTop();
		// The header count check keeps later reloads from adding the header a second time.
		if (!mIsFromSettings && mTerminalList.getHeaderViewsCount() == 0) {
			mTerminalList.addHeaderView(mTvSelectTerm, null, false);
		}
		// A new adapter is created on each update, so a reload shows the fresh mTerminalsIds.
		mTerminalList.setAdapter(new TerminalSelectorAdapter(getActivity(),
				R.layout.advanced_terminal_selector_row, mTerminalsIds));
	}

	/**
	 * Fails when the available count is negative, or when it is zero and no terminals exist; for
	 * example, count 0 with 2 terminals passes. On failure it alerts, then logs out and finishes,
	 * and it returns false so that updateViews is skipped.
	 */
	private boolean checkTerminalAvailability(int availTerminals, Map<String, RtuTerminalInfo> terminals) {
		if (availTerminals < 0 || (availTerminals == 0 && terminals.size() == 0)) {
			Utils.showAlertAndRunActionAfter(getActivity(), String.format(getString(R.string.terminals_error), getString(R.string.app_name)),
					new Runnable() {
						@Override
						public void run() {
							logoutUseCase.logout(null);
							getActivity().finish();
						}
					});
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Swaps rather than shifts: for ids [a, b, c] with c current, the result is [c, b, a]. If no
	 * id matches, including when mCurrentTerminalId is null, the order is left as it was.
	 */
	private void moveCurrentTerminalToTop() {
		int cursel = -1;
		for (int i = 0; i < mTerminalsIds.length; i++) {
			if (mTerminalsIds[i].equals(mCurrentTerminalId)) {
				cursel = i;
			}
		}
		if (cursel != -1) {
			String temp = mTerminalsIds[cursel];
			mTerminalsIds[cursel] = mTerminalsIds[0];
			mTerminalsIds[0] = temp;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
							long id) {
		// the list header takes the first position
		if (!mIsFromSettings) {
			// With the header present, list position 1 is mTerminalsIds[0]. From settings there is
			// no header, so no shift is made.
			position--;
		}

		String deviceId = uniqueDeviceIdProvider.getUniqueDeviceId();
		RtuTerminalInfo selectedTerminal = mTerminals.get(mTerminalsIds[position]);

		AlertDialog dialog;
		// The rename menu is offered only when the id matches the selected terminal and the
		// terminal's device id is this device's id; the same test chooses the row icon in
		// setupTerminal.
		if (mTerminalsIds[position].equals(mCurrentTerminalId) && deviceId.equals(selectedTerminal.getDeviceId())) {
			dialog = actionRenameTerminalDialog(getActivity(), selectedTerminal);
		} else {
			dialog = actionUseTerminalDialog(getActivity(), selectedTerminal);
		}

		dialog.show();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putBoolean(EXTRA_USING, bAdding);

		String desc = "";
		int cursor = 0;
		if (renameDialog != null && renameDialog.isShowing()) {
			desc = renameDialog.getDesc();
			cursor = renameDialog.getCursor();
		}
		bundle.putString(EXTRA_DESC, desc);
		bundle.putInt(EXTRA_CURSOR, cursor);
	}

	public void onBackPressed() {
		// no action
	}

	public class TerminalSelectorAdapter extends ArrayAdapter<String> {
		private final Context mContext;

		public TerminalSelectorAdapter(Context context, int resource,
									   String[] objects) {
			super(context, resource, objects);
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.advanced_terminal_selector_row, null);
			}
			// The shared mTerminalsIds array is read directly, and it is the same array that was
			// passed to this adapter.
			String terminalId = mTerminalsIds[position];
			if (terminalId == null) {
				// A null id is only logged, and the row is returned without its contents being
				// set.
				RtuLog.e("Terminal Id cannot be null");
			} else {
				RtuTerminalInfo terminal = mTerminals.get(terminalId);
				setupTerminal(convertView, terminal);
			}
			return convertView;
		}

		private void setupTerminal(View convertView, final RtuTerminalInfo terminal) {
			ImageView ivSelected = (ImageView) convertView
					.findViewById(R.id.ivSelectedTerminal);
			TextView tvTerminalName = (TextView) convertView
					.findViewById(R.id.tvTerminalName);
			String deviceId = uniqueDeviceIdProvider.getUniqueDeviceId();
			if (terminal.getId().equals(mCurrentTerminalId) && deviceId.equals(terminal.getDeviceId())) {
				ivSelected.setImageResource(R.drawable.ic_terminal_used);
			} else {
				ivSelected.setImageResource(R.drawable.ic_terminal_might_be_used);
			}

			tvTerminalName.setText(terminal.getDescription());
			// The text size shrinks as the description grows longer: up to 10 characters uses
			// Large, 11–20 uses Medium, and over 20 uses Small, so a 15-character name is drawn
			// Medium.
			tvTerminalName.setTextAppearance(getActivity(),
					android.R.style.TextAppearance_Large);
			if (terminal.getDescription().length() > 10) {
				tvTerminalName.setTextAppearance(getActivity(),
						android.R.style.TextAppearance_Medium);
			}
			if (terminal.getDescription().length() > 20) {
				tvTerminalName.setTextAppearance(getActivity(),
						android.R.style.TextAppearance_Small);
			}
			// Bold is applied after the text appearance so that the appearance call does not
			// replace it.
			tvTerminalName.setTypeface(null, Typeface.BOLD);
		}
	}

	private void loadTerminals() {
		// A blocking progress dialog covers the load. On error it is only dismissed, and the list
		// keeps its previous contents.
		final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "",
				getString(R.string.loading), false, false);
		progressDialog.setCancelable(false);

		getTerminalsUseCase.getTerminals(new GetTerminalsUseCase.OnReadyListener() {
			@Override
			public void onSuccess(RtuTerminals terminals) {
				// The screen may have finished and gone while the list was loading.
				if (!isAdded()) return;
				progressDialog.dismiss();
				// The result is copied into a new map before being assigned, so the list works on
				// its own snapshot.
				Map<String, RtuTerminalInfo> newTerminals = new HashMap<>();
				for(Map.Entry<String, RtuTerminalInfo> entry : terminals.getTerminals().entrySet()) {
					newTerminals.put(entry.getKey(), entry.getValue());
				}
				mTerminals = newTerminals;
				SelectedTerminal selected = getSelectedTerminalUseCase.getSelectedTerminal();
				// No selected terminal leaves the id null, and then no row is moved to the top or
				// marked as used.
				mCurrentTerminalId = selected != null ? selected.getId() : null;

				RtuLog.d("availableTerminals: " + terminals.getAvailableTerminalsCount());
				if (!checkTerminalAvailability(terminals.getAvailableTerminalsCount(), mTerminals))
					return;
				updateViews();
			}
			@Override
			public void onError() {
				progressDialog.dismiss();
			}
		});
	}

}

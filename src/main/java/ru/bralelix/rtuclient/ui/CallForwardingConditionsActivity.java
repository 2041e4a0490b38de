/*
 * Shows four call forwarding conditions (always, unanswered, unreachable, busy) as a fixed
 * four-row list, each with the entry that currently applies to it. On creation, if the manager
 * reports unsynced local changes, a dialog lets the user either reload from the server or push the
 * local data. Otherwise the list is loaded from the server at once. Both paths end in
 * onCallForwardingUpdated, which rebuilds the rows on success and closes the screen on failure.
 * Tapping a row opens CallForwardingListActivity with that row's position as the condition index.
 */
package ru.bralelix.rtuclient.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import java.util.ArrayList;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.core.CallForwardingManager;
import ru.bralelix.rtuclient.core.OnCallForwardingUpdatedListener;
import ru.bralelix.rtuclient.model.RtuCallForwardingInfo;
import ru.bralelix.rtuclient.ui.widgets.toolbar.ToolbarDelegate;

public class CallForwardingConditionsActivity extends AppCompatActivity implements OnCallForwardingUpdatedListener {
	
	/**
	 * Key for the row position (0 to 3) passed to CallForwardingListActivity; the order matches
	 * the titles set in the adapter's getView.
	 */
	public static String CALL_FORWARDING_CONDITION_POSITION_EXTRA = "CALL_FORWARDING_CONDITION_POSITION_EXTRA";

	private Context mContext = this;
	private ListView mConditionList;
	private AlertDialog mAlertDialog;
    /**
     * The activity itself, kept as a field so the dialog button handlers can pass it to the
     * manager as the completion callback.
     */
    private OnCallForwardingUpdatedListener mForwardingUpdatedListener = this;
	private FrameLayout mConditionsProgressBarLayout;
	/**
	 * Resolved from the application's dependency container when the activity is constructed, so it
	 * is ready before onCreate runs.
	 */
	private final CallForwardingManager callForwardingManager = SoftphoneApplication.Companion.getDi().getCallForwardingManager();


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_forwarding_conditions_layout);
        new ToolbarDelegate().initToolbar(this, findViewById(R.id.toolbar));
        mConditionList = findViewById(R.id.callForwardingConditionList);
        mConditionsProgressBarLayout = findViewById(R.id.callForwardingConditionListProgressLayout);
        mConditionsProgressBarLayout.setAlpha(0.5f);
        // Swallow clicks so the list underneath the progress overlay stays inactive
        mConditionsProgressBarLayout.setOnClickListener(v -> {
		});
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Starts with a null list: getCount still reports four rows, and getView skips
        // descriptions while mItems is null, so only titles show until data arrives.
        final CallForwardingConditionAdapter adapter = new CallForwardingConditionAdapter(
                this, R.layout.call_forwarding_conditions_list_item, null);
        mConditionList.setAdapter(adapter);
	    mConditionList.setOnItemClickListener((parent, view, position, id) -> {
		    Intent intent = new Intent(mContext, CallForwardingListActivity.class);
		    intent.putExtra(CALL_FORWARDING_CONDITION_POSITION_EXTRA, position);
		    startActivity(intent);
	    });
		// Unsynced local changes must be resolved by the user first; the automatic server reload
		// runs only when there are none, so local edits are not silently replaced.
		if(callForwardingManager.hasSyncErrorsInDb()){
			showLocalSyncErrorDialog();
		} else {
			// The progress overlay is handed to the manager together with this activity as
			// listener; the result comes back through onCallForwardingUpdated.
			callForwardingManager.updateCallForwardingsList(mConditionsProgressBarLayout, this);
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		// Refreshes the rows from the manager's lists on every return to the screen, for example
		// after editing a condition. The choice onCreate asks for is not asked a second time.
		if(mAlertDialog == null && callForwardingManager.hasSyncErrorsInDb()){
			showLocalSyncErrorDialog();
		} else {
			updateAdapter();
		}
		super.onResume();
	}

	/**
	 * Each choice starts a different manager call but reports to the same listener. Clearing
	 * mAlertDialog afterwards lets onResume show the dialog again if sync errors are still
	 * recorded.
	 */
	private void showLocalSyncErrorDialog(){
			mAlertDialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.call_forwarding_need_sync_dialog_title)
					.setMessage(R.string.call_forwarding_need_sync_dialog_message)
					.setNegativeButton(R.string.call_forwarding_sync_source_server, (dialog, which) -> {
				callForwardingManager.updateCallForwardingsList(mConditionsProgressBarLayout,
						mForwardingUpdatedListener);
				mAlertDialog = null;
			})
					.setPositiveButton(R.string.call_forwarding_sync_source_local_data, (dialog, which) -> {
				callForwardingManager.syncCallForwardings(mConditionsProgressBarLayout,
						mForwardingUpdatedListener);
				mAlertDialog = null;
			}).create();
			mAlertDialog.show();
	}

	/**
	 * Builds exactly four items in the fixed row order always, unanswered, unreachable, busy. For
	 * each condition it takes the first enabled entry. If none is enabled or the list is empty, it
	 * adds a blank RtuCallForwardingInfo, so the positions never shift. Example: [disabled,
	 * enabled, enabled] adds index 1 and stops. [disabled, disabled] reaches i == 1, the last
	 * index, and adds a blank.
	 */
	private void updateAdapter(){
		ArrayList<RtuCallForwardingInfo> items = new ArrayList<>();

		if(!callForwardingManager.getRtuCallForwardingsAlwaysConditionList().isEmpty()) {
			ArrayList<RtuCallForwardingInfo> callForwardingList = callForwardingManager
					.getRtuCallForwardingsAlwaysConditionList();
			for (int i = 0; i < callForwardingList.size(); i++) {
				if (callForwardingList.get(i).isEnabled()) {
					items.add(callForwardingList.get(i));
					break;
				} else if (i == callForwardingList.size() - 1) {
					items.add(new RtuCallForwardingInfo());
				}
			}
		} else {
			items.add(new RtuCallForwardingInfo());
		}
		if(!callForwardingManager.getRtuCallForwardingsUnansweredConditionList().isEmpty()) {
			ArrayList<RtuCallForwardingInfo> callForwardingList = callForwardingManager
					.getRtuCallForwardingsUnansweredConditionList();
			for (int i = 0; i < callForwardingList.size(); i++) {
				if (callForwardingList.get(i).isEnabled()) {
					items.add(callForwardingList.get(i));
					break;
				} else if (i == callForwardingList.size() - 1) {
					items.add(new RtuCallForwardingInfo());
				}
			}
		} else {
			items.add(new RtuCallForwardingInfo());
		}
		if(!callForwardingManager.getRtuCallForwardingsUnreachableConditionList().isEmpty()) {
			ArrayList<RtuCallForwardingInfo> callForwardingList = callForwardingManager
					.getRtuCallForwardingsUnreachableConditionList();
			for (int i = 0; i < callForwardingList.size(); i++) {
				if (callForwardingList.get(i).isEnabled()) {
					items.add(callForwardingList.get(i));
					break;
				} else if (i == callForwardingList.size() - 1) {
					items.add(new RtuCallForwardingInfo());
				}
			}
		} else {
			items.add(new RtuCallForwardingInfo());
		}
		if(!callForwardingManager.getRtuCallForwardingsBusyConditionList().isEmpty()) {
			ArrayList<RtuCallForwardingInfo> callForwardingList = callForwardingManager
					.getRtuCallForwardingsBusyConditionList();
			for (int i = 0; i < callForwardingList.size(); i++) {
				if (callForwardingList.get(i).isEnabled()) {
					items.add(callForwardingList.get(i));
					break;
				}else if (i == callForwardingList.size() - 1) {
					items.add(new RtuCallForwardingInfo());
				}
			}
		} else {
			items.add(new RtuCallForwardingInfo());
		}
		// A new adapter replaces the old one rather than updating it in place, so each refresh
		// reflects the manager's lists as they are now.
		CallForwardingConditionAdapter adapter = new CallForwardingConditionAdapter(
				getApplicationContext(), R.layout.call_forwarding_conditions_list_item, items);
		mConditionList.setAdapter(adapter);
	}


    @Override
    public void onCallForwardingUpdated(boolean result) {
		if(result){
			runOnUiThread(() -> {
				updateAdapter();
				Toast.makeText(mContext, R.string.call_forwarding_sync_success, Toast.LENGTH_LONG).show();
			});
		} else {
			runOnUiThread(() -> {
				Toast.makeText(mContext, R.string.call_forwarding_sync_error, Toast.LENGTH_LONG).show();
				// On failure the screen closes instead of showing rows that may be stale.
				finish();
			});
		}

    }

    private class CallForwardingConditionAdapter extends ArrayAdapter<RtuCallForwardingInfo> {

		/**
		 * Same list given to the superclass. It may be null, which only the initial adapter
		 * passes.
		 */
		ArrayList<RtuCallForwardingInfo> mItems;

		CallForwardingConditionAdapter(Context context, int textViewResourceId, ArrayList<RtuCallForwardingInfo> forwardingInfoList) {
			super(context, textViewResourceId, forwardingInfoList);
			mItems = forwardingInfoList;
		}


		@Override
		public RtuCallForwardingInfo getItem(int position){
			return  mItems.get(position);
		}

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) CallForwardingConditionsActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View root = inflater.inflate(R.layout.call_forwarding_conditions_list_item,parent, false);
		    TextView conditionNameTextView = root.findViewById(R.id.call_forwarding_condition_element_title);
		    TextView conditionDescriptionTextView = root.findViewById(R.id.call_forwarding_condition_element_description);
		    switch (position){
			    case 0:
				    conditionNameTextView.setText(R.string.call_forwarding_condition_always);
				    break;
			    case 1:
				    conditionNameTextView.setText(R.string.call_forwarding_condition_unanswered);
				    break;
			    case 2:
				    conditionNameTextView.setText(R.string.call_forwarding_condition_unreachable);
				    break;
			    case 3:
				    conditionNameTextView.setText(R.string.call_forwarding_condition_busy);
				    break;
			    default:
				    // Positions past 3 do not occur while getCount returns 4; this only supplies a
				    // title.
				    conditionNameTextView.setText(R.string.call_forwarding_condition_always);

		    }
		    if (mItems != null && getItem(position).getFromNumber() != null &&
				    getItem(position).getToNumber() != null) {
			    // The source number is shown as a contact name when one is found in the phone's
			    // contacts, otherwise in its human-readable form.
			    String contactName = Utils.getContactNameByNumber(getItem(position).getFromNumber(), getContentResolver());
			    if (contactName == null) {
				    contactName = getItem(position).getFromNumberHumanReadable(CallForwardingConditionsActivity.this);
			    }
			    // Voice mail forwarding uses a format with only the source name. Other types also
			    // resolve the target number to a contact name, falling back to the raw number.
			    if (getItem(position).getType() == RtuCallForwardingInfo.CallForwardingType.VOICE_MAIL_CALL_FORWARDING){
				    conditionDescriptionTextView.setText(String.format(
						    getString(R.string.call_forwarding_short_description_format_voice_mail),
						    contactName));
			    } else {
				    String contactToName = Utils.getContactNameByNumber(getItem(position).getToNumber(), getContentResolver());
				    if (contactToName == null) {
					    contactToName = getItem(position).getToNumber();
				    }
				    conditionDescriptionTextView.setText(String.format(
						    getString(R.string.call_forwarding_short_description_format),
						    contactName, contactToName));
			    }
		    }
		    return root;
        }

		@Override
		public int getCount() {
			// Fixed at four to match the four condition titles and the four items updateAdapter
			// always builds, whatever the list passed in holds.
			return 4;
		}
	}
}

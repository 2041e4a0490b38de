/*
 * Shows the call forwarding rules of one condition, taken from the manager by the condition number
 * in the launch intent. The user can reorder rules by dragging, switch them on or off, add or edit
 * them in CallForwardingEditActivity, and delete non-default ones by long press. Every change goes
 * through startActionMode, which marks the list as needing a sync and opens an OK/cancel action
 * mode. Ending that mode normally writes new priorities and the list back to the manager and
 * syncs, while cancel, or cancel in the back-key dialog, reloads the lists from the database
 * instead. The sync callback either refreshes the adapter or closes the screen on failure.
 */
package ru.bralelix.rtuclient.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.terlici.dragndroplist.DragNDropAdapter;
import com.terlici.dragndroplist.DragNDropListView;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Objects;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.core.CallForwardingManager;
import ru.bralelix.rtuclient.core.OnCallForwardingUpdatedListener;
import ru.bralelix.rtuclient.model.RtuCallForwardingInfo;
import ru.bralelix.rtuclient.ui.widgets.toolbar.ToolbarDelegate;

//Имеет меню для сохранения изменений.
//Изменение порядка добавление новой переадресации редактирование текущей и удаление.
public class CallForwardingListActivity extends AppCompatActivity implements ActionMode.Callback {
    /**
     * Intent extra that tells CallForwardingEditActivity whether it creates a rule (101) or edits
     * one (102); the next two keys carry the condition number and the rule being edited.
     */
    public static final String CALL_FORWARDING_REQUEST_CODE_EXTRA = "CALL_FORWARDING_REQUEST_CODE_EXTRA";
    public static final String CALL_FORWARDING_EDIT_ITEM_TYPE_EXTRA = "CALL_FORWARDING_EDIT_ITEM_TYPE_EXTRA";
    public static final String CALL_FORWARDING_EDIT_ITEM_EXTRA = "CALL_FORWARDING_EDIT_ITEM_EXTRA";
    public static final int CREATE_CALL_FORWARDING_REQUEST_CODE = 101;
    public static final int EDIT_CALL_FORWARDING_REQUEST_CODE = 102;

    /**
     * Set by startActionMode on any change and cleared by a successful sync or by cancelChanges;
     * onResume reopens the action mode while it is still set.
     */
    private boolean mIsNeedToSync = false;

    /**
     * Field initialiser holding the activity itself, used where lambdas and the inner adapter need
     * a Context.
     */
    private final Context mContext = this;


    private DragNDropCallForwardingsAdapter mAdapter;
    private ArrayList<RtuCallForwardingInfo> mItems;
    private RelativeLayout mProgressBarLayout;
    private AlertDialog mAlertDialog;

    //rule opened for editing; removed from the list when the edit returns OK
    private RtuCallForwardingInfo mEditedRule;

    /**
     * Condition number read from the launch intent, staying 0 if the extra is missing; it selects
     * which manager list is shown, saved and reloaded.
     */
    private int mConditionType;

    //action mode must not be started twice
    private boolean mActionModeIsActive = false;
    //back pressed while action mode is active: changes are handled by the dialog, not on destroy
    private boolean mBackWasPressedInActionMode = false;
    /**
     * Set by the cancel menu item just before the mode is finished, so onDestroyActionMode reverts
     * instead of syncing; it is reset there afterwards.
     */
    private boolean mCancelWasPressedInActionMode = false;

    /**
     * Shared manager taken from the application's dependency container when the activity is
     * constructed; it holds the per-condition lists this screen edits and syncs.
     */
    private final CallForwardingManager callForwardingManager = SoftphoneApplication.Companion.getDi().getCallForwardingManager();

    /**
     * Registered as a field so it exists before the activity starts, as the Activity Result API
     * requires; it serves both creating and editing rules.
     */
    ActivityResultLauncher<Intent> launchCallForwardActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only a successful edit changes anything; a cancelled edit leaves the list
                    // and the action mode as they were.
                    if (result.getResultCode() == RESULT_OK) {
                        // remove edited object from the list
                        if (mEditedRule != null) {
                            mAdapter.remove(mEditedRule);
                        }
                        mEditedRule = null;
                        // Reloads this condition's list from the manager after the edit screen
                        // returns OK, then redraws.
                        mAdapter.setItems(callForwardingManager.getListByType(mConditionType));
                        mAdapter.notifyDataSetChanged();
                        // start actionMode (ok cancel) and show that animation
                        startActionMode();
                    }
                }
            });


    /**
     * Result of syncCallForwardings, moved to the UI thread because it shows toasts and updates
     * the adapter.
     */
    private final OnCallForwardingUpdatedListener onCallForwardingUpdatedListener = success -> runOnUiThread(() -> {
        if (success) {
            Toast.makeText(mContext, R.string.call_forwarding_sync_success, Toast.LENGTH_LONG).show();
            mAdapter.setItems(callForwardingManager.getListByType(mConditionType));
            mAdapter.notifyDataSetChanged();
            // The list now matches what was synced, so onResume will not reopen the action mode.
            mIsNeedToSync = false;
        } else {
            Toast.makeText(mContext, R.string.call_forwarding_sync_error, Toast.LENGTH_LONG).show();
            // A failed sync closes the screen instead of leaving the unsynced edits on show.
            finish();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            if (getIntent().hasExtra(CallForwardingConditionsActivity.CALL_FORWARDING_CONDITION_POSITION_EXTRA)) {
                mConditionType = getIntent().getIntExtra(CallForwardingConditionsActivity.CALL_FORWARDING_CONDITION_POSITION_EXTRA, 0);
            }
        }

        // The condition number is mapped to its enum only to build the localized title; the raw
        // number is kept for manager lookups.
        RtuCallForwardingInfo.CallForwardingCondition condition = RtuCallForwardingInfo.CallForwardingCondition.getCallForwardingConditionByInteger(mConditionType);
        setTitle(condition.getConditionAsLocalizedString(this));
        mEditedRule = null;
        setContentView(R.layout.call_forwarding_list_layout);

        //set custom toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        ToolbarDelegate toolbarDelegate = new ToolbarDelegate();
        toolbarDelegate.initToolbar(this, toolbar);


        DragNDropListView listView = findViewById(R.id.drugNDropList);
        // mItems and the adapter start out sharing one list object, so reordering or deleting in
        // the adapter changes what onActionModeDoneClick saves.
        mItems = callForwardingManager.getListByType(mConditionType);
        mAdapter = new DragNDropCallForwardingsAdapter(mContext, R.layout.call_forwarding_list_item, mItems);
        listView.setDragNDropAdapter(mAdapter);

        listView.setOnItemDragNDropListener(new DragNDropListView.OnItemDragNDropListener() {
            @Override
            public void onItemDrag(DragNDropListView parent, View view, int position, long id) {
            }

            @Override
            public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
                // start actionMode (ok cancel) and show that animation
                startActionMode();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        // Throws if the toolbar delegate did not install a support action bar.
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);

        mProgressBarLayout = findViewById(R.id.callForwardingsListProgressLayout);
        //for blocking progress view touch events
        mProgressBarLayout.setAlpha(0.5f);
        // The empty listener still makes the overlay clickable, so taps while it is visible are
        // consumed and never reach the list beneath.
        mProgressBarLayout.setOnClickListener(v -> {

        });

        findViewById(R.id.add_rule).setOnClickListener(v -> addNewCallForwardingSetting());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Recomputed on every key event, and cleared when the dialog closes. onDestroyActionMode
        // reads it to skip the automatic sync.
        mBackWasPressedInActionMode = mActionModeIsActive && event.getKeyCode() == KeyEvent.KEYCODE_BACK;

        // Back while the action mode is open asks whether to keep the changes instead of letting
        // the mode close; the null check stops a second dialog on repeated back events, and
        // returning true consumes the event.
        if (mActionModeIsActive
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK && mAlertDialog == null) {

            mAlertDialog = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.call_forwarding_settings_changed_dialog_title)
                    .setMessage(R.string.call_forwarding_settings_changed_dialog_message)
                    .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
                        // OK in the dialog saves the same way as onActionModeDoneClick: priorities
                        // from the current order, then the list, then the sync.
                        callForwardingManager.setNewPriorityForList(mItems, false);
                        callForwardingManager.setListByCondition(RtuCallForwardingInfo.CallForwardingCondition.getCallForwardingConditionByInteger(mConditionType), mItems);
                        callForwardingManager.syncCallForwardings(mProgressBarLayout, onCallForwardingUpdatedListener);
                        mAlertDialog = null;
                    })
                    .setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> {
                        cancelChanges();
                        mAlertDialog = null;
                    })
                    .setOnDismissListener(dialog -> {
                        mAlertDialog = null;
                        mBackWasPressedInActionMode = false;
                    }).create();

            mAlertDialog.show();

            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Restores the OK/cancel mode when changes are still unsynced but no mode is open.
        if (mIsNeedToSync && !mActionModeIsActive) {
            startActionMode();
        }
    }

    private void addNewCallForwardingSetting() {
        // The result comes back in launchCallForwardActivity, which reloads the list and opens the
        // action mode.
        Intent intent = new Intent(this, CallForwardingEditActivity.class);
        intent.putExtra(CALL_FORWARDING_EDIT_ITEM_TYPE_EXTRA, mConditionType);
        intent.putExtra(CALL_FORWARDING_REQUEST_CODE_EXTRA, CREATE_CALL_FORWARDING_REQUEST_CODE);
        launchCallForwardActivity.launch(intent);

    }

    private void cancelChanges() {
        // Discards unsaved edits by rebuilding the general list from the database, then the
        // per-condition lists, then showing this condition's fresh list.
        callForwardingManager.recreateGeneralListFromDB();
        callForwardingManager.recreateListsByCondition(null);
        mAdapter.setItems(callForwardingManager.getListByType(mConditionType));
        mAdapter.notifyDataSetChanged();
        mIsNeedToSync = false;
    }

    public void startActionMode() {
        // The flag is set even when the mode is already open, so each change is recorded, while
        // the mode itself is started at most once.
        mIsNeedToSync = true;
        if (!mActionModeIsActive) {
            RtuLog.d("actionMode", "startActionMode");
            startSupportActionMode(this);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        mode.getMenuInflater().inflate(R.menu.call_forwarding_list_context_menu, menu);
        // Marks the mode as open; startActionMode, onResume and dispatchKeyEvent all check this
        // flag.
        mActionModeIsActive = true;
        // The title reuses the unsaved-changes dialog message.
        mode.setTitle(R.string.call_forwarding_settings_changed_dialog_message);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Nothing in the menu changes after creation, so no update is reported.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_ok: {

                // OK only closes the mode; saving and syncing happen in onDestroyActionMode
                // because neither skip flag is set.
                mode.finish();
                break;
            }

            case R.id.menu_cancel: {
                // The flag must be set before mode.finish(), because finishing calls
                // onDestroyActionMode, which would otherwise sync the reverted list.
                mCancelWasPressedInActionMode = true;
                cancelChanges();

                RtuLog.d("actionMode", "finishActionMode");
                mode.finish();
                break;
            }
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        RtuLog.d("actionMode", "onDestroyActionMode");
        mActionModeIsActive = false;
        // Any close not caused by cancel or the back key, including the mode's own close button,
        // saves and syncs.
        if (!mBackWasPressedInActionMode && !mCancelWasPressedInActionMode) {
            onActionModeDoneClick();
        }
        // Both flags apply to a single close and are cleared for the next mode.
        mBackWasPressedInActionMode = false;
        mCancelWasPressedInActionMode = false;
    }

    private void onActionModeDoneClick() {
        // Priorities are rewritten from the current order of mItems before the list is stored and
        // sent, so a dragged order becomes the saved order.
        callForwardingManager.setNewPriorityForList(mItems, false);
        callForwardingManager.setListByCondition(RtuCallForwardingInfo.CallForwardingCondition.getCallForwardingConditionByInteger(mConditionType), mItems);
        callForwardingManager.syncCallForwardings(mProgressBarLayout, onCallForwardingUpdatedListener);
    }

    /**
     * Holds a row's views so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView callToTextView;
        TextView callFromTextView;
        TextView daysAndTimeTextView;
        SwitchCompat isEnabledCheckBox;
        View callForwardingInfoLayout;
    }

    /**
     * Adapter that reads counts and items from its own mAdapterItems list rather than
     * ArrayAdapter's storage, and handles drag, drop, toggling, editing and deleting of rows.
     */
    private class DragNDropCallForwardingsAdapter extends ArrayAdapter<RtuCallForwardingInfo> implements DragNDropAdapter {

        ArrayList<RtuCallForwardingInfo> mAdapterItems;
        /**
         * True between onItemDrag and onItemDrop; while set, getView does not rebind the switch or
         * the click listeners.
         */
        boolean mIsInDragMode = false;

        /**
         * View ids the drag-and-drop list asks for: the drag handle and the drop targets below and
         * above a row.
         */
        int mDragHandler;
        int mDropDownTarget;
        int mDropUpTarget;

        DragNDropCallForwardingsAdapter(@NonNull Context context, int resource, ArrayList<RtuCallForwardingInfo> objects) {
            super(context, resource, objects);
            mAdapterItems = objects;
            mDragHandler = R.id.dragHandler;
            mDropDownTarget = R.id.dropTargetDownView;
            mDropUpTarget = R.id.dropTargetUpView;
        }

        @Override
        public int getCount() {
            return mAdapterItems.size();
        }

        /**
         * Replaces the list without touching mItems; callers call notifyDataSetChanged themselves.
         */
        void setItems(ArrayList<RtuCallForwardingInfo> items) {
            mAdapterItems = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.call_forwarding_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.callFromTextView = convertView.findViewById(R.id.callForwardingCallFromNumberTextView);
                viewHolder.callToTextView = convertView.findViewById(R.id.callForwardingCallToNumberTextView);
                viewHolder.daysAndTimeTextView = convertView.findViewById(R.id.callForwardingDaysTextView);
                viewHolder.isEnabledCheckBox = convertView.findViewById(R.id.callForwardingEnabledCheckBox);
                viewHolder.callForwardingInfoLayout = convertView.findViewById(R.id.callForwardingInfoLayout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            RtuCallForwardingInfo item = getItem(position);
            if (item != null) {
                // Rules without a day or time limit are shown as every day.
                if (item.isDaysEnabled() || item.isTimeEnabled()) {
                    viewHolder.daysAndTimeTextView.setVisibility(View.VISIBLE);
                    viewHolder.daysAndTimeTextView.setText(item.getCallForwardingTimeAndDaysAsString(mContext));
                } else {
                    viewHolder.daysAndTimeTextView.setVisibility(View.VISIBLE);
                    viewHolder.daysAndTimeTextView.setText(R.string.call_forwarding_every_day);
                }
            }

            if (!mIsInDragMode && item != null) {
                // The listener is removed before setChecked so that showing the stored state on a
                // recycled row does not count as a user change and open the action mode.
                viewHolder.isEnabledCheckBox.setOnCheckedChangeListener(null);
                RtuLog.d("actionMode: set {" + item.getGuid() + "} checked = " + item.isEnabled());
                viewHolder.isEnabledCheckBox.setChecked(item.isEnabled());
                viewHolder.isEnabledCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // A plain forwarding rule without a target number cannot be switched on: a
                    // toast is shown and the switch is turned back off.
                    if (isChecked && getItem(position).getToNumber().equals("") && getItem(position).getType() == RtuCallForwardingInfo.CallForwardingType.CALL_FORWARDING) {
                        Toast.makeText(mContext, R.string.call_forwarding_empty_forward_number_error, Toast.LENGTH_LONG).show();
                        buttonView.setChecked(false);
                    } else {
                        // The change is written to the matching rule in the manager's list, found
                        // by guid, so it is kept when the adapter is later reloaded from the
                        // manager.
                        ArrayList<RtuCallForwardingInfo> list = callForwardingManager.getListByType(mConditionType);
                        ListIterator<RtuCallForwardingInfo> iterator = list.listIterator();
                        while (iterator.hasNext()) {
                            RtuCallForwardingInfo rule = iterator.next();
                            if (rule.getGuid().equals(getItem(position).getGuid())) {
                                rule.setIsEnabled(isChecked);
                                iterator.set(rule);
                            }
                        }

                        // start actionMode (ok cancel) and show that animation
                        startActionMode();
                    }
                });
            }

            // An empty from-number shows the no-element text; otherwise a matching contact name
            // replaces the readable number.
            if (item != null && !item.getFromNumber().equals("")) {
                String nameByNumber = Utils.getContactNameByNumber(item.getFromNumber(), getContentResolver());

                if (nameByNumber == null) {
                    viewHolder.callFromTextView.setText(item.getFromNumberHumanReadable(CallForwardingListActivity.this));
                } else {
                    viewHolder.callFromTextView.setText(nameByNumber);
                }

            } else {
                viewHolder.callFromTextView.setText(R.string.call_forwarding_no_element_for_condition);
            }


            // Voicemail rules show the voicemail title instead of a target number.
            if (item != null && item.getType() == RtuCallForwardingInfo.CallForwardingType.VOICE_MAIL_CALL_FORWARDING) {
                viewHolder.callToTextView.setText(R.string.call_forwarding_voicemail_type_title);
            } else if (item != null && !item.getToNumber().equals("")) {
                String nameByNumber = Utils.getContactNameByNumber(item.getToNumber(), getContentResolver());

                if (nameByNumber == null) {
                    viewHolder.callToTextView.setText(item.getToNumber());
                } else {
                    viewHolder.callToTextView.setText(nameByNumber);
                }
            } else {
                viewHolder.callToTextView.setText(R.string.call_forwarding_no_element_for_condition);
            }


            if (!mIsInDragMode) {
                viewHolder.callForwardingInfoLayout.setOnClickListener(view -> {
                    Intent intent = new Intent(getContext(), CallForwardingEditActivity.class);
                    intent.putExtra(CALL_FORWARDING_EDIT_ITEM_EXTRA, getItem(position));
                    intent.putExtra(CALL_FORWARDING_EDIT_ITEM_TYPE_EXTRA, mConditionType);
                    intent.putExtra(CALL_FORWARDING_REQUEST_CODE_EXTRA, EDIT_CALL_FORWARDING_REQUEST_CODE);

                    // Remembered so the result callback can remove this entry when the edit
                    // returns OK.
                    mEditedRule = getItem(position);

                    launchCallForwardActivity.launch(intent);
                    notifyDataSetChanged();
                });

                // Default rules get no long-press delete.
                if (item != null && !item.isDefault()) {
                    viewHolder.callForwardingInfoLayout.setOnLongClickListener(v -> {
                        if (!mIsInDragMode) {
                            showDeleteDialog(position);
                        }
                        return true;
                    });
                }
            }
            return convertView;
        }

        private void showDeleteDialog(final int position) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // Item 0 deletes the rule; item 1 only closes the dialog.
            builder.setItems(new String[]{getString(R.string.call_forwarding_delete_rule), getString(android.R.string.cancel)}, (dialog, which) -> {
                //if regular delete
                if (which == 0) {
                    deleteItem(position);
                    dialog.dismiss();
                    //if cancel is pressed dismiss dialog
                } else if (which == 1) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        private void deleteItem(int position) {
            // Removes from the adapter's list by position, then points mItems and the adapter at
            // that same list.
            mAdapterItems.remove(position);
            // After this, mItems and the adapter both refer to the shortened list, which is what
            // onActionModeDoneClick saves.
            mItems = mAdapterItems;
            //идёт передача ссылки не на объект a на this.mItems
            setItems(mItems);
            notifyDataSetChanged();

            // start actionMode (ok cancel) and show that animation
            startActionMode();
        }

        @Override
        public void onItemDrag(DragNDropListView parent, View view, int position, long id) {
            mIsInDragMode = true;
        }

        @Override
        public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
            mIsInDragMode = false;
            // Moves the row: for [A, B, C] dragged from 0 to 2, removing A gives [B, C] and
            // inserting at 2 gives [B, C, A].
            RtuCallForwardingInfo item = getItem(startPosition);
            mAdapterItems.remove(startPosition);
            mAdapterItems.add(endPosition, item);

            // Keeps mItems on the adapter's list so the saved priorities follow the new order.
            mItems = mAdapter.getItems();
            notifyDataSetChanged();
        }

        @Override
        public int getDragHandler() {
            return mDragHandler;
        }

        @Override
        public int getDropDownTarget() {
            return mDropDownTarget;
        }

        @Override
        public int getDropUpTarget() {
            return mDropUpTarget;
        }

        ArrayList<RtuCallForwardingInfo> getItems() {
            return mAdapterItems;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return super.getDropDownView(position, convertView, parent);
        }

        @Nullable
        @Override
        public RtuCallForwardingInfo getItem(int position) {
            // Reads from mAdapterItems, so a position outside it throws IndexOutOfBoundsException
            // rather than returning null.
            return mAdapterItems.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }
    }
}

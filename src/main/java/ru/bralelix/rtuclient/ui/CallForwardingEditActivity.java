/*
 * Edits one call forwarding rule held in mCallForwardingInfo. onCreate reads the request code, the
 * condition type and an optional existing rule from the launching intent, or builds a template
 * rule when none is passed, then wires up the pickers and the radio group. Each onResume runs
 * updateView, which copies the rule into the fields and attaches text watchers and switch
 * listeners that write user edits back into the rule. Edits call setIsEdited, which shows the save
 * bar. Its OK button runs saveAndExit, which validates the fields, copies them into the rule and
 * inserts it at the head of the manager's list for mConditionType before finishing. The account
 * gateway reply decides whether the voice mail option is offered.
 */
package ru.bralelix.rtuclient.ui;

import static ru.bralelix.rtuclient.model.RtuCallForwardingInfo.CallForwardingType.CALL_FORWARDING;
import static ru.bralelix.rtuclient.model.RtuCallForwardingInfo.CallForwardingType.VOICE_MAIL_CALL_FORWARDING;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Objects;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.core.CallForwardingManager;
import ru.bralelix.rtuclient.data.gateways.RtuAccountGateway;
import ru.bralelix.rtuclient.model.RtuAccount;
import ru.bralelix.rtuclient.model.RtuCallForwardingInfo;
import ru.bralelix.rtuclient.ui.widgets.toolbar.ToolbarDelegate;

public class CallForwardingEditActivity extends AppCompatActivity {
    /**
     * Passed to the contact picker as CHOOSE_CONTACT_REQUEST_CODE_EXTRA and compared with the
     * result code in the launcher callback to decide whether the from field or the to field
     * receives the contact.
     */
    public static final int CHOOSE_CONTACT_FROM_REQUEST_CODE = 101;
    public static final int CHOOSE_CONTACT_TO_REQUEST_CODE = 102;
    private TextView mCallForwardingDefaultSettingText;
    private EditText mCallFromEditText;
    private EditText mCallToEditText;
    private EditText mCallFromTimeEditText;
    private EditText mCallToTimeEditText;
    private EditText mCallDaysEditText;
    private EditText mCallTimerEditText;
    private SwitchCompat mIsTimeEnabled;
    private SwitchCompat mIsDaysEnabled;
    private LinearLayout mEditTimeRelativeLayout;
    private FrameLayout mEditDaysRelativeLayout;
    private FrameLayout mEditTimerRelativeLayout;
    private LinearLayout mCallForwardingEditToLayout;
    private RelativeLayout mCallForwardingEditFromLayout;
    private RelativeLayout mCallForwardingEditTimeTitleLayout;
    private RelativeLayout mCallForwardingEditDaysTitleLayout;
    private FragmentManager mFragmentManager;
    /**
     * Set only by setIsEdited. saveAndExit reads it to choose between RESULT_OK and
     * RESULT_CANCELED.
     */
    private boolean mIsEdited = false;
    /**
     * Integer from the intent, and 0 when the extra is absent. It selects the condition for a new
     * template rule and, in saveAndExit, the manager list that the rule is inserted into.
     */
    private int mConditionType;
    private RtuCallForwardingInfo mCallForwardingInfo;
    private boolean mVoiceMailForwardingAvailable;
    /**
     * True only when onCreate builds a new template rule. saveAndExit then rejects an empty
     * destination while the plain forwarding radio button is checked.
     */
    private boolean mIsEmptyForwardingForbidden = false;
    private RadioButton mVoiceMailRadioButton;
    private RadioButton mForwardingRadioButton;
    private RadioGroup mForwardingRadioGroup;
    /**
     * When true, the field shows a contact name while the rule already holds the real number. The
     * watchers and saveAndExit then skip copying the field text into the rule, so the name never
     * replaces the number.
     */
    private boolean mIsCallFromEditTextWasPicked = false;
    private boolean mIsCallToEditTextWasPicked = false;
    /**
     * These hold the watchers attached by the last updateView, so that the next call can detach
     * them before it sets field text. Without this, every onResume would add another watcher to
     * each field.
     */
    private TextWatcher mFromTextWatcher;
    private TextWatcher mToTextWatcher;
    private TextWatcher mTimerTextWatcher;
    /**
     * Both collaborators come from the application's dependency container when the instance is
     * constructed.
     */
    private final CallForwardingManager callForwardingManager = SoftphoneApplication.Companion.getDi().getCallForwardingManager();
    private final RtuAccountGateway rtuAccountGateway = SoftphoneApplication.Companion.getDi().getRtuAccountGateway();
    /**
     * Defaults to 0 when the intent carries no request code extra.
     */
    int mRequestCode;

    /**
     * Registered in a field initializer so that registration happens before the activity starts,
     * which the Activity Result API requires.
     */
    ActivityResultLauncher<Intent> launchContactPicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    // The contact picker reports which field it was opened for through the result code
                    if (data != null && result.getResultCode() != RESULT_OK) {
                        // The number goes into the rule and the name goes into the field. The
                        // picked flag is set before setText because setText fires the watcher,
                        // which would otherwise store the name as the number.
                        final String contactNumber = data.getStringExtra("CONTACT_NUMBER_EXTRA");
                        final String contactName = data.getStringExtra("CONTACT_NAME_EXTRA");

                        if (result.getResultCode() == CHOOSE_CONTACT_FROM_REQUEST_CODE) {
                            mIsCallFromEditTextWasPicked = true;
                            mCallForwardingInfo.setFromNumber(contactNumber);
                            mCallFromEditText.setText(contactName);
                        } else if (result.getResultCode() == CHOOSE_CONTACT_TO_REQUEST_CODE) {
                            mIsCallToEditTextWasPicked = true;
                            mCallForwardingInfo.setToNumber(contactNumber);
                            mCallToEditText.setText(contactName);
                        }
                    }
                }
            });
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.call_forwarding_edit_layout);
        ToolbarDelegate toolbarDelegate = new ToolbarDelegate();
        toolbarDelegate.initToolbar(this, findViewById(R.id.toolbar));
        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setDisplayHomeAsUpEnabled(true);

        mCallForwardingDefaultSettingText = findViewById(R.id.callForwardingDefaultSettingText);
        mCallFromEditText = findViewById(R.id.callForwardingEditFromNumber);
        mCallToEditText = findViewById(R.id.callForwardingEditToNumber);
        mCallFromTimeEditText = findViewById(R.id.callForwardingEditFromTime);
        mCallToTimeEditText = findViewById(R.id.callForwardingEditToTime);
        mCallDaysEditText = findViewById(R.id.callForwardingEditDaysEditText);
        mCallTimerEditText = findViewById(R.id.callForwardingEditTimerEditText);
        mIsTimeEnabled = findViewById(R.id.callForwardingEditTimeEnabledCheckbox);
        mIsDaysEnabled = findViewById(R.id.callForwardingEditDaysEnabledCheckbox);

        mEditTimeRelativeLayout = findViewById(R.id.callForwardingEditTimeParentView);
        mEditDaysRelativeLayout =  findViewById(R.id.callForwardingEditDaysParentView);
        mEditTimerRelativeLayout = findViewById(R.id.callForwardingEditTimerParentView);

        ImageButton callForwardingCallFromContactPickerBtn = findViewById(R.id.callForwardingEditFromNumberContactPicker);
        ImageButton callForwardingCallToContactPickerBtn = findViewById(R.id.callForwardingEditToNumberContactPicker);

        mCallForwardingEditFromLayout = findViewById(R.id.callForwardingEditFromLayout);
        mCallForwardingEditToLayout = findViewById(R.id.callForwardingEditToLayout);

        mCallForwardingEditTimeTitleLayout = findViewById(R.id.callForwardingEditTimeTitleLayout);
        mCallForwardingEditDaysTitleLayout = findViewById(R.id.callForwardingEditDaysTitleLayout);
        mVoiceMailRadioButton = findViewById(R.id.voiceMailRadioButton);
        mForwardingRadioButton = findViewById(R.id.forwardingRadioButton);
        mForwardingRadioGroup = findViewById(R.id.forwardingRadioGroup);
        mFragmentManager = getSupportFragmentManager();


        // When the extra is absent, mRequestCode stays 0. saveAndExit only stores a rule for the
        // create or edit code, so with any other code it saves nothing and the screen stays open.
        if (getIntent() != null && getIntent().hasExtra("CALL_FORWARDING_REQUEST_CODE_EXTRA")) {
            mRequestCode = getIntent().getIntExtra("CALL_FORWARDING_REQUEST_CODE_EXTRA", 0);
        }
        if (getIntent() != null && getIntent().hasExtra("CALL_FORWARDING_EDIT_ITEM_TYPE_EXTRA")) {
            mConditionType = getIntent().getIntExtra("CALL_FORWARDING_EDIT_ITEM_TYPE_EXTRA", 0);
        }
        if (getIntent() != null && getIntent().hasExtra("CALL_FORWARDING_EDIT_ITEM_EXTRA")) {
            // При переходе к выбранной записи
            mCallForwardingInfo = (RtuCallForwardingInfo) getIntent().getSerializableExtra("CALL_FORWARDING_EDIT_ITEM_EXTRA");
        } else {
            // При добавлении новой записи в список переадресации
            RtuCallForwardingInfo.CallForwardingCondition condition
                    = RtuCallForwardingInfo.CallForwardingCondition.getCallForwardingConditionByInteger(mConditionType);

            // An UNANSWERED template starts with a 30 unanswered timer. Every other condition gets
            // 0.
            int rate = 0;
            if (condition == RtuCallForwardingInfo.CallForwardingCondition.UNANSWERED) {
                rate = 30;
            }

            // The template copies the priority of the first existing rule for the same condition.
            // For example, with an empty list it gets 100, and if the first rule has priority 5 it
            // gets 5.
            ArrayList<RtuCallForwardingInfo> callForwardingList = callForwardingManager.getListByCondition(condition);

            mCallForwardingInfo = RtuCallForwardingInfo.getNewTemplateCallForwardingInfo(condition,
                    callForwardingList.isEmpty() ? 100 : callForwardingList.get(0).getPriority(),
                    rate, RtuCallForwardingInfo.CallForwardingType.CALL_FORWARDING);
            mIsEmptyForwardingForbidden = true;
        }

        // The rule is shown as voice mail only when its type is voice mail and the account allows
        // it. Otherwise plain forwarding is checked. The radio group is hidden when voice mail is
        // not available, and on error only the flag is cleared.
        rtuAccountGateway.getAccount(new RtuAccountGateway.OnReadyListener() {
            @Override
            public void onSuccess(RtuAccount account) {
                mVoiceMailForwardingAvailable = account.isVoiceMailForwardingAvailable();

                if (mCallForwardingInfo != null
                        && mCallForwardingInfo.getType() == VOICE_MAIL_CALL_FORWARDING
                        && mVoiceMailForwardingAvailable) {
                    mForwardingRadioGroup.check(R.id.voiceMailRadioButton);
                } else {
                    mForwardingRadioGroup.check(R.id.forwardingRadioButton);
                }
                if (!mVoiceMailForwardingAvailable) {
                    mForwardingRadioGroup.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(@NonNull Exception ex) {
                mVoiceMailForwardingAvailable = false;
            }
        });

        // setIsEdited runs only when the type actually changes. Programmatic check() calls for the
        // current type therefore do not reveal the save bar. Voice mail hides the destination
        // block, and plain forwarding shows it again.
        mForwardingRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.forwardingRadioButton) {
                if (mCallForwardingInfo.getType() != CALL_FORWARDING) {
                    setIsEdited();
                }
                mCallForwardingInfo.setType(CALL_FORWARDING);
                mCallForwardingEditToLayout.setVisibility(View.VISIBLE);
                mVoiceMailRadioButton.setChecked(false);
            } else if (checkedId == R.id.voiceMailRadioButton) {
                if (mCallForwardingInfo.getType() != VOICE_MAIL_CALL_FORWARDING) {
                    setIsEdited();
                }
                mCallForwardingInfo.setType(VOICE_MAIL_CALL_FORWARDING);
                mCallForwardingEditToLayout.setVisibility(View.GONE);
            }
        });

        // Both picker buttons share one launcher. Only the extra differs, and the callback uses it
        // to route the result to the matching field.
        callForwardingCallFromContactPickerBtn.setOnClickListener(view -> {
            Intent i = new Intent(this, ContactPickerActivity.class);
            i.putExtra("CHOOSE_CONTACT_REQUEST_CODE_EXTRA", CHOOSE_CONTACT_FROM_REQUEST_CODE);
            launchContactPicker.launch(i);
        });

        callForwardingCallToContactPickerBtn.setOnClickListener(view -> {
            Intent i = new Intent(this, ContactPickerActivity.class);
            i.putExtra("CHOOSE_CONTACT_REQUEST_CODE_EXTRA", CHOOSE_CONTACT_TO_REQUEST_CODE);
            launchContactPicker.launch(i);
        });

        // One listener serves both time fields, told apart by view id. The field's current text is
        // passed as the picker's starting value, and the chosen value is written to both the field
        // and the rule.
        View.OnClickListener timeClickListener = (View view) -> {
            Bundle bundle = new Bundle();
            if (view.getId() == R.id.callForwardingEditFromTime) {
                bundle.putString("TIME_PICKER_FRAGMENT_TIME_EXTRA", mCallFromTimeEditText.getText().toString());
            } else if (view.getId() == R.id.callForwardingEditToTime) {
                bundle.putString("TIME_PICKER_FRAGMENT_TIME_EXTRA", mCallToTimeEditText.getText().toString());
            }

            TimePickerFragment timePickerFragment = new TimePickerFragment();

            timePickerFragment.setListener(s -> {
                if (view.getId() == R.id.callForwardingEditFromTime) {
                    mCallFromTimeEditText.setText(s);
                    mCallForwardingInfo.setFromTime(s);
                } else if (view.getId() == R.id.callForwardingEditToTime) {
                    mCallToTimeEditText.setText(s);
                    mCallForwardingInfo.setToTime(s);
                }
                setIsEdited();
            });
            timePickerFragment.setArguments(bundle);
            timePickerFragment.show(mFragmentManager, "TimePickerFragment");
        };

        // The picker returns the day selection as a numeric string. It is parsed into a bitmask,
        // and both the mask and the weekday list derived from it are stored before the field text
        // is rebuilt. A non-numeric string would throw NumberFormatException from parseInt.
        View.OnClickListener dateClickListener = view -> {
            DatePickerFragment datePickerFragment = new DatePickerFragment();
            datePickerFragment.setListener(s -> {
                // The current mask is passed into the picker below, so it opens with the days
                // already chosen.
                int result = Integer.parseInt(s);
                mCallForwardingInfo.setCallForwardingDaysBitMask(result);
                mCallForwardingInfo.setCallForwardingWeekDays(RtuCallForwardingInfo.createCallForwardingWeekDays(result));
                mCallDaysEditText.setText(mCallForwardingInfo.getCallForwardingDaysAsString(this));
                setIsEdited();
            });
            Bundle arguments = new Bundle();
            arguments.putInt("DATE_PICKER_FRAGMENT_DATE_EXTRA", mCallForwardingInfo.getCallForwardingDaysBitMask());
            datePickerFragment.setArguments(arguments);
            datePickerFragment.show(mFragmentManager, "DatePickerFragment");
        };

        mCallFromTimeEditText.setOnClickListener(timeClickListener);
        mCallToTimeEditText.setOnClickListener(timeClickListener);
        mCallDaysEditText.setOnClickListener(dateClickListener);

        // For the create code the save bar is shown at once, so the rule can be saved without any
        // change.
        if (mRequestCode == CallForwardingListActivity.CREATE_CALL_FORWARDING_REQUEST_CODE) {
            setIsEdited();
        }
    }

    /**
     * The Up button leaves without saving and reports RESULT_CANCELED. Other menu items are not
     * handled here.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return false;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden section takes no space in the layout.
     */
    private void setTimeSettingsVisibility(boolean visible) {
        if (visible) {
            mEditTimeRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            mEditTimeRelativeLayout.setVisibility(View.GONE);
        }
    }

    private void setDaysSettingsVisibility(boolean visible) {
        if (visible) {
            mEditDaysRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            mEditDaysRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every onResume, including the return from a picker, so the fields always reflect the
     * current rule. A null rule, for example when the intent extra does not hold one, closes the
     * screen instead.
     */
    private void updateView() {
        if (mCallForwardingInfo == null) {
            finish();
        } else {
            // The watchers are detached before the setText calls below. This stops refilling the
            // fields from marking the screen edited or rewriting the rule's numbers with display
            // names. They are attached again at the end.
            mCallFromEditText.removeTextChangedListener(mFromTextWatcher);
            mCallToEditText.removeTextChangedListener(mToTextWatcher);
            mCallTimerEditText.removeTextChangedListener(mTimerTextWatcher);
            // The timer section exists only for UNANSWERED rules. For other conditions it stays
            // hidden, and saveAndExit then skips the timer check.
            if (mCallForwardingInfo.getCondition() == RtuCallForwardingInfo.CallForwardingCondition.UNANSWERED) {
                mEditTimerRelativeLayout.setVisibility(View.VISIBLE);
                mCallTimerEditText.setText(String.valueOf(mCallForwardingInfo.getUnansweredTimer()));
            } else {
                mEditTimerRelativeLayout.setVisibility(View.GONE);
            }

            // ".*" is what saveAndExit stores for an empty from field, so here it is turned back
            // into an empty field. An empty number leaves the field as it is.
            if (mCallForwardingInfo.getFromNumber().equals(".*")) {
                mCallFromEditText.setText("");
            } else if (!TextUtils.isEmpty(mCallForwardingInfo.getFromNumber())) {
                // When the number matches a contact, the name is shown and the picked flag is set,
                // so the watchers and saveAndExit leave the number in the rule.
                String contactName = Utils.getContactNameByNumber(mCallForwardingInfo.getFromNumber(), getContentResolver());
                if (contactName == null) {
                    mCallFromEditText.setText(mCallForwardingInfo.getFromNumber());
                } else {
                    mCallFromEditText.setText(contactName);
                    mIsCallFromEditTextWasPicked = true;
                }
            }

            // For a voice mail rule the destination field is not filled, since its block is hidden
            // by the radio listener.
            if (mCallForwardingInfo.getType() == RtuCallForwardingInfo.CallForwardingType.VOICE_MAIL_CALL_FORWARDING) {
                mForwardingRadioGroup.check(R.id.voiceMailRadioButton);
            } else {
                mForwardingRadioGroup.check(R.id.forwardingRadioButton);

                if (!TextUtils.isEmpty(mCallForwardingInfo.getToNumber())) {
                    String contactName = Utils.getContactNameByNumber(mCallForwardingInfo.getToNumber(), getContentResolver());
                    if (contactName == null) {
                        mCallToEditText.setText(mCallForwardingInfo.getToNumber());
                    } else {
                        mCallToEditText.setText(contactName);
                        mIsCallToEditTextWasPicked = true;
                    }
                } else {
                    mCallToEditText.setText("");
                }
            }

            mCallFromTimeEditText.setText(mCallForwardingInfo.getFromTime());
            mCallToTimeEditText.setText(mCallForwardingInfo.getToTime());
            mCallDaysEditText.setText(mCallForwardingInfo.getCallForwardingDaysAsString(this));

            // On the first pass the switch listeners are not yet attached, so restoring the
            // switches does not mark the screen edited. setChecked fires an attached listener only
            // when the value changes.
            mIsTimeEnabled.setChecked(mCallForwardingInfo.isTimeEnabled());
            setTimeSettingsVisibility(mIsTimeEnabled.isChecked());
            mIsDaysEnabled.setChecked(mCallForwardingInfo.isDaysEnabled());
            setDaysSettingsVisibility(mIsDaysEnabled.isChecked());

            // A default rule can only change its destination and, for UNANSWERED, its timer. The
            // type choice, the caller field and the time and day sections are hidden, and a note
            // explains the setting.
            if (mCallForwardingInfo.isDefault()) {
                mForwardingRadioGroup.setVisibility(View.GONE);
                mCallForwardingEditFromLayout.setVisibility(View.GONE);
                mCallForwardingEditTimeTitleLayout.setVisibility(View.GONE);
                mCallForwardingEditDaysTitleLayout.setVisibility(View.GONE);
                mCallToEditText.requestFocus();
                mCallForwardingDefaultSettingText.setText(R.string.call_forwarding_default_setting);
            }

            TextWatcher fromTextWatcher = new TextWatcher() {
                // The length is recorded before each change, so afterTextChanged can tell that
                // exactly one character was removed.
                int size;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    size = mCallFromEditText.getText().toString().length();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any change, typed or set by the picker, reveals the save bar.
                    setIsEdited();
                    if (!mIsCallFromEditTextWasPicked) {
                        mCallForwardingInfo.setFromNumber(s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Deleting one character from a picked contact name clears the whole field
                    if (mCallFromEditText.getText().toString().length() == size - 1) {
                        if (mIsCallFromEditTextWasPicked) {
                            mCallFromEditText.setText("");
                            mIsCallFromEditTextWasPicked = false;
                        }
                    }
                }
            };

            TextWatcher toTextWatcher = new TextWatcher() {
                int size;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    size = mCallToEditText.getText().toString().length();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setIsEdited();
                    if (!mIsCallToEditTextWasPicked) {
                        mCallForwardingInfo.setToNumber(s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Same single-character-deletion rule as the from field. In addition, a voice
                    // mail rule falls back to plain forwarding when its picked destination is
                    // cleared.
                    if (mCallToEditText.getText().toString().length() == size - 1) {
                        if (mIsCallToEditTextWasPicked) {
                            mCallToEditText.setText("");
                            mIsCallToEditTextWasPicked = false;
                            if (mCallForwardingInfo.getType() == VOICE_MAIL_CALL_FORWARDING) {
                                mCallForwardingInfo.setType(CALL_FORWARDING);
                            }
                        }
                    }
                }
            };

            // An empty timer field leaves the rule's timer unchanged. Any other text goes through
            // parseInt, and saveAndExit checks again that it is positive.
            TextWatcher timerTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setIsEdited();
                    if (!TextUtils.isEmpty(s)) {
                        mCallForwardingInfo.setUnansweredTimer(Integer.parseInt(s.toString()));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };

            mFromTextWatcher = fromTextWatcher;
            mToTextWatcher = toTextWatcher;
            mTimerTextWatcher = timerTextWatcher;
            mCallFromEditText.addTextChangedListener(fromTextWatcher);
            mCallToEditText.addTextChangedListener(toTextWatcher);
            mCallTimerEditText.addTextChangedListener(timerTextWatcher);

            // These are set after the switches were restored above. Toggling shows or hides the
            // section, reveals the save bar and updates the rule.
            mIsTimeEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
                setTimeSettingsVisibility(isChecked);
                setIsEdited();
                mCallForwardingInfo.setIsTimeEnabled(isChecked);
            });

            mIsDaysEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
                setDaysSettingsVisibility(isChecked);
                setIsEdited();
                mCallForwardingInfo.setIsDaysEnabled(isChecked);
            });
        }
    }

    /**
     * Shows the save bar and binds its OK button. Repeated calls only rebind the same action.
     * mIsEdited is read only with EDIT_CALL_FORWARDING_REQUEST_CODE.
     */
    private void setIsEdited() {
        View rootView = findViewById(R.id.save_layout);
        rootView.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.btOk).setOnClickListener(v -> saveAndExit());
        mIsEdited = true;
    }

    /**
     * The checks run in order, and the first one that fails shows a toast and keeps the screen
     * open. Only when all pass are the fields copied into the rule and the result set.
     */
    private void saveAndExit() {
        // Applies only to new rules with plain forwarding checked. An empty destination there is
        // rejected before any other check.
        if (mIsEmptyForwardingForbidden && mCallToEditText.getText().toString().isEmpty() && mForwardingRadioButton.isChecked()) {
            Utils.showToast(this, R.string.call_forwarding_empty_forward_number_error);
        } else if (mCallForwardingInfo.isTimeEnabled() && mCallFromTimeEditText.getText().toString().equals(mCallToTimeEditText.getText().toString())) {
            Utils.showToast(this, R.string.call_forwarding_equals_time_interval_error);
        } else if (mEditTimerRelativeLayout.getVisibility() == View.VISIBLE && (TextUtils.isEmpty(mCallTimerEditText.getText().toString()) || Integer.parseInt(mCallTimerEditText.getText().toString()) <= 0)) {
            Utils.showToast(this, R.string.call_forwarding_unanswered_timer_error);
        } else if (mCallForwardingInfo.getType() != VOICE_MAIL_CALL_FORWARDING && !mIsCallToEditTextWasPicked && mCallToEditText.getText().toString().isEmpty() && !mCallForwardingInfo.isDefault()) {
            Utils.showToast(this, R.string.call_forwarding_forward_field_error);
        } else {

            // An empty caller field is stored as ".*", which updateView turns back into an empty
            // field.
            if (mCallFromEditText.getText().toString().equals("")) {
                mCallForwardingInfo.setFromNumber(".*");
            } else {
                // When the field shows a picked or resolved contact name, the rule already holds
                // that contact's number, so the text is not copied.
                if (!mIsCallFromEditTextWasPicked) {
                    mCallForwardingInfo.setFromNumber(mCallFromEditText.getText().toString());
                }
            }

            // Voice mail rules keep whatever destination the rule already has.
            if (mCallForwardingInfo.getType() != VOICE_MAIL_CALL_FORWARDING) {
                if (!mIsCallToEditTextWasPicked) {
                    mCallForwardingInfo.setToNumber(mCallToEditText.getText().toString());
                }
            }

            mCallForwardingInfo.setIsTimeEnabled(mIsTimeEnabled.isChecked());
            mCallForwardingInfo.setIsDaysEnabled(mIsDaysEnabled.isChecked());

            mCallForwardingInfo.setFromTime(mCallFromTimeEditText.getText().toString());
            mCallForwardingInfo.setToTime(mCallToTimeEditText.getText().toString());

            mCallForwardingInfo.setCallForwardingDaysBitMask(mCallForwardingInfo.getCallForwardingDaysBitMask());

            // The timer text already passed the non-empty and positive check above, so this parse
            // gets the same valid value.
            if (mEditTimerRelativeLayout.getVisibility() == View.VISIBLE) {
                mCallForwardingInfo.setUnansweredTimer(Integer.parseInt(mCallTimerEditText.getText().toString()));
            }
            // With the edit code the rule is stored only if something was changed. Otherwise
            // the result is RESULT_CANCELED.
            if (mRequestCode == CallForwardingListActivity.EDIT_CALL_FORWARDING_REQUEST_CODE) {
                if (mIsEdited) {
                    callForwardingManager.getListByType(mConditionType).add(0, mCallForwardingInfo);
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            } else if (mRequestCode == CallForwardingListActivity.CREATE_CALL_FORWARDING_REQUEST_CODE) {
                // With the create code the rule is always stored, in line with the save bar being
                // shown immediately in onCreate.
                callForwardingManager.getListByType(mConditionType).add(0, mCallForwardingInfo);
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    /**
     * The Back key, detected on key up, cancels without saving. The event is still passed on to
     * the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        // Refreshing here means values set by the contact, time and day pickers are shown again
        // after those screens close.
        super.onResume();
        updateView();
    }
}

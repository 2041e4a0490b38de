/*
 * Lets the user create a contact or edit an existing one in the app's account, chosen by the
 * launching intent's action: ACTION_INSERT starts an empty or prefilled form, and ACTION_VIEW
 * loads the contact from the intent's data URI. The photo is taken with the camera or picked from
 * the gallery, then square-cropped, and is held in mCurrentBitmap until saving. Saving runs from
 * the save button or the action mode's OK item, and save() checks the input before it creates or
 * updates the contact. After a save or delete, the display-name and image caches are cleared for
 * every number in mAffectedNumbers, and a sync is requested after a save. The activity finishes
 * whenever the action mode is destroyed.
 */
package ru.bralelix.rtuclient.ui;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.model.AndroidContactOperations;
import ru.bralelix.rtuclient.model.RtuClientContact;
import ru.bralelix.rtuclient.ui.widgets.NumbersEditorLayout;
import ru.bralelix.rtuclient.ui.widgets.toolbar.ToolbarDelegate;

/**
 * This activity provides contact creation and editing
 */
public class InsertNewContactActivity extends AppCompatActivity implements ActionMode.Callback {

    /**
     * Bundle key for the camera or gallery source URI, so cropping can still use it after the
     * activity is recreated.
     */
    private static final String EXTRA_CAPTURED_IMAGE_URI = "EXTRA_CAPTURED_IMAGE_URI";

    /**
     * Bundle key for the current photo bitmap; onCreate reads it back before any stored contact
     * photo is considered.
     */
    private static final String EXTRA_CURRENT_IMAGE = "EXTRA_CURRENT_IMAGE";

    private static final String EXTRA_IS_CROP_DIALOG_WAS_SHOWN = "EXTRA_IS_CROP_DIALOG_WAS_SHOWN";

    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result; the
     * crop result uses Crop.REQUEST_CROP.
     */
    private static final int TAKE_PICTURE_RETURN_CODE = 1001;

    private static final int SELECT_IMAGE_RETURN_CODE = 1002;

    private EditText mEdFirstName;
    private EditText mEdLastName;

    private ImageView mIvPhoto;

    private ImageView mPhotoTint;

    private NumbersEditorLayout mNumbers;

    /**
     * Set only in ACTION_VIEW mode; the delete and edit paths read its rawId and old values.
     */
    private RtuClientContact mContact;

    /**
     * Photo to be saved with the contact; null means no photo, which also selects the photo menu
     * without the delete item.
     */
    private Bitmap mCurrentBitmap;

    private EditText mEdCompany;

    private EditText mEdHeldPost;

    /**
     * Source image for the crop: a FileProvider file for the camera or the picked content URI for
     * the gallery.
     */
    private Uri mImageCaptureUri;

    /**
     * Numbers whose caches must be cleared after a save or delete. The numbers from the intent or
     * the loaded contact go in at creation, so numbers the user removes are cleared as well.
     */
    private final HashSet<String> mAffectedNumbers = new HashSet<>();

    /**
     * Keeps the bitmap and capture URI across recreation, for example while the camera or crop
     * screen is in front.
     */
    @Override
    public void onSaveInstanceState(final Bundle out) {
        if (mCurrentBitmap != null) {
            out.putParcelable(EXTRA_CURRENT_IMAGE, mCurrentBitmap);
        }
        if (mImageCaptureUri != null) {
            out.putString(EXTRA_CAPTURED_IMAGE_URI, mImageCaptureUri.toString());
        }

        out.putBoolean(EXTRA_IS_CROP_DIALOG_WAS_SHOWN, false);
        
        super.onSaveInstanceState(out);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up closes the form without saving; every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
        // Only the URI is restored here; the bitmap is read back in onCreate.
        if (state.containsKey(EXTRA_CAPTURED_IMAGE_URI)) {
            String uri = state.getString(EXTRA_CAPTURED_IMAGE_URI);
            if (uri != null) {
                this.mImageCaptureUri = Uri.parse(uri);
                if (state.getBoolean(EXTRA_IS_CROP_DIALOG_WAS_SHOWN)) {
                    this.doCrop();
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_contact);

        Toolbar toolbar = findViewById(R.id.toolbar);
        new ToolbarDelegate().initToolbar(InsertNewContactActivity.this, toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        mEdFirstName = this.findViewById(R.id.edFirstName);
        mEdLastName = this.findViewById(R.id.edLastName);
        mNumbers = this.findViewById(R.id.neNumbers);
        mIvPhoto = this.findViewById(R.id.ivPhoto);
        mPhotoTint = this.findViewById(R.id.tint_overlay);
        mEdCompany = this.findViewById(R.id.edCompany);
        mEdHeldPost = this.findViewById(R.id.edHeldPost);
        final View btDel = this.findViewById(R.id.btDelete);

        mCurrentBitmap = null;
	    
        // Restored bitmap comes first; in edit mode a stored contact photo is loaded below only
        // when there is no saved state.
        if (savedInstanceState != null) {
        	mCurrentBitmap = savedInstanceState.getParcelable(EXTRA_CURRENT_IMAGE); 
	        if (mCurrentBitmap != null) {
	            mIvPhoto.setImageBitmap(mCurrentBitmap);
                mPhotoTint.setBackgroundResource(R.color.general_transparent_color);
                mPhotoTint.setImageResource(R.drawable.ic_camera_light);
	        }
        }

        AccountManager accountManager = AccountManager.get(this);
        // At least one account of the app's account type must exist, or the screen shows a toast
        // and closes.
        android.accounts.Account[] accounts = accountManager.getAccountsByType(getString(R.string.account_type));

        if (accounts.length == 0) {
            Toast.makeText(this, getString(R.string.account_not_found), Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
	    
        // An intent without an action can't pick between create and edit, so the screen closes.
        if (this.getIntent().getAction() == null) {
            this.finish();
            return;
        }

        // create
        if (this.getIntent().getAction().equals(Intent.ACTION_INSERT)) {
            // Optional "name" and "phone" extras prefill the form; a prefilled phone is also
            // marked as affected.
            if (this.getIntent().getExtras() != null) {
                final String name = this.getIntent().getStringExtra("name");
                final String number = this.getIntent().getStringExtra("phone");

                if (name != null) {
                    mEdFirstName.setText(name);
                }
                if (number != null) {
                    mNumbers.setMainNumber(number);
                    mAffectedNumbers.add(number);
                }
            }
            btDel.setVisibility(View.GONE);
        }
        //edit
        else if (this.getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            Uri contact_data_uri =  this.getIntent().getData();
            // The form fields, numbers and photo are filled from the stored contact.
            mContact = AndroidContactOperations.getRtuClientContact(this, contact_data_uri);
            mEdFirstName.setText(mContact.firstName);
            mEdLastName.setText(mContact.lastName);

            mNumbers.setMainNumber(mContact.number);
            mNumbers.setAdditionalNumber(mContact.additionalNumbers);

            mEdCompany.setText(mContact.company);
            mEdHeldPost.setText(mContact.heldPost);

            // The full photo wins over the thumbnail. Neither is used after recreation, so a photo
            // the user changed or removed is kept.
            if (savedInstanceState == null && mContact.photo != null) {
            	mCurrentBitmap = mContact.photo;
                mIvPhoto.setImageBitmap(mCurrentBitmap);
                mPhotoTint.setBackgroundResource(R.color.general_transparent_color);
                mPhotoTint.setImageResource(R.drawable.ic_camera_light);
            }
            else if (savedInstanceState == null && mContact.thumbnailPhoto != null) {
            	mCurrentBitmap = mContact.thumbnailPhoto;
                mIvPhoto.setImageBitmap(mCurrentBitmap);
                mPhotoTint.setBackgroundResource(R.color.general_transparent_color);
                mPhotoTint.setImageResource(R.drawable.ic_camera_light);
            }
            btDel.setVisibility(View.VISIBLE);

            // The contact's original numbers are recorded so their caches are cleared even if they
            // are edited away.
            mAffectedNumbers.add(mContact.number);
            mAffectedNumbers.addAll(mContact.additionalNumbers);
        }

        // The action mode supplies the cancel and OK items; ending it in any way closes the
        // activity through onDestroyActionMode.
        startSupportActionMode(this);
    }


    /**
     * Click handler for the photo, delete and save views.
     */
    public void onClick(final View v) {
        if (v.getId() == R.id.ivPhoto) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.contacts_photo);
            // The photo menu gains a delete item only when a photo is present; onItemClickListener
            // handles both variants by index.
            if (mCurrentBitmap == null) {
                builder.setItems(R.array.select_photo_items, this.onItemClickListener);
            } else {
                builder.setItems(R.array.select_photo_items_with_delete, this.onItemClickListener);
            }
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
        else if (v.getId() == R.id.btDelete) {
            // The contact is marked for deletion, its cached names are dropped, and the caller
            // gets RESULT_OK with flag "deleted".
            AndroidContactOperations.markToDeleteContact(this, this.mContact.rawId);
            AndroidContactOperations.clearDisplayNameCacheByNumbers(mAffectedNumbers);

            mAffectedNumbers.clear();

            Intent i = new Intent();
            i.putExtra("flag", "deleted");
            setResult(RESULT_OK, i);

            this.finish();
        }
        else if (v.getId() == R.id.bt_save) {
            if (save()) {
                      this.finish();
            }
        }
    }

	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Cancelled or failed results from the camera, gallery or cropper leave the current photo
    	// unchanged.
    	if (resultCode != RESULT_OK) {
    		return;
    	}
        // The camera has already written to mImageCaptureUri, which was set before launch, so
        // cropping starts from that URI.
        if (requestCode == TAKE_PICTURE_RETURN_CODE) {
            doCrop();
        }
	    else if (requestCode == SELECT_IMAGE_RETURN_CODE) {
	    	// For the gallery, the picked image's URI becomes the crop source.
	    	mImageCaptureUri = data.getData();
	    	doCrop();
	    }
	    else if (requestCode == Crop.REQUEST_CROP) {
	    	System.gc();
	    	// The view shows the cropped file, and it is decoded again into mCurrentBitmap for
	    	// saving. If decoding fails, the view still shows the crop, but no photo is saved.
	    	if (data.getExtras() != null) {
                mIvPhoto.setImageURI(Crop.getOutput(data));
                mPhotoTint.setBackgroundResource(R.color.general_transparent_color);
                mPhotoTint.setImageResource(R.drawable.ic_camera_light);

	    		try {
                    mCurrentBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Crop.getOutput(data));
				} catch (IOException e) {
                    RtuLog.e("can't get bitmap ", e);
                    mCurrentBitmap = null;
                }
	    	}
            // Runs after every OK crop result. Only a camera file served by the app's own provider
            // is deleted.
            deleteTempImageFile();
	    }
	}

    /**
     * Writes the crop to one fixed file in the cache directory, overwritten each time. The output
     * is square, 1:1, and at most 128×128 pixels.
     */
    private void doCrop() {

        final Uri outputUri = Uri.fromFile(new File(this.getCacheDir(), "cropped"));

        Crop.of(mImageCaptureUri, outputUri).withAspect(1, 1).withMaxSize(128, 128).asSquare().start(this);
    }

    private void deleteTempImageFile() {
        // The authority matches the one used in onItemClickListener when the camera file URI is
        // built.
        if ((getApplicationContext().getPackageName() + ".provider").equals(mImageCaptureUri.getAuthority())) {
            getContentResolver().delete(mImageCaptureUri, null, null);
        }
    }

    /**
     * Validates the form and then creates or updates the contact. Returns true only when the
     * screen may close; false means an alert or toast was shown.
     */
    private boolean save() {
        final String first = mEdFirstName.getText().toString();
        final String last = mEdLastName.getText().toString();
        final String company = mEdCompany.getText().toString();
        final String heldPost = mEdHeldPost.getText().toString();

        String main = mNumbers.getMainNumber();

        // if main number is empty, move the first additional number into it
        if (main.equals("")
                && mNumbers.getAdditionalNumbers().size() != 0
                && !mNumbers.getAdditionalNumbers().get(0).equals("")) {
            mNumbers.setMainNumber(mNumbers.getAdditionalNumbers().get(0));
            main = mNumbers.getAdditionalNumbers().get(0);
            final List<EditText> edts = mNumbers.getAllViews();
            for (int i = 1; i < edts.size(); i++) {
                if (!edts.get(i).getText().toString().equals("")) {
                    edts.get(i).setText("");
                    break;
                }
            }
        }

        // The check runs after the promotion, so a form with only additional numbers passes the
        // empty-main rule.
        final String msg = getCheckInputErrorString();
        if (msg != null) {
            Utils.showAlert(this, msg);
            return false;
        }

        // create
        if (this.getIntent().getAction().equals(Intent.ACTION_INSERT)) {
            // A new contact always gets the edited result and a sync request below, plus its
            // detail screen opened.
            final RtuClientContact contact = new RtuClientContact(first, last, main, mCurrentBitmap, "", company, heldPost, mNumbers.getAdditionalNumbers());
            RtuLog.d("save contact: " + contact);
            final Uri uri = AndroidContactOperations.createContact(this, contact, false);
            // A null URI shows a toast and save returns false, so the screen stays open.
            if (uri == null) {
                Toast.makeText(this, R.string.error_during_contact_creation, Toast.LENGTH_LONG).show();
                return false;
            }
            else {
                mAffectedNumbers.add(main);
                mAffectedNumbers.addAll(mNumbers.getAdditionalNumbers());
                AndroidContactOperations.clearDisplayNameCacheByNumbers(mAffectedNumbers);
                mAffectedNumbers.clear();

                final Intent intent = new Intent(this, ContactDetailActivity.class).setData(uri);
                startActivity(intent);
            }
        }
        // edit
        else if (this.getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            // Old number and names are captured before update() overwrites them.
            String oldNumber = mContact.number;
            final String oldFirst = mContact.firstName;
            final String oldLast = mContact.lastName;

            mContact.update(first, last, main, mCurrentBitmap, "", company, heldPost, mNumbers.getAdditionalNumbers());
            mContact.mark =Constants.SYNC_MARK_EDITED;
            AndroidContactOperations.updateContact(this, mContact);

            mAffectedNumbers.add(main);
            mAffectedNumbers.addAll(mNumbers.getAdditionalNumbers());
            AndroidContactOperations.clearDisplayNameCacheByNumbers(mAffectedNumbers);
            AndroidContactOperations.clearImageUriCacheByNumbers(mAffectedNumbers);
            mAffectedNumbers.clear();

            // Example: when the main number changes from "100" to "200", the image cache is
            // cleared for both numbers.
            if ((oldNumber != null)
                && (main != null) 
                && !oldNumber.equals(main)) {
                AndroidContactOperations.clearImageUriCacheByNumber(oldNumber);
                AndroidContactOperations.clearImageUriCacheByNumber(main);
            }

            // A name change clears the display-name cache for the old and new main number.
            if (!first.equals(oldFirst) || !last.equals(oldLast)) {
                AndroidContactOperations.clearDisplayNameCacheByNumber(oldNumber);
                AndroidContactOperations.clearDisplayNameCacheByNumber(main);
            }
        }


        // Reached by both the create and edit paths. Both report RESULT_OK with flag "edited".
        AndroidContactOperations.requestSync();

        Intent result = new Intent();
        result.putExtra("flag", "edited");
        setResult(RESULT_OK, result);
        
        return true;
    }

    /**
     * Handles the photo menu by item index: 0 opens the gallery, 1 the camera, and any other index
     * removes the photo.
     */
    private final DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int which) {
            if (which == 0) {
	            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	            startActivityForResult(intent, SELECT_IMAGE_RETURN_CODE);
            }
            else if (which == 1) {
	            final String cameraAction = "android.media.action.IMAGE_CAPTURE";
	            final Intent intent = new Intent(cameraAction);
                // The camera writes to a timestamped file in external storage, shared through the
                // app's FileProvider. The same URI is cropped afterwards and then deleted.
                mImageCaptureUri = FileProvider.getUriForFile(InsertNewContactActivity.this, getApplicationContext().getPackageName() + ".provider", new File( Environment.getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                try {
                    intent.putExtra("return-data", true);
                    startActivityForResult(intent, TAKE_PICTURE_RETURN_CODE);
                }
                catch (final ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
	        else {
	        	// Removing the photo clears the bitmap, so the next save stores no photo, and
	        	// shows the empty gray placeholder.
	        	mCurrentBitmap = null;
                mIvPhoto.setImageResource(R.color.grayed_text_color);

                mPhotoTint.setBackground(null);
                mPhotoTint.setImageResource(R.drawable.ic_camera_dark);
            }
            dialog.dismiss();
        }
    };

    // Check input. Return error message or null if input is valid.
    private String getCheckInputErrorString() {
        // A main number is required. Beyond that, at least one of first name, last name or company
        // must be filled; a held post alone is not enough.
        if (TextUtils.isEmpty(mNumbers.getMainNumber())) {
            return getString(R.string.empty_phone_number_error_string);
        }

        if (!TextUtils.isEmpty(mNumbers.getMainNumber()) &&
                TextUtils.isEmpty(mEdFirstName.getText().toString()) &&
                TextUtils.isEmpty(mEdLastName.getText().toString()) &&
                TextUtils.isEmpty(mEdCompany.getText().toString())) {
            return getString(R.string.empty_name_or_company_error_string);
        }
        return null;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.call_forwarding_list_context_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False: the menu is never changed after creation.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            // Cancel only ends the mode; onDestroyActionMode then closes the screen without
            // saving.
            case R.id.menu_cancel:
                mode.finish();
                return true;
            case R.id.menu_ok:
                // If the save fails, the mode stays open so the user can correct the form.
                if (save()) {
                    mode.finish();
                }
                return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        RtuLog.d("actionMode", "onDestroyActionMode");
        // Every way of ending the action mode closes the activity, including the back press that
        // dismisses it.
        finish();
    }
}

/*
 * Shows a dialog for editing a terminal description. The constructor cuts the description to 31
 * characters, and onCreate puts that text and the caller's cursor position into the field. OK
 * passes the edited text and the caller's mode to the listener. Cancel, Back and a touch-down
 * outside the dialog each report a cancel instead. When a listener is set, the dialog never
 * dismisses itself, so the listener must close it.
 */
package ru.bralelix.rtuclient.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ru.bralelix.rtuclient.R;

public class RenameTerminalDialog extends Dialog implements View.OnClickListener {

	private String mDesc;
	/**
	 * Opaque value handed back unchanged in both listener callbacks.
	 */
	private int mMode = -1;
	private final RenameTerminalDialogListener mListener;
	private EditText mEdDescription;
	private int mCursor = 0;

	public int getMode() {
		return mMode;
	}

	/**
	 * Reads the live field text, not mDesc, and returns an empty string when the field is not
	 * found.
	 */
	public String getDesc() {
		EditText desc = findViewById(R.id.edDescription);
		mEdDescription = desc;
		String tempStrDes = "";
		if (null != desc) {
			tempStrDes = desc.getText().toString();
		}
		return tempStrDes;
	}

	public int getCursor() {
		EditText desc = findViewById(R.id.edDescription);
		mEdDescription = desc;
		int cursor = 0;
		if (null != desc) {
			cursor = desc.getSelectionStart();
		}
		return cursor;
	}

	public interface RenameTerminalDialogListener {
		void onOk(DialogInterface rtd, int mode, String desc);
		void onCancel(DialogInterface rtd, int mode);
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.rename_terminal);
		setTitle(R.string.terminal_name_dialog);

		Button btOk = findViewById(R.id.btOk);
		Button btCancel = findViewById(R.id.btCancel);

		mEdDescription =  findViewById(R.id.edDescription);

		mEdDescription.setText(mDesc);
		mEdDescription.setSelection(mCursor);

		btOk.setOnClickListener(this);
		btCancel.setOnClickListener(this);
	}

	public RenameTerminalDialog(Context context, String desc, int mode, RenameTerminalDialogListener listener, int cursor) {
		super(context);
		mListener = listener;
		// A 40-character name with cursor 5 becomes its first 31 characters with cursor 31, so the
		// cursor stays within the shortened text.
		if (desc.length() > 31){
			desc = desc.substring(0, 31);
			cursor = desc.length();
		}
		mDesc = desc;
		mMode = mode;
		mCursor = cursor;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btOk) {
			if (mListener != null)
				mListener.onOk(this, mMode, mEdDescription.getText().toString());
		} else
			this.onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// With a listener, Back only notifies it; without one, the default Back handling runs.
		if (mListener != null)
			mListener.onCancel(this, mMode);
		else
			super.onBackPressed();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);

        // Touches outside the window's hit rectangle are consumed, and only ACTION_DOWN cancels,
        // so one gesture reports a single cancel.
        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
				onBackPressed();
            return true;
        }

		return super.dispatchTouchEvent(ev);
	}
}

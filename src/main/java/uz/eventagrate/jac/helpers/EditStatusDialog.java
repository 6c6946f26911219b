/*
 * Shows a dialog with one text field, titled from its arguments, with the keyboard up and focus on
 * the field. When the keyboard's Done action fires, it hands the entered text through
 * EditStatusDialogListener to the parent fragment, or to the hosting activity when there is no
 * parent, and then dismisses itself.
 */
package uz.eventagrate.jac.helpers;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import uz.eventagrate.jac.R;

public class EditStatusDialog extends DialogFragment implements
		OnEditorActionListener {

	private EditText mEditText;

	public EditStatusDialog() {
	}

	/**
	 * The argument key for the title; arguments must be set before the view is created, or
	 * getArguments() returns null and onCreateView fails.
	 */
	public static final String DIALOG_TITLE = "dialog_title";

	public interface EditStatusDialogListener {
		void onFinishEditPasswordDialog(String inputText);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_edit_status_layout,
				container);
		mEditText = (EditText) view.findViewById(R.id.etNewStatus);

		String title = getArguments().getString(DIALOG_TITLE);
		getDialog().setTitle(title);

		getDialog().getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mEditText.requestFocus();
		mEditText.setOnEditorActionListener(this);
		return view;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = false;
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			// The host must implement EditStatusDialogListener, or this cast throws
			// ClassCastException.
			EditStatusDialogListener listener = (EditStatusDialogListener) getParentFragment();
			if (listener == null)
				listener = (EditStatusDialogListener) getActivity();

			// Passes the text as typed, including an empty string.
			listener.onFinishEditPasswordDialog(mEditText.getText().toString());
			this.dismiss();
			result = true;
		}
		// Returning false for any action other than Done leaves it to default handling.
		return result;
	}
}

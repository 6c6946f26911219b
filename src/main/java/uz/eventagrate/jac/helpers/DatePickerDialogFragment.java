package uz.eventagrate.jac.helpers;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

/**
 * Date picker opened at the "Year", "Month" (0-based) and "Day" arguments. The picked date goes to
 * the host activity's OnDateSetListener, with a null view when "type" is "Card" and the picker's
 * view otherwise ("Birthday").
 */
public class DatePickerDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Arguments must be set; a missing "Year", "Month" or "Day" reads as 0.
		Bundle args = getArguments();
		final boolean card = "Card".equals(args.getString("type"));
		return new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				((DatePickerDialog.OnDateSetListener) getActivity()).onDateSet(card ? null : view, year, monthOfYear, dayOfMonth);
			}
		}, args.getInt("Year"), args.getInt("Month"), args.getInt("Day"));
	}
}

/*
 * A dialog fragment with two text fields that are prefilled from its arguments. On OK it closes
 * itself and passes both trimmed values to a listener that was set beforehand. Create it with
 * newInstance, because onCreateView reads the arguments bundle. The listener is a plain field and
 * is not stored in the arguments.
 */
package fi.dallatra.ape;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Asks for the car's registration number and PIN and hands them to its listener.
 */
public class CarRegPinFragment extends DialogFragment {

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(String carReg, String carPin);
	}

	private static final String ARG_CAR_REG = "carReg";
	private static final String ARG_CAR_PIN = "carPin";

	private OnFragmentInteractionListener listener;

	public static CarRegPinFragment newInstance(String carReg, String carPin) {
		CarRegPinFragment f = new CarRegPinFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CAR_REG, carReg);
		args.putString(ARG_CAR_PIN, carPin);
		f.setArguments(args);
		return f;
	}

	public void setListener(OnFragmentInteractionListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getDialog is only non-null when the fragment is shown as a dialog, so this fragment must
		// be shown that way.
		getDialog().setTitle(R.string.car_registration);
		View view = inflater.inflate(R.layout.fragment_car_reg_pin, container, false);
		final EditText reg = (EditText) view.findViewById(R.id.carregpin_reg);
		final EditText pin = (EditText) view.findViewById(R.id.carregpin_pin);
		reg.setText(getArguments().getString(ARG_CAR_REG));
		pin.setText(getArguments().getString(ARG_CAR_PIN));
		view.findViewById(R.id.carregpin_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the listener runs; with no listener set, the
				// entered values are discarded.
				dismiss();
				if (listener != null) {
					// Surrounding spaces are dropped, so " ABC-123 " arrives as "ABC-123".
					listener.onFragmentInteraction(reg.getText().toString().trim(), pin.getText().toString().trim());
				}
			}
		});
		return view;
	}
}

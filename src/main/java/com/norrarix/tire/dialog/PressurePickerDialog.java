/*
 * A dialog fragment that picks three pressures from one shared list of values. onCreateDialog
 * builds the list from the mode, unit and car type in the arguments, fills three NumberPickers
 * with it, and wires OK and Cancel to the host activity's PickerListener. After OK, the host calls
 * getPressures, which maps each picker's index into the same values array.
 */
package com.norrarix.tire.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.norrarix.tire.R;
import com.norrarix.tire.utils.ConversionFormulas;
import com.norrarix.tire.utils.DeviceUtils;

/**
 * Picks the recommended, minimum and maximum pressure of one axle (pickers in that order) from
 * the list of ConversionFormulas.formulasMixedUnits[mode][unit]: the arguments carry each value
 * as its index in that list, and getPressures() returns the picked values in the display unit.
 * The host activity implements PickerListener.
 */
public class PressurePickerDialog extends DialogFragment {
    /**
     * Prefix of every argument key; the caller must build the arguments bundle with the same full
     * keys.
     */
    private static final String KEY = "com.norrarix.tire.dialogs.PressurePicker.";

    /** First list value per mode (0 normal, 1 off-road) and unit, as in formulasMixedUnits. */
    private static final float[][] START = {{165f, 1.65f, 23.5f, 1.65f}, {35f, 0.35f, 5f, 0.35f}};
    /** List step per unit, as in formulasMixedUnits. */
    private static final float[] STEP = {5f, 0.05f, 0.5f, 0.05f};

    private final NumberPicker[] pickers = new NumberPicker[3];
    private float[] values;

    public interface PickerListener {
        void onConfirm(DialogFragment dialog);

        void onDismiss(DialogFragment dialog);
    }

    public PressurePickerDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int unit = args.getInt(KEY + "BUNDLE_KEY_PRESSURE_UNIT");
        int mode = args.getInt(KEY + "BUNDLE_KEY_MODE");
        // Three strings, one per picker in picker order, each parsed below as an integer index
        // into the list.
        String[] selected = args.getStringArray(KEY + "BUNDLE_KEY_PRESSURE_VAL");
        // The list ends at the top level of the firmware (AlarmMng): 349 kPa, 599 kPa for plus.
        long topKpa = args.getInt(KEY + "BUNDLE_KEY_INCAR_TYPE") == 1 ? 599 : 349;
        // The firmware top level is converted from kPa into the display unit, so the list ends
        // according to the unit, while its start and step come from the tables above.
        float top = DeviceUtils.TimeUtils.evaluateFloat(ConversionFormulas.baseToUnit[unit], topKpa);

        // Normal kPa: 165, 170 ... 345 (37 values).
        int count = (int) ((top - START[mode][unit]) / STEP[unit]) + 1;
        // The cast truncates, so the last value never passes top. Example: for a plus car in
        // normal kPa, (599 - 165) / 5 = 86.8 gives 87 values, from 165 to 595.
        values = new float[count];
        String[] labels = new String[count];
        // The number of decimals matches each unit's step: none for 5, one for 0.5, two for 0.05.
        String format = unit == 0 ? "%.0f" : unit == 2 ? "%.1f" : "%.2f";
        for (int i = 0; i < count; i++) {
            // Each value is computed from its index rather than by repeated adding, so float
            // rounding error does not build up along the list.
            values[i] = START[mode][unit] + i * STEP[unit];
            labels[i] = String.format(format, values[i]);
        }

        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        // All three pickers share the same labels and range, so an index means the same value in
        // every one.
        for (int p = 0; p < pickers.length; p++) {
            NumberPicker picker = new NumberPicker(getActivity());
            picker.setDisplayedValues(labels);
            picker.setMinValue(0);
            picker.setMaxValue(count - 1);
            picker.setWrapSelectorWheel(false);
            // Without wrapping, an index outside the list lands on its nearer end.
            picker.setValue(Integer.parseInt(selected[p]));
            row.addView(picker, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            pickers[p] = picker;
        }

        // The host activity must implement PickerListener, or this cast throws ClassCastException
        // when the dialog is created.
        final PickerListener listener = (PickerListener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getStringArray(R.array.pressureUnit)[unit])
                .setView(row)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm(PressurePickerDialog.this);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDismiss(PressurePickerDialog.this);
                    }
                })
                .create();
    }

    /**
     * The picked {recommended, minimum, maximum} in the display unit.
     */
    public float[] getPressures() {
        // Valid only after onCreateDialog has run, since values and pickers are filled there; each
        // call returns a new array.
        return new float[]{values[pickers[0].getValue()], values[pickers[1].getValue()],
                values[pickers[2].getValue()]};
    }
}

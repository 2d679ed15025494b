/*
 * Builds a dialog for adding a tire sensor or editing one, with a name field and three pressure
 * pickers for minimum, recommended and maximum. The pickers share one list of pressure steps built
 * from the saved unit preference, and a picker position indexes into pressureValues. On OK, each
 * chosen step is converted to the stored unit and handed to the listener as a new TireSensor:
 * through add when no sensor was passed, through update when one was. Change listeners keep min
 * below rec below max, and moving rec resets min and max.
 */
package com.norrarix.tire.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.norrarix.tire.R;
import com.norrarix.tire.data.TireSensor;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.ConversionFormulas;
import com.norrarix.tire.utils.DeviceUtils.TimeUtils;

public class AddSensorDialogFragment extends DialogFragment {

    /**
     * Set only by the one-argument constructor; the no-arg one, which the framework uses to
     * recreate a fragment, leaves this and tireSensor null.
     */
    private AddSensorListener listener;
    private int pressureUnit, displayUnit;
    /**
     * Parallel to displayedValues: entry i is the pressure shown at picker position i, in the
     * preference unit.
     */
    private float[] pressureValues;
    private String airPair;
    private NumberPicker minPicker, maxPicker, recPicker;
    private String[] displayedValues;
    private TireSensor tireSensor;
    public final int defaultIndex = 0;
    public final int[] thresholdsA = new int[]{86, 86, 127, 86};
    public final int[] thresholdsB = new int[]{88, 88, 129, 88};
    private String formattedValue;

    /**
     * Evaluates the mixed-units formula for the display unit on a stored pressure and returns the
     * result as a string. The edit branch parses it back to an int and uses it as a picker
     * position.
     */
    private String formatPressure(long tPressure) {
        return String.valueOf(TimeUtils.evaluateLong(ConversionFormulas.formulasMixedUnits[1][displayUnit], tPressure));
    }

    /**
     * A public no-arg constructor is needed for the framework to re-create the fragment.
     */
    public AddSensorDialogFragment() {
    }

    public AddSensorDialogFragment(AddSensorListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the sensor before showing, so onCreateDialog, which runs after show, sees it and
     * opens in edit mode; pass null to add.
     */
    public void showSensorDialog(FragmentManager fm, String tag, TireSensor sensor) {
        tireSensor = sensor;
        show(fm, tag);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialogfragment_addsensor, null);

        // Both units come from the same pressureUnit preference, default 0.
        displayUnit = Application.getPreferences().getInt("pressureUnit", 0);
        pressureUnit = Application.getPreferences().getInt("pressureUnit", 0);

        // Assumes the hosting activity was started with extras; getExtras returns null otherwise
        // and this line throws.
        airPair = getActivity().getIntent().getExtras().getString("airpair");

        // These defaults hold for any unit other than 0 and 2.
        float displayValMax = 5.95f;
        float displayValMin = 0.35f;
        float displayValInterval = 0.05f;

        if (pressureUnit == 0) {
            displayValMax = 595;
            displayValMin = 35;
            displayValInterval = 5;
        } else if (pressureUnit == 2) {
            displayValMax = 87;
            displayValMin = 5;
            displayValInterval = 0.5f;
        }

        // Round guards against float error in the division. Unit 0 gives (595 − 35) / 5 + 1 = 113
        // steps, unit 2 gives (87 − 5) / 0.5 + 1 = 165, and the default gives 5.6 / 0.05 + 1 =
        // 113.
        int displayCount = Math.round((displayValMax - displayValMin) / displayValInterval) + 1;
        displayedValues = new String[displayCount];
        pressureValues = new float[displayCount];

        for (int i = 0; i < displayedValues.length; i++) {
            // Unit 0 steps are whole numbers, so i = 3 gives 50 shown as "50". Unit 2 shows one
            // decimal (i = 3 gives "6.5") and other units show two ("0.50"). String.format uses
            // the default locale, so the separator may be a comma.
            if (pressureUnit == 0) {
                pressureValues[i] = Math.round(i * displayValInterval + displayValMin);
                formattedValue = String.format("%.0f", pressureValues[i]);
            } else {
                pressureValues[i] = (i * displayValInterval + displayValMin);

                if (pressureUnit == 2) {
                    formattedValue = String.format("%.1f", pressureValues[i]);
                } else {
                    formattedValue = String.format("%.2f", pressureValues[i]);
                }
            }

            displayedValues[i] = formattedValue;
        }

        minPicker = dialogView.findViewById(R.id.npMin);
        minPicker.setDisplayedValues(displayedValues);
        minPicker.setMaxValue(displayedValues.length - 1);
        minPicker.setMinValue(0);
        minPicker.setWrapSelectorWheel(false);

        // Reverts any move that would put min at or above rec. recPicker is assigned below, before
        // the dialog can be shown.
        minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (newVal > recPicker.getValue() - 1) {
                    picker.setValue(oldVal);
                }
            }
        });

        recPicker = dialogView.findViewById(R.id.npRec);
        recPicker.setDisplayedValues(displayedValues);
        recPicker.setMaxValue(displayedValues.length - 1);
        recPicker.setMinValue(0);
        // Start positions 0, 1 and 2 satisfy min < rec < max, which the three listeners then keep.
        recPicker.setValue(1);
        recPicker.setWrapSelectorWheel(false);

        recPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                String thresholdFormulaMin = ConversionFormulas.formulas092[1][pressureUnit];
                String thresholdFormulaMax = ConversionFormulas.formulas125[1][pressureUnit];

                // With min at the bottom, rec at 0 would leave min no room below it, so rec is
                // moved to 1.
                if (minPicker.getValue() == 0 && recPicker.getValue() == 0) {
                    recPicker.setValue(1);
                    newVal = 1;
                }

                // Likewise, rec at the top with max at the top would leave max no room, so rec
                // drops one step.
                if (maxPicker.getValue() == maxPicker.getMaxValue() && recPicker.getValue() == recPicker.getMaxValue()) {
                    newVal = recPicker.getMaxValue() - 1;
                    recPicker.setValue(newVal);
                }

                // Min and max are recomputed from the chosen rec pressure with the current unit's
                // formulas, and the integer results become their picker positions.
                minPicker.setValue(TimeUtils.evaluateInt(thresholdFormulaMin, pressureValues[newVal]));
                maxPicker.setValue(TimeUtils.evaluateInt(thresholdFormulaMax, pressureValues[newVal]));
            }
        });


        maxPicker = dialogView.findViewById(R.id.npMax);
        maxPicker.setDisplayedValues(displayedValues);
        maxPicker.setMaxValue(displayedValues.length - 1);
        maxPicker.setMinValue(0);
        maxPicker.setValue(2);
        maxPicker.setWrapSelectorWheel(false);

        maxPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Reverts any move that would put max at or below rec.
                if (newVal < recPicker.getValue() + 1) {
                    picker.setValue(oldVal);
                }
            }
        });

        // A sensor passed through showSensorDialog opens the edit variant with its name and
        // pressures prefilled.
        if (tireSensor != null) {
            ((EditText) dialogView.findViewById(R.id.addItemEditText)).setText(tireSensor.tireName);
            ((NumberPicker) dialogView.findViewById(R.id.npMin)).setValue(Integer.valueOf(formatPressure(tireSensor.tMin)));
            ((NumberPicker) dialogView.findViewById(R.id.npMax)).setValue(Integer.valueOf(formatPressure(tireSensor.tMax)));
            ((NumberPicker) dialogView.findViewById(R.id.npRec)).setValue(Integer.valueOf(formatPressure(tireSensor.tRec)));
            builder.setView(dialogView)
                    .setTitle(R.string.title_extraSensorEdit)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                String text = ((EditText) AddSensorDialogFragment.this.getDialog().findViewById(R.id.addItemEditText)).getText().toString().trim();
                                // Returning here leaves the listener uncalled, but the AlertDialog
                                // still closes after the click, so the entered values are not
                                // kept.
                                if (text.equals("")) {
                                    Toast.makeText(getActivity(), R.string.msg_add_tire_name, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // A new TireSensor is built rather than editing tireSensor; unlike
                                // the add branch, it gets no airpair.
                                TireSensor sensor = new TireSensor();
                                sensor.tireName = text;
                                // Each picker position selects an entry of pressureValues, which
                                // unitToBase for the preference unit converts to the stored value;
                                // for example, unit 0 at position 3 picks 50 before conversion.
                                sensor.tMin = TimeUtils.evaluateLong(ConversionFormulas.unitToBase[pressureUnit], pressureValues[((NumberPicker) AddSensorDialogFragment.this.getDialog().findViewById(R.id.npMin)).getValue()]);
                                sensor.tRec = TimeUtils.evaluateLong(ConversionFormulas.unitToBase[pressureUnit], pressureValues[((NumberPicker) AddSensorDialogFragment.this.getDialog().findViewById(R.id.npRec)).getValue()]);
                                sensor.tMax = TimeUtils.evaluateLong(ConversionFormulas.unitToBase[pressureUnit], pressureValues[((NumberPicker) AddSensorDialogFragment.this.getDialog().findViewById(R.id.npMax)).getValue()]);

                                listener.update(sensor);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            listener.cancel();
                        }
                    });
        } else {
            builder.setView(dialogView)
                    .setTitle(R.string.title_extraSensorAdd)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String text = ((EditText) AddSensorDialogFragment.this.getDialog().findViewById(R.id.addItemEditText)).getText().toString().trim();
                            if (text.equals("")) {
                                Toast.makeText(getActivity(), R.string.msg_add_tire_name, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            TireSensor sensor = new TireSensor();
                            sensor.tireName = text;
                            sensor.tMin = TimeUtils.evaluateLong(ConversionFormulas.unitToBase[pressureUnit], pressureValues[((NumberPicker) AddSensorDialogFragment.this.getDialog().findViewById(R.id.npMin)).getValue()]);
                            sensor.tRec = TimeUtils.evaluateLong(ConversionFormulas.unitToBase[pressureUnit], pressureValues[((NumberPicker) AddSensorDialogFragment.this.getDialog().findViewById(R.id.npRec)).getValue()]);
                            sensor.tMax = TimeUtils.evaluateLong(ConversionFormulas.unitToBase[pressureUnit], pressureValues[((NumberPicker) AddSensorDialogFragment.this.getDialog().findViewById(R.id.npMax)).getValue()]);
                            // Only added sensors carry the airpair string read from the activity's
                            // extras.
                            sensor.airpair = airPair;

                            listener.add(sensor);
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            listener.cancel();
                        }
                    });
        }

        return builder.create();
    }

    /**
     * Callbacks for the dialog's outcome: add for a new sensor, update for an edited one, and
     * cancel for the negative button in either mode.
     */
    public interface AddSensorListener {
        void add(TireSensor sensor);

        void update(TireSensor sensor);

        void cancel();
    }
}

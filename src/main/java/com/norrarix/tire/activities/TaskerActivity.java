/*
 * Settings screen for a Locale-style plugin built on the twofortyfouram SDK: a radio group picks
 * on or off, and Done finishes the activity so the host can collect the result. The choice is held
 * in turnedOn, which is filled from the radio group or from a previously saved bundle.
 * getResultBundle and getResultBlurb both read that field, and a null value counts as on.
 */
package com.norrarix.tire.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.norrarix.tire.R;
import com.twofortyfouram.locale.sdk.client.ui.activity.AbstractPluginActivity;

public class TaskerActivity extends AbstractPluginActivity {

    /**
     * Null until a choice is made. It is a Boolean so that "not chosen yet" can be told apart from
     * off.
     */
    private Boolean turnedOn;
    private RadioGroup radioGroup;

    /**
     * Does nothing while radioGroup is null, so a call made before onCreate has found the view
     * leaves turnedOn unchanged.
     */
    private void setTurnedOn(boolean onOrOff) {
        if (radioGroup != null) {
            this.turnedOn = onOrOff;
            radioGroup.check(onOrOff ? R.id.radioButtonOn : R.id.radioButtonOff);
        }
    }

    /**
     * Always carries the FOBOTIREBUNDLE marker that isBundleValid checks. ISTURNON is true when
     * nothing has been chosen.
     */
    @Override
    public Bundle getResultBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("FOBOTIREBUNDLE", "FOBOTIREBUNDLE");
        bundle.putBoolean("ISTURNON", this.turnedOn == null ? true : this.turnedOn);
        return bundle;
    }

    @Override
    public void onPostCreateWithPreviousResult(Bundle bundle, String previousBlurb) {
        // A saved bundle without ISTURNON restores the on state.
        setTurnedOn(bundle.getBoolean("ISTURNON", true));
    }

    @Override
    public boolean isBundleValid(Bundle bundle) {
        return "FOBOTIREBUNDLE".equals(bundle.getString("FOBOTIREBUNDLE", ""));
    }

    @Override
    public String getResultBlurb(Bundle input) {
        // The blurb comes from the field, not from the input bundle, so it reflects the current
        // radio selection.
        if (this.turnedOn == null || this.turnedOn) {
            return "Turn on";
        }
        return "Turn off";
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_tasker);
        this.radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        if (this.turnedOn == null) {
            setTurnedOn(true);
        }

        this.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the off button counts as on, including -1 when the
                // group is cleared.
                setTurnedOn(checkedId != R.id.radioButtonOff);
            }
        });

        findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}

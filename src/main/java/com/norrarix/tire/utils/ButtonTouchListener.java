/*
 * Gives buttons press feedback by hand: a touch-down tints the background with a translucent black
 * filter, lifting the finger clears it and calls the subclass's onClick, and a cancelled gesture
 * clears it without a click.
 */
package com.norrarix.tire.utils;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public abstract class ButtonTouchListener implements View.OnTouchListener {
    public abstract void onClick(View view);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each handled action casts v to Button, so this listener must only be set on Buttons.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ((Button) v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                v.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                ((Button) v).getBackground().clearColorFilter();
                v.invalidate();
                this.onClick(v);
                break;
            case MotionEvent.ACTION_CANCEL:
                Button button = (Button)v;
                button.getBackground().clearColorFilter();
                button.invalidate();
                break;
        }
        return true;
    }
}

/*
 * A Button that draws the button_ripple drawable as its background, set from each of its four
 * constructors, so a background given in XML or a style is replaced.
 */
package com.talvelor.appslocker.activities.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.talvelor.appslocker.R;

public class LockButton extends Button {
    public LockButton(Context context) {
        super(context);
        applyRippleBackground();
    }

    public LockButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyRippleBackground();
    }

    public LockButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyRippleBackground();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LockButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyRippleBackground();
    }

    /**
     * Runs after the superclass constructor has applied attributes, so this background replaces
     * any background those attributes set.
     */
    private void applyRippleBackground() {
        setBackgroundResource(R.drawable.button_ripple);
    }
}

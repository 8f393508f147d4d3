package com.dalrovan.UI;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A switch whose listener fires only on a user click, after the state flips; setChecked alone
 * never calls it.
 */
public class Switch extends android.widget.Switch {

    public interface OnCheckListener {
        void onCheck(boolean check);
    }

    private OnCheckListener onCheckListener;

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOncheckListener(OnCheckListener onCheckListener) {
        this.onCheckListener = onCheckListener;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (onCheckListener != null)
            onCheckListener.onCheck(isChecked());
        return handled;
    }
}

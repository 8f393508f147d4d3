// Stand-in for com.gc.materialdesign.views.CheckBox, written for this project: holds only the
// members the project calls. The listener fires on a user click only, never from setChecked.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBox extends android.widget.CheckBox {

    public interface OnCheckListener {
        void onCheck(boolean check);
    }

    private OnCheckListener onCheckListener;

    public CheckBox(Context context) {
        super(context);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOncheckListener(OnCheckListener onCheckListener) {
        this.onCheckListener = onCheckListener;
    }

    @Override
    public boolean performClick() {
        // super flips the state first
        boolean handled = super.performClick();
        if (onCheckListener != null)
            onCheckListener.onCheck(isChecked());
        return handled;
    }
}

// Stand-in for com.gc.materialdesign.views.ButtonFlat, written for this project: a plain Button with
// only the members the project calls.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonFlat extends Button {

    public ButtonFlat(Context context) {
        super(context);
    }

    public ButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

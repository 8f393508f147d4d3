package com.dalrovan.UI;

import android.view.View;
import android.widget.TextView;

import com.dalrovan.classes.App;

public class ActionBarNotification {

    public static TextView countHC;

	public static void updateHC() {
		if (App.chatList != null && countHC != null) {
			if (App.chatList.size() > 0) {
				int count = 0;

				for (int i = 0; i < App.chatList.size(); i++)
					if (App.chatList.get(i).New) count++;

                final int finalCount = count;

                App.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalCount == 0)
                            countHC.setVisibility(View.GONE);
                        else {
                            countHC.setVisibility(View.VISIBLE);
                            countHC.setText(finalCount + "");
                        }
                    }
                });

			}
		}
	}

}

/*
 * Shows one photo full screen, from a URL in the "UrlImage" extra through ImageLoader or from a
 * local file in the "PathImage" extra as a scaled bitmap. The action bar is replaced by a custom
 * view with a fixed title and a back button that finishes the screen. onStart registers this
 * screen as App's current activity and refreshes the screen size.
 */
package com.dalrovan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFloat;
import com.dalrovan.UI.VK.ListView.ImageLoader;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Image;

public class FullScreenImageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // draw the status bar background and clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // finally change the color
            window.setStatusBarColor(this.getResources().getColor(R.color.color_primary));
        }


        Intent intent = getIntent();

        // Both extras are optional; a missing one stays null, and if both are missing the view
        // keeps its layout image.
        String     UrlImage    = null;
        String     PathImage   = null;


        if(intent.hasExtra("UrlImage"))
        {
            UrlImage =  intent.getExtras().getString("UrlImage");
        }

        if(intent.hasExtra("PathImage"))
        {
            PathImage =  intent.getExtras().getString("PathImage");
        }




        ImageView imageView  = (ImageView) findViewById(R.id.fullImage);

        // R.drawable.none is shown until the URL image arrives.
        if(UrlImage!=null) {
            ImageLoader imgLoader = new ImageLoader(this);
            imgLoader.DisplayImage(UrlImage, imageView,R.drawable.none);
        }
        // When both extras are present both branches run, and the file's bitmap is set after the
        // loader call.
        if (PathImage!=null){
        // The path-taking overload of getScaledBitmap decodes the given file, not Image.path.
        Bitmap photo = Image.getScaledBitmap(PathImage);
        imageView.setImageBitmap(photo);
        }



        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Shows only the custom view, so the standard title and up arrow give way to it.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View view_action_bar = getLayoutInflater().inflate(R.layout.info_actionbar, null);

        TextView titleView = (TextView)view_action_bar.findViewById(R.id.title);
        titleView.setText(getString(R.string.photo));

        ButtonFloat         backView     = (ButtonFloat) view_action_bar.findViewById(R.id.back);

        View.OnClickListener oclBtnBack = new View.OnClickListener(){
            @Override
            public void onClick(View view) {finish();}
        };
        // The back button closes this screen and returns to the one that opened it.
        backView.setOnClickListener(oclBtnBack);

        getSupportActionBar().setCustomView(view_action_bar);
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(App.appContext.getResources().getColor(R.color.color_primary))
        );

    }


    @Override
    protected void onStart() {
        super.onStart();
        // Lets code that uses App.getCurrentActivity reach this screen while it is showing.
        App.setCurrentActivity(this);
        App.setSizeScreen();
    }
}

package com.dalrovan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalrovan.classes.App;

/**
 * One page of the intro: shows a full-screen image and buttons leading to the main screen.
 */
public class PreviewFragment extends Fragment {


    // argument key for the image resource of the page
    private static final String ARG_INT = "res";
    /**
     * Drawable id of the page. 0 means no image.
     */
    int res;

    public static PreviewFragment newInstance(int res) {
        PreviewFragment fragment = new PreviewFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INT, res);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_preview, container, false);
        App.setSizeScreen();
        // Reset to 0 so that missing arguments give the empty final page.
        res = 0;
        if (getArguments() != null && getArguments().containsKey(ARG_INT)) {
            res = getArguments().getInt(ARG_INT);
        }

        // Only positive ids are set. Otherwise the layout's own image stays.
        if (res > 0) {
            ImageView imageView = (ImageView) rootView.findViewById(R.id.fullImage);
            imageView.setImageResource(res);
        }

        // Every page except the first shows this button, sized to a third of the width and an
        // eighth of the height. For example, 1080x1920 gives 360x240.
        if (res != R.drawable.intro1) {
            rootView.findViewById(R.id.button).getLayoutParams().width = App.sWidth / 3;
            rootView.findViewById(R.id.button).getLayoutParams().height = App.sHeight / 8;
            rootView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent inten = new Intent(getActivity(), MainActivity.class);
                    startActivity(inten);
                }
            });

        } else
            rootView.findViewById(R.id.button).setVisibility(View.GONE);

        // Only the fourth page shows this button, at half the width and a seventh of the height.
        // For example, 1080x1920 gives 540x274.
        if (res == R.drawable.intro4) {
            rootView.findViewById(R.id.button1).getLayoutParams().width = App.sWidth / 2;
            rootView.findViewById(R.id.button1).getLayoutParams().height = App.sHeight / 7;
            rootView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent inten = new Intent(getActivity(), MainActivity.class);
                    startActivity(inten);
                }
            });

        } else
            rootView.findViewById(R.id.button1).setVisibility(View.GONE);

        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
        // The empty page opens MainActivity once it is the page shown, not when the pager starts it
        // beside the fifth. The intro is then finished, so back does not land on it again.
        if (res == 0 && getUserVisibleHint()) {
            Intent inten = new Intent(getActivity(), MainActivity.class);
            startActivity(inten);
            getActivity().finish();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A swipe onto the empty page that the pager had already started.
        if (isVisibleToUser && isResumed() && res == 0) {
            startActivity(new Intent(getActivity(), MainActivity.class));
            getActivity().finish();
        }
    }
}

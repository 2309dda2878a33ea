/*
 * Fragment that inflates the reader's custom action bar, starting with its wrapper hidden, and
 * wires the home-as-up area to finish the hosting activity with a slide transition. onCreateView
 * looks up the views and reads the issue title from the TITLE argument. setupActionBar then sizes
 * the back icon to the theme's action bar height minus a padding based on density, and shows the
 * title on tablets only. The bookmark, shopping-list and timer methods are called by the separate
 * click listener classes in this package.
 */
package com.alrefen.imcreader.renderer;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.util.SupportUtilities;

public class RendererActionBar extends Fragment {

    /**
     * Argument key for the issue title; onCreateView reads it through getArguments(), so arguments
     * must be set before the view is created.
     */
    public static final String TITLE = "TITLE";
    View rendererActionBar;
    /**
     * Title from the arguments, shown only on tablets, where issueTitle is looked up.
     */
    String issueTitleString = "";
    LinearLayout rendererNavigationControl;
    RelativeLayout actionBarWrapper;
    private LinearLayout homeAsUpWrapper;
    private TextView issueTitle;

    /**
     * Returns the pixels trimmed from the icon height: 20 by default, 0 on a normal-size,
     * medium-density screen.
     */
    private int setPadding() {
        int padding = 20;
        DisplayMetrics dm = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int density = dm.densityDpi;
        boolean isNormalScreen = (this.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_NORMAL;
        if (isNormalScreen && density == DisplayMetrics.DENSITY_MEDIUM) {
            padding = 0;
        }

        return padding;
    }

    private void setupActionBar() {
        TypedValue tv = new TypedValue();

        // Needs an attached activity, the wrapper view and a theme; without any of them no icon is
        // added.
        if (this.getActivity() != null
                && homeAsUpWrapper != null
                && this.getActivity().getTheme() != null) {
            if (this.getActivity().getTheme() != null) {
                this.getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
            }
            int padding = setPadding();
            // Converts the theme's actionBarSize to pixels and subtracts the padding to get the
            // icon's target height.
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, this.getResources()
                    .getDisplayMetrics());
            actionBarHeight -= padding;
            Bitmap imageOut = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.ic_action_previous_item);
            if (imageOut != null) {
                // Scales the bitmap evenly to that height: a 64 x 96 px icon with a 120 px target
                // gives scale 1.25, so the icon is laid out at 80 x 120.
                double scale = (double) actionBarHeight / imageOut.getHeight();
                double height = imageOut.getHeight();
                double width = imageOut.getWidth();
                ImageView imageView = new ImageView(this.getActivity());
                imageView.setImageBitmap(imageOut);
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams((int) (width * scale), (int) (height * scale));
                layout.gravity = Gravity.CENTER;
                imageView.setLayoutParams(layout);
                homeAsUpWrapper.addView(imageView);
            }

            // issueTitle is only looked up on tablets, so the same check guards its use here.
            if (SupportUtilities.isTablet(this.getActivity())) {
                issueTitle.setText(issueTitleString);
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view itself.
        rendererActionBar = inflater.inflate(R.layout.renderer_actionbar,
                container, false);

        if (this.rendererActionBar == null) {
            return null;
        }
        actionBarWrapper = (RelativeLayout) rendererActionBar
                .findViewById(R.id.rendererActionBarWrapper);

        // always set the visibility to be invisible
        if (actionBarWrapper != null) {
            actionBarWrapper.setVisibility(View.INVISIBLE);
        }

        // load the navigation control
        rendererNavigationControl = (LinearLayout) rendererActionBar
                .findViewById(R.id.rendererNavigationControl);

        // On other devices issueTitle stays null.
        if (SupportUtilities.isTablet(this.getActivity())) {
            issueTitle = (TextView) rendererActionBar
                    .findViewById(R.id.rendererIssueTitle);
        }

        // The title is read before setupActionBar runs, so the tablet title is filled in on this
        // first pass.
        issueTitleString = getArguments().getString(TITLE);

        // wrapper for the home-as-up icon
        homeAsUpWrapper = (LinearLayout) rendererActionBar
                .findViewById(R.id.rendererHomeAsUpWrapper);

        // Plays a short fade from 0.7 to full opacity, then finishes the activity;
        // overridePendingTransition is called right after finish so the right-slide animation
        // applies to the exit.
        homeAsUpWrapper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // gives the view a little touch feedback for the home icon
                Animation fadeIn = new AlphaAnimation(.7f, 1.0f);
                fadeIn.setDuration(500);
                view.startAnimation(fadeIn);

                // grab the current activity and kill it
                if (RendererActionBar.this.getActivity() != null) {

                    RendererActionBar.this.getActivity()
                            .finish();
                    RendererActionBar.this
                            .getActivity()
                            .overridePendingTransition(R.anim.right_slide_in,
                                    R.anim.right_slide_out);
                }
            }
        });

        // Runs after homeAsUpWrapper is found, since setupActionBar adds nothing without it.
        setupActionBar();

        // return a view here
        return rendererActionBar;
    }

    // Renderer listener to display bookmarks
    final void showBookmarks() {
    }

    // Renderer listener to display shopping list
    final void showShoppingList() {

    }

    // Renderer listener to display timer
    final void showTimer() {

    }


}

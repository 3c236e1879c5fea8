/*
 * Builds the action bar for a PDF view in two phases. onCreate reads the display size to choose
 * pixel margins and creates the home icon (hidden), the star icon and the impressum icon with
 * their layout rules. onCreateOptionsMenu, which Android calls after onCreate, loads their images
 * and a search icon through an ObjectsDBAdapter and puts everything into a RelativeLayout that
 * becomes the bar's custom view. The margins and the early views are fields shared by the two
 * phases, so the second phase relies on onCreate having filled them.
 */
package de.ixvolio.pdf2app.actionBars;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.database.DatabaseManager;
import de.ixvolio.pdf2app.database.ObjectsDBAdapter;
import de.ixvolio.pdf2app.debug.MY_DEBUG;
import de.ixvolio.wintech.R;

@SuppressLint("NewApi")
public class ActionBarPdfView extends Activity {
    public static int VIEW_ID = 3;
    public ActionBar action;
    public ImageView action_bar_home_icon;
    public ImageView action_bar_back_icon;
    public RelativeLayout relative;
    public RelativeLayout.LayoutParams params;
    public ImageView action_bar_star;
    public ImageView action_bar_impressum_icon;
    public ImageView action_bar_search;
    public ImageView action_bar_terms_icon;
    private DatabaseManager dbManager;

    private int height;
    private int width;

    /**
     * Pixel margins chosen once in onCreate and reused for icons in both phases.
     */
    private int iconLeftMargin;
    private int iconRightMargin;

    public int getViewId() {
        return VIEW_ID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        height = dm.heightPixels;
        width = dm.widthPixels;

        // Both display dimensions must exceed 480 pixels for the wider margins. For example,
        // 720×1280 gives 30 left and 15 right, while 480×800 fails on width (not greater than 480)
        // and gives 10 and 10.
        if (width > 480 && height > 480) {
            iconLeftMargin = 30;
            iconRightMargin = 15;
        } else {
            iconLeftMargin = 10;
            iconRightMargin = 10;
        }

        action_bar_home_icon = new ImageView(getApplicationContext());
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(iconLeftMargin, 0, iconRightMargin, 0);
        action_bar_home_icon.setLayoutParams(params);
        action_bar_home_icon.setId(1);
        // GONE hides the home icon and frees its layout space, yet the star still names it in its
        // RIGHT_OF rule.
        action_bar_home_icon.setVisibility(View.GONE);

        action_bar_star = new ImageView(getApplicationContext());
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // This rule reads the home icon's id, so setId(1) has to come before it.
        params.addRule(RelativeLayout.RIGHT_OF, action_bar_home_icon.getId());
        action_bar_star.setId(2);
        params.setMargins(10, 0, iconRightMargin, 0);
        action_bar_star.setLayoutParams(params);

        action_bar_impressum_icon = new ImageView(getApplicationContext());
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, action_bar_star.getId());
        params.setMargins(10, 0, iconRightMargin, 0);
        action_bar_impressum_icon.setLayoutParams(params);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Images are applied here rather than in onCreate, between waitForTurn and
        // closeObjectsDbAdapter; the adapter stays open until the custom view has been set.
        action = getActionBar();
        relative = new RelativeLayout(getApplicationContext());
        action_bar_back_icon = new ImageView(getApplicationContext());
        action_bar_search = new ImageView(getApplicationContext());
        dbManager = new DatabaseManager(getApplicationContext());
        dbManager.waitForTurn();

        final ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();

        objects.setupImageView(R.drawable.home_android, action_bar_home_icon);
        objects.setupImageView(R.drawable.sternbutton_android, action_bar_star);
        objects.setupImageView(R.drawable.action_bar_impressum, action_bar_impressum_icon);

        // The search icon is anchored to the layout's right edge, independent of the left-hand
        // chain, and uses the same right margin as the other icons.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(0, 0, iconRightMargin, 0);

        objects.setupImageView(R.drawable.searchtext_android, action_bar_search);

        action_bar_search.setLayoutParams(params);
        action_bar_search.setId(3);

        action.setDisplayShowCustomEnabled(true);
        action.setDisplayShowHomeEnabled(false);
        action.setDisplayShowTitleEnabled(false);
        // The home, star and impressum icons were built in onCreate with their layout rules
        // already attached, so they only need to be added here.
        relative.addView(action_bar_home_icon);
        relative.addView(action_bar_back_icon);
        relative.addView(action_bar_star);
        // Logs the application id through the project's debug helper while the bar is being
        // assembled.
        MY_DEBUG.LOG(this.getClass(), "appid " + GlobalConfig.getApplicationID());
        relative.addView(action_bar_search);
        relative.addView(action_bar_impressum_icon);
        relative.setGravity(Gravity.CENTER);
        action.setCustomView(relative);
        dbManager.closeObjectsDbAdapter();

        return true;
    }

}

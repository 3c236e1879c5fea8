/*
 * Builds a custom action bar for an activity when its options menu is created: a home icon, a
 * two-arrow icon and a title text placed left to right in a RelativeLayout over a drawable
 * background. Images come from an ObjectsDBAdapter taken from a DatabaseManager after waitForTurn,
 * and the adapter is released through closeObjectsDbAdapter once the views are set up. Tapping the
 * home icon finishes the activity with result ActionBarMain.HOME. Subclasses can change the title
 * text or remove the home icon through the protected helpers.
 */
package de.ixvolio.pdf2app.actionBars;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixvolio.pdf2app.database.DatabaseManager;
import de.ixvolio.pdf2app.database.ObjectsDBAdapter;
import de.ixvolio.wintech.R;

@SuppressLint("NewApi")
public class ActionBarBase extends Activity {
    /**
     * Public and not final, so getViewId returns whatever value the field holds at call time.
     */
    public static int VIEW_ID = 5;

    public int getViewId() {
        return VIEW_ID;
    }

    private ActionBar action;
    private ImageView action_bar_home_icon;
    private ImageView action_bar_title_icon;
    private TextView action_bar_title_text;
    private DatabaseManager dbManager;
    private RelativeLayout relative;
    private String titleText;
    private boolean show;
    private RelativeLayout.LayoutParams params;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        action = getActionBar();
        dbManager = new DatabaseManager(getApplicationContext());
        dbManager.waitForTurn();
        final ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();

        // Stellt Hintergrundbild der ActionBar her
        action.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.pasek_menu_android));

        relative = new RelativeLayout(getApplicationContext());
        action_bar_home_icon = new ImageView(getApplicationContext());
        action_bar_title_icon = new ImageView(getApplicationContext());
        action_bar_title_text = new TextView(getApplicationContext());

        objects.setupImageView(R.drawable.home, action_bar_home_icon);
        // Aktion und Position vom "back"-button einstellen
        params.setMargins(20, 0, 20, 0);
        action_bar_home_icon.setLayoutParams(params);
        // The id must be set before the next view's RIGHT_OF rule reads it; an unset id is
        // View.NO_ID and would anchor nothing.
        action_bar_home_icon.setId(1);
        action_bar_home_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code HOME goes back to the starting activity before this one closes.
                setResult(ActionBarMain.HOME);
                finish();
            }
        });

        // Stellt Image mit 2 Pfeilen neben dem Text her
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, action_bar_home_icon.getId());
        params.setMargins(0, 10, 5, 0);
        objects.setupImageView(R.drawable.twoarrows_icon, action_bar_title_icon);
        action_bar_title_icon.setLayoutParams(params);
        action_bar_title_icon.setId(2);

        // TextView das den Text der ActionBar anzeigt
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, action_bar_title_icon.getId());
        action_bar_title_text.setText("vCard");
        action_bar_title_text.setTextSize(24);
        action_bar_title_text.setLayoutParams(params);
        action_bar_title_text.setId(3);

        // The adapter is only needed for the setupImageView calls, so it is closed before the
        // views are attached.
        dbManager.closeObjectsDbAdapter();

        // Custom display must be on for setCustomView to show, and hiding home and title leaves
        // only the custom layout in the bar.
        action.setDisplayShowCustomEnabled(true);
        action.setDisplayShowHomeEnabled(false);
        action.setDisplayShowTitleEnabled(false);
        relative.addView(action_bar_home_icon);
        relative.addView(action_bar_title_icon);
        relative.addView(action_bar_title_text);
        relative.setGravity(Gravity.CENTER);
        action.setCustomView(relative);
        return true;

    }

    /**
     * Stores the text and updates the title view at once if the bar has already been built; before
     * that only the field changes.
     */
    protected void setTitleText(String titleText) {
        this.titleText = titleText;
        if (action_bar_title_text != null) {
            action_bar_title_text.setText(titleText);
        }
    }

    /**
     * Removes the home icon from the bar only when show is true and the bar exists; with false
     * only the flag is recorded.
     */
    protected void showHome(boolean show) {
        if (show && action_bar_home_icon != null) {
            relative.removeView(action_bar_home_icon);
        }
        this.show = show;
    }

}

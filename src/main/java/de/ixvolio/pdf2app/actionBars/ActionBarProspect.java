/*
 * Builds a large custom action bar each time the options menu is created. The display size picks
 * pixel margins, a DatabaseManager is locked, and its ObjectsDBAdapter supplies the bar background
 * and most images. The views go into a RelativeLayout that becomes the custom view, arranged in
 * two chains: one grows rightwards from the left edge and one leftwards from the right edge,
 * linked by ids 1 to 9 set before each dependent rule reads them. Three icons react to taps: one
 * opens the file named by GlobalConfig.getGlobalTermsFile as a PDF in PDFReaderAct, and the others
 * open ListViewGallery or CoverFlowActivity.
 */
package de.ixvolio.pdf2app.actionBars;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixvolio.pdf2app.activities.CoverFlowActivity;
import de.ixvolio.pdf2app.activities.PDFReaderAct;
import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.database.DatabaseManager;
import de.ixvolio.pdf2app.database.ObjectsDBAdapter;
import de.ixvolio.pdf2app.gallery.ListViewGallery;
import de.ixvolio.wintech.R;

import java.io.File;

@SuppressLint("NewApi")
public class ActionBarProspect extends Activity {
    public static int VIEW_ID = 4;
    public ActionBar action;
    public ImageView action_bar_header_icon;
    public TextView action_bar_header_text;
    public ImageView action_bar_title_icon;
    public ImageView action_bar_log_in_icon;
    public RelativeLayout relative;
    public RelativeLayout.LayoutParams params;
    public ImageView action_bar_exit_icon;
    public ImageView action_bar_data_privacy_icon;
    public ImageView action_bar_vCard_icon;
    public ImageView action_bar_email_icon;
    public ImageView action_bar_listView_icon;
    public ImageView action_bar_coverView_icon;
    private DatabaseManager dbManager;

    private int height;
    private int width;

    private int iconLeftMargin;
    private int iconRightMargin;


    public int getViewId() {
        return VIEW_ID;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        height = dm.heightPixels;
        width = dm.widthPixels;

        // For example, 1080×1920 gives 30 left and 15 right, while 320×480 gives 10 and 10 because
        // neither side exceeds 480.
        if (width > 480 && height > 480) {
            iconLeftMargin = 30;
            iconRightMargin = 15;
        } else {
            iconLeftMargin = 10;
            iconRightMargin = 10;
        }
        // This first LayoutParams belongs to the header icon. Every later view gets a fresh object
        // so its rules stay its own.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        action = getActionBar();
        dbManager = new DatabaseManager(getApplicationContext());
        // lockDatabase comes before getObjectsDbAdapter, and the adapter is released by
        // closeObjectsDbAdapter once all images are set.
        dbManager.lockDatabase();
        ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
        objects.setupBarBackground(R.drawable.pasek_menu_android,action);
        relative = new RelativeLayout(getApplicationContext());

        action_bar_header_icon = new ImageView(getApplicationContext());
        action_bar_title_icon = new ImageView(getApplicationContext());
        action_bar_coverView_icon = new ImageView(getApplicationContext());
        action_bar_listView_icon = new ImageView(getApplicationContext());
        action_bar_vCard_icon = new ImageView(getApplicationContext());
        action_bar_data_privacy_icon = new ImageView(getApplicationContext());
        action_bar_log_in_icon = new ImageView(getApplicationContext());
        action_bar_exit_icon = new ImageView(getApplicationContext());
        action_bar_email_icon = new ImageView(getApplicationContext());

        // Start of the left chain: the header icon, id 1, with screen-dependent margins. Its id is
        // set before the next rule reads it; otherwise getId would return View.NO_ID and RIGHT_OF
        // would anchor nothing.
        objects.setupImageView(R.drawable.icon_welcome_active, action_bar_header_icon);
        params.setMargins(iconLeftMargin, 0, iconRightMargin, 0);
        action_bar_header_icon.setLayoutParams(params);
        action_bar_header_icon.setId(1);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, action_bar_header_icon.getId());


        objects.setupImageView(R.drawable.plus, action_bar_title_icon);
        action_bar_title_icon.setLayoutParams(params);
        action_bar_title_icon.setId(2);


        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, action_bar_title_icon.getId());
        action_bar_header_text = new TextView(getApplicationContext());


        // The text comes from a string resource through the adapter. setTextSize with a bare
        // number uses sp units.
        objects.setupText(R.string.Kategorien, action_bar_header_text);
        action_bar_header_text.setTextSize(24);
        action_bar_header_text.setLayoutParams(params);
        action_bar_header_text.setId(3);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The minus icon ends the left chain beside the text. It gets no id because no rule refers
        // to it.
        params.addRule(RelativeLayout.RIGHT_OF, action_bar_header_text.getId());


        objects.setupImageView(R.drawable.minus, action_bar_exit_icon);
        action_bar_exit_icon.setImageResource(R.drawable.minus);
        action_bar_exit_icon.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Start of the right chain: aligned to the parent's right edge, iconRightMargin pixels
        // from it. Its image is set straight from the resource rather than through the adapter.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(iconLeftMargin, 0, iconRightMargin, 0);
        action_bar_log_in_icon.setImageResource(R.drawable.icon_about_active);
        action_bar_log_in_icon.setLayoutParams(params);
        action_bar_log_in_icon.setId(4);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Each right-chain icon sits LEFT_OF the previous id with only a left margin, so on a
        // large screen neighbours are 30 px apart. From the right the order is log-in 4, data
        // privacy 5, vCard 6, email 7, list view 8, cover view 9.
        params.addRule(RelativeLayout.LEFT_OF, action_bar_log_in_icon.getId());
        params.setMargins(iconLeftMargin, 0, 0, 0);

        objects.setupImageView(R.drawable.icon_contact_active, action_bar_data_privacy_icon);
        action_bar_data_privacy_icon.setLayoutParams(params);
        action_bar_data_privacy_icon.setId(5);

        action_bar_data_privacy_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setClass makes the intent explicit and routes it to PDFReaderAct, while the PDF
                // data URI, ACTION_VIEW and the extras tell it what to open.
                File f = new File(GlobalConfig.getGlobalTermsFile());

                Intent intent = new Intent();
                intent.setDataAndType(Uri.fromFile(f), "application/pdf");
                intent.setClass(getApplicationContext(), PDFReaderAct.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("base path", GlobalConfig.getBaseDirectory());
                // Drops the last four characters, such as a ".pdf" extension, so "terms.pdf"
                // becomes "terms". A name shorter than four characters makes substring throw
                // StringIndexOutOfBoundsException.
                String fileName = f.getName().substring(0, f.getName().length() - 4);
                intent.putExtra("file path", fileName);

                startActivity(intent);
            }
        });

        // Buttons erstellen
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.LEFT_OF, action_bar_data_privacy_icon.getId());
        params.setMargins(iconLeftMargin, 0, 0, 0);

        objects.setupImageView(R.drawable.icon_features_active, action_bar_vCard_icon);
        action_bar_vCard_icon.setLayoutParams(params);
        action_bar_vCard_icon.setId(6);


        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.LEFT_OF, action_bar_vCard_icon.getId());
        params.setMargins(iconLeftMargin, 0, 0, 0);

        objects.setupImageView(R.drawable.icon_settings_active, action_bar_email_icon);
        action_bar_email_icon.setLayoutParams(params);
        action_bar_email_icon.setId(7);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.LEFT_OF, action_bar_email_icon.getId());
        params.setMargins(iconLeftMargin, 0, 0, 0);

        objects.setupImageView(R.drawable.icon_welcome_active, action_bar_listView_icon);
        action_bar_listView_icon.setLayoutParams(params);
        action_bar_listView_icon.setId(8);

        action_bar_listView_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent oIntent = new Intent(ActionBarProspect.this, ListViewGallery.class);
                // SINGLE_TOP reuses ListViewGallery if it is already on top of the task,
                // delivering the intent to it instead of stacking a second copy.
                oIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(oIntent);
            }
        });

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Last in the right chain and without a margin, so it sits next to the list-view icon with
        // no extra gap.
        params.addRule(RelativeLayout.LEFT_OF, action_bar_listView_icon.getId());

        objects.setupImageView(R.drawable.icon_settings_active, action_bar_coverView_icon);
        action_bar_coverView_icon.setLayoutParams(params);
        action_bar_coverView_icon.setId(9);

        action_bar_coverView_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent oIntent = new Intent(ActionBarProspect.this, CoverFlowActivity.class);
                // The same SINGLE_TOP reuse applies to CoverFlowActivity.
                oIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(oIntent);

            }
        });

        // None of the click listeners use the adapter, so it is closed before the views are
        // attached.
        dbManager.closeObjectsDbAdapter();
        action.setDisplayShowCustomEnabled(true);
        action.setDisplayShowHomeEnabled(false);
        action.setDisplayShowTitleEnabled(false);
        // Positions come from the RIGHT_OF, LEFT_OF and ALIGN_PARENT_RIGHT rules, so the order of
        // adding only affects drawing order.
        relative.addView(action_bar_header_icon);
        relative.addView(action_bar_title_icon);
        relative.addView(action_bar_header_text);
        relative.addView(action_bar_exit_icon);
        relative.addView(action_bar_log_in_icon);
        relative.addView(action_bar_data_privacy_icon);
        relative.addView(action_bar_vCard_icon);
        relative.addView(action_bar_email_icon);
        relative.addView(action_bar_listView_icon);
        relative.addView(action_bar_coverView_icon);

        relative.setGravity(Gravity.CENTER);
        action.setCustomView(relative);


        // Returning true lets the menu be shown, though no menu items are added.
        return true;
    }

}

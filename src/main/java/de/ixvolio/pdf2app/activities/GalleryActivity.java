package de.ixvolio.pdf2app.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.ixvolio.pdf2app.gallery.GalleryPagerAdapter;
import de.ixvolio.pdf2app.gallery.LockableViewPager;
import de.ixvolio.pdf2app.models.Resource;
import de.ixvolio.pdf2app.views.TouchImageView;
import de.ixvolio.wintech.R;

import java.util.ArrayList;

/**
 * This activity shows the images from the book.
 *
 */

public class GalleryActivity extends Activity implements TouchImageView.TouchImageViewCallbackListener {
	
    /**
     * Intent extra key for the ArrayList of Resource to show. Without any extras, args is null and
     * onCreate throws.
     */
    public final static String PICTURESLIST = "PictureList";
	
	private LockableViewPager viewPager;
	private HorizontalScrollView horizontalScrollView;
	private LinearLayout mainLayout;
	private View cell;
	private ArrayList<Resource> pictures;
    private Display display;
    private Bitmap scaledBitmap;
	
	/** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        //Force full screen by hiding the status bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        WindowManager wm = (WindowManager) getBaseContext().getSystemService(WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        
        //Get pictures from intent
        Bundle args = this.getIntent().getExtras();
        
        // The window feature and fullscreen flags above must be set before this call.
        setContentView(R.layout.gallery_view);
        
        pictures = args.getParcelableArrayList(PICTURESLIST);
        
        //Add fullscreen viewpager 
        viewPager = (LockableViewPager) findViewById(R.id._viewPager);
        
        //Add Horizontal Scrolling to the bottom
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontal);
        
        //Make horizontal scrolling not give visual feedback in the fading edges
		horizontalScrollView.setHorizontalFadingEdgeEnabled(false);
		horizontalScrollView.setHorizontalScrollBarEnabled(false);
        
		
		//Find the linear layout inside the horizontal scroll view
        mainLayout = (LinearLayout) findViewById(R.id._linearLayout);

      //Place a small picture in each cell of the horizontal layout
        for(int i = 0; i<pictures.size();i++) {
        	
        	//Get new cell from layout
        	cell = getLayoutInflater().inflate(R.layout.cell, null);
        	
        	//Find the image of each cell 
        	ImageView imageView =(ImageView) cell.findViewById(R.id._image);
        	
        	//Add an on click listener and add the ID
        	imageView.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View view) {
    				//Load image from correct pager position
    				viewPager.setCurrentItem(view.getId());
    			}
    		});
        	// The id is read when the click happens, so setting it after the listener is fine. Id
        	// i makes a click jump the pager to picture i.
        	imageView.setId(i);
    		
    		//Decode the image at position i
        	Bitmap aux = BitmapFactory.decodeFile(pictures.get(i).getValue());
        	// Pictures that fail to decode get no thumbnail but stay in the pager. Each
        	// thumbnail's id therefore still matches its own pager index.
        	if(aux != null){
	    		//Get a small version of the image
	    		scaledBitmap = Bitmap.createScaledBitmap(aux, display.getHeight()/5, (int) ((display.getHeight()/5) * ((float) aux.getHeight()/aux.getWidth())), false);
	    		
	    		// The full-size bitmap is released once the scaled copy exists.
	    		aux.recycle();
	    		
	    		//Add the picture to the ImageViewer of the cell
	    		imageView.setImageBitmap(scaledBitmap);
	    		
	    		mainLayout.addView(cell);
        	}
        }
        
        //Make the view pager visible
		viewPager.setVisibility(View.VISIBLE);
		
		viewPager.setAdapter(new GalleryPagerAdapter(this, pictures));
    	viewPager.setCurrentItem(0);
    }

	@Override
	public void onScaleChanged(float scale) {
		//If the scale is anything but 1 make the page scrolling impossible (lock the page!)
		if(scale != 1f) {
			viewPager.setLock(true);
		}else{
			//Make it possible to scroll again
			viewPager.setLock(false);
		}
	}

}

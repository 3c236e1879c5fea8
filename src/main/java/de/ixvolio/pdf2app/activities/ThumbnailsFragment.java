/*
 * Shows a horizontal strip of page thumbnails for one document and turns a tap on a thumbnail into
 * a page change. onCreateView takes the path, current page and page list from saved state, or from
 * the arguments bundle filled by newInstance when saved state has none. It then inflates the
 * layout and calls loadPics, which builds one image view per visible page. The views map, keyed by
 * page number, is shared by loadPics, updateLoginStatus and invalidate, so the latter two need
 * loadPics to have run on the same page list. The scroll position is always the page index times a
 * thumbnail's width.
 */
package de.ixvolio.pdf2app.activities;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import de.ixvolio.pdf2app.models.PageInfo;
import de.ixvolio.pdf2app.views.ReloadableImageView;
import de.ixvolio.wintech.R;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailsFragment extends Fragment{
	public static final String PAGE_INFO = "page info";
	public static final String PATH = "path";
	public static final String PAGE = "page";
	public static final String READER = "reader";

	private HorizontalScrollView horizontalScrollView;
	private LinearLayout mainLayout;
	private PDFReader reader;
	/**
	 * Page index used for scrolling. A tap stores its page here when no reader is set.
	 */
	private int page;
	private String path;
	private final List<Bitmap> thumbnailsList=null;
	private ArrayList<PageInfo> pagesInfo;
	/**
	 * Thumbnail views keyed by page number, rebuilt by each loadPics.
	 */
	private SparseArray<ReloadableImageView> views;
	private boolean horizontal;
	private Display display;
	private View view;
	private ProgressBar progressBar;
	/**
	 * check is what enableThumbnails' touch listeners return; each touch schedules a reset to
	 * false on this handler.
	 */
	Handler handlerUI = new Handler();
	boolean check = false;

	public static ThumbnailsFragment newInstance(final String path) {
		// Opens at page 0.
		return newInstance(path,0);
	}
	public static ThumbnailsFragment newInstance(final String path,int page) {
		return newInstance(path,page,null,null);
	}
	/**
	 * The page, path and page list go into the arguments bundle. onCreateView reads them back from
	 * there when saved state gives it nothing to use. The reader is set on the fragment.
	 */
	public static ThumbnailsFragment newInstance(final String path,final int page,
												 final PDFReader reader,
												 final ArrayList<PageInfo> pagesInfo) {
	    final ThumbnailsFragment f = new ThumbnailsFragment();

	    final Bundle args = new Bundle();
	    args.putInt(PAGE, page);
	    args.putString(PATH, path);
	    args.putSerializable(READER, path);
	    args.putParcelableArrayList(PAGE_INFO, pagesInfo);
	    f.setArguments(args);
	    f.setReader(reader);

	    return f;
	}
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
	    super.onCreateView(inflater, container, savedInstanceState);
	    horizontal=(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE);
	    if(savedInstanceState!=null){
	    	path = savedInstanceState.getString(PATH,path);
	    	page = savedInstanceState.getInt(PAGE,page);
	    	pagesInfo = savedInstanceState.getParcelableArrayList(PAGE_INFO);
	    }
	    // Arguments are used when there is no saved state or the saved state lacked a path. The
	    // current field values are passed as defaults, so missing keys keep them.
	    if(savedInstanceState==null||path==null){
		    path = getArguments().getString(PATH,path);	
		    page = getArguments().getInt(PAGE,page);	
		   	pagesInfo = getArguments().getParcelableArrayList(PAGE_INFO);
	    }
	    // A new map for each view hierarchy, since the old image views belong to the discarded
	    // layout.
	    views=new SparseArray<ReloadableImageView>();
		view = inflater.inflate(R.layout.thumbnail_view, null);

		 final WindowManager wm = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
		 display = wm.getDefaultDisplay();

		horizontalScrollView  = (HorizontalScrollView)view.findViewById(R.id.horizontal);
		horizontalScrollView.setHorizontalFadingEdgeEnabled(false);
		horizontalScrollView.setHorizontalScrollBarEnabled(false);
		mainLayout = (LinearLayout)view.findViewById(R.id._linearLayout);
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.INVISIBLE);
		loadPics();

		return view; 
	}

	private void loadPics() {
		if(mainLayout!=null && getActivity()!=null){
			mainLayout.removeAllViews();
			if(views!=null)views.clear();
			// A null or empty page list leaves the strip empty after the clear above.
			if(pagesInfo!=null && pagesInfo.size()>0){
				final View.OnClickListener clickListener = new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
						// The view id holds the page number and one is subtracted before use, so
						// the thumbnail with id 3 requests page 2.
						if(reader!=null)
							reader.goToPage(v.getId()-1);
						else
							page = v.getId()-1;
					}
				};
				final Spinner sp =  new Spinner(getActivity());
				sp.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				ReloadableImageView imgVcell = null;
				final LayoutInflater mInflater = getActivity().getLayoutInflater();
				for(final PageInfo info : pagesInfo){
					if(info.isVisible()){
						// Thumbnail file is "<path>/<pageNum>.jpg"; for path "/docs" and page 4
						// this gives "/docs/4.jpg".
						info.setThumbnail(path+"/"+info.getPageNum()+".jpg");
						mInflater.inflate(R.layout.cell, null);
						imgVcell  = new ReloadableImageView(getActivity());
						final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(10, 10, 10, 10);
						imgVcell.setLayoutParams(lp);
						imgVcell.setOnClickListener(clickListener);
						// The id carries the page number to the shared click listener.
						imgVcell.setId(info.getPageNum());
						// Pages that require login are drawn blurred; updateLoginStatus refreshes
						// this later.
						imgVcell.setBlur(info.requiresLogin());
						imgVcell.setImagePath(info.getThumbnail());
						// SparseArray.append with a key already present replaces that entry, so
						// duplicate page numbers keep only the last view in the map while both
						// stay in the layout.
						views.append(info.getPageNum(), imgVcell);
						mainLayout.addView(imgVcell);
					}
				}
				// imgVcell is the last thumbnail added, and its width stands for all of them. With
				// fewer than five thumbnails the strip scrolls to half the total width (4 × 200 px
				// gives 400). Otherwise it scrolls to page × width (page 3 × 200 px gives 600).
				if(imgVcell!=null && mainLayout.getChildCount()<5){
					horizontalScrollView.scrollTo(imgVcell.getWidth()*mainLayout.getChildCount()/2, 0);	
					
				}else if( imgVcell!=null){
					horizontalScrollView.scrollTo(page*imgVcell.getWidth(), 0);	
				}
			}
		}
	}
	@Override
	public void onHiddenChanged (boolean hidden) {
		super.onHiddenChanged(hidden);
		 // The first child's width is the scroll step, and the reader's current page, when a
		 // reader is set, replaces the stored page.
		 final View v = mainLayout.getChildAt(0);
		if(reader!=null)
			page = reader.getCurrentPage();
		if(v!=null)
			horizontalScrollView.scrollTo(page*v.getWidth(), 0);	
	}
	public void setReader(final PDFReader reader){
		this.reader = reader;
	}
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(PATH, path);
		outState.putInt(PAGE, page);
		outState.putParcelableArrayList(PAGE_INFO, pagesInfo);
		// Also writes the page into the arguments, so a fragment recreated without saved state
		// reopens there.
		if(getArguments()!=null)getArguments().putInt(PAGE, page);
	}
	public void setPagesInfo(final ArrayList<PageInfo> pageList) {
		setPagesInfo(pageList, false);
	}
	/**
	 * Without reload only the list is replaced and the existing thumbnails stay as built.
	 */
	public void setPagesInfo(final ArrayList<PageInfo> pageList,final boolean reload) {
		pagesInfo=pageList;
		if(reload)loadPics();
	}
	/**
	 * Needs views to hold a thumbnail for every visible page of the current list, as built by
	 * loadPics.
	 */
	public void updateLoginStatus(){
		for(final PageInfo info : pagesInfo){
			if(info.isVisible()){
				final ReloadableImageView image = views.get(info.getPageNum());
				image.setBlur(info.requiresLogin());
				image.invalidate();
			}
		}
	}
	/**
	 * disables the touch listener so the user can't use the thumbnails.
	 */
	public void disableThumbnails(){
		if(mainLayout!=null){
			mainLayout.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					// Returning true consumes the touch, so the view's own touch handling does not
					// run.
					return true;
				}
			});
		}
		if(horizontalScrollView!=null){
			horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					return true;
				}
			});
		}
	}
	/**
	 * enables the touch listener after disabling.
	 */
	public void enableThumbnails(){
		
		if(mainLayout!=null){
			mainLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					// Each touch schedules check to return to false after 3000 ms and returns the
					// current check. While check is false the event passes on to normal handling.
					handlerUI.postDelayed(new Runnable() {				
						@Override
						public void run() {
							check = false;	
						}
					}, 3000);
					return check;
				}
			});
		}
		if(horizontalScrollView!=null){
			horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					handlerUI.postDelayed(new Runnable() {				
						@Override
						public void run() {
							check = false;	
						}
					}, 3000);
					return check;
				}
			});
		}
		// Hides the progress bar once touches are re-enabled. This needs the view to exist, since
		// progressBar is only set in onCreateView.
		progressBar.setVisibility(View.GONE);
	}
	/**
	 * Redraws the strip and each visible thumbnail, with the same precondition on views as
	 * updateLoginStatus.
	 */
	public void invalidate(){
		if(mainLayout!=null&&pagesInfo!=null){
			mainLayout.invalidate();
			horizontalScrollView.invalidate();
			for(final PageInfo info : pagesInfo){
				if(info.isVisible()){
					views.get(info.getPageNum()).invalidate();
				}
			}	
		}
	}
	/**
	 * scrolls to the thumbnail of the given page
	 * @param pageNum the page to scroll to
	 */
	public void changePage(final int pageNum){
		final View v = mainLayout.getChildAt(0);
		if(v!=null&&horizontalScrollView!=null){
			// The step is the first thumbnail's width, so page 5 with 150 px thumbnails scrolls to
			// 750.
			horizontalScrollView.scrollTo(pageNum*v.getWidth(), 0);
		}
	}
}

/*
 * Builds each gallery page on demand: instantiateItem decodes the picture file and adds a new view
 * to the pager, destroyItem removes that view, and the view itself serves as the page's key
 * object.
 */
package de.ixvolio.pdf2app.gallery;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import de.ixvolio.pdf2app.models.Resource;
import de.ixvolio.pdf2app.views.TouchImageView;

import java.util.ArrayList;

/**
 * One page per picture: the file at the resource's value, shown in a zoomable TouchImageView whose
 * scale changes go to the context (the gallery activity).
 */
public class GalleryPagerAdapter extends PagerAdapter {

	private Context context;
	private ArrayList<Resource> pictures;

	public GalleryPagerAdapter(Context context, ArrayList<Resource> pictures) {
		this.context = context;
		this.pictures = pictures;
	}

	@Override
	public int getCount() {
		return pictures.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TouchImageView imageView = new TouchImageView(context);
		// The file is decoded anew each time a page is built; when it cannot be decoded,
		// decodeFile returns null and the page shows nothing.
		imageView.setImageBitmap(BitmapFactory.decodeFile(pictures.get(position).getValue()));
		// The context must implement TouchImageViewCallbackListener, or this cast throws.
		imageView.setTouchImageViewCallbackListener((TouchImageView.TouchImageViewCallbackListener) context);
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Works because instantiateItem returns the view itself as the key.
		return view == object;
	}
}

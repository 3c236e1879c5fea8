package de.ixvolio.pdf2app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.pdfex.PDFView;

import de.ixvolio.pdf2app.database.ObjectsDBAdapter;
import de.ixvolio.pdf2app.debug.MY_DEBUG;
import de.ixvolio.pdf2app.helpers.SearchResult;
import de.ixvolio.pdf2app.models.GalleryInfo;
import de.ixvolio.pdf2app.models.Layer;
import de.ixvolio.pdf2app.models.PageInfo;
import de.ixvolio.pdf2app.models.Resource;
import de.ixvolio.pdf2app.views.PDF_Generator;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the open document one page at a time, or in landscape a page beside its pair, fitted to
 * the view. A swipe turns the page, a pinch zooms, a tap opens the page element under it or else
 * shows or hides the thumbnails. Pages the user may not see are drawn blurred.
 */
public class PDFReader extends View implements PDFView.PDFViewListener {
	private static final float MAX_ZOOM = 4f;

	private Document m_doc;
	private ArrayList<PageInfo> pagesInfo;
	private PDFView.PDFAnnotListener annotListener;
	private PDFView.PDFViewListener viewListener;
	private PDF_Generator.ActionListener actionListener;

	private int currentPage = 0;
	private boolean slideLock = false;
	private boolean terms = false;
	private boolean thumbnailsShown = false;

	/**
	 * Pages on screen: the left (or only) page and the right one, -1 when there is none.
	 */
	private int leftPage = 0, rightPage = -1;

	/**
	 * View pixels per PDF point, and the top left corner of the pages at zoom 1.
	 */
	private float fit, x0, y0;
	private Bitmap leftBmp, rightBmp;

	private float zoom = 1f, panX = 0, panY = 0;

	/**
	 * Permissions sent with the last onPageLoginRequired; a zoom passes them on.
	 */
	private String permissions;

	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	private final Paint labelPaint = new Paint();
	private final Paint labelBackPaint = new Paint();

	public PDFReader(Context context, AttributeSet attrs) {
		super(context, attrs);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextSize(22f);
		labelPaint.setTextAlign(Align.CENTER);
		labelPaint.setFakeBoldText(true);
		labelBackPaint.setColor(0x80000000);

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (viewListener != null) {
					viewListener.onSingleTapped(e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// A zoomed page moves with the finger.
				if (zoom > 1f) {
					panBy(-distanceX, -distanceY);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A horizontal swipe to the left shows the next page, to the right the previous one.
				if (slideLock || zoom > 1f || Math.abs(velocityX) < Math.abs(velocityY) || !hasDoc()) {
					return false;
				}
				layoutPages();
				if (velocityX < 0) {
					goToPage(Math.max(leftPage, rightPage) + 1);
				} else {
					goToPage(leftPage - 1);
				}
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void open(Document doc) {
		m_doc = doc;
		currentPage = 0;
		recycleBitmaps();
		invalidate();
	}

	public void close() {
		recycleBitmaps();
		m_doc = null;
	}

	/**
	 * The document is about to be closed: nothing is drawn into it any more.
	 */
	public void onPreClose() {
		PDF_Generator.preCloseDraw = true;
	}

	public void setTerms(boolean terms) {
		this.terms = terms;
	}

	public void setAnnotListener(PDFView.PDFAnnotListener annotListener) {
		this.annotListener = annotListener;
	}

	public void setActionListener(PDF_Generator.ActionListener actionListener) {
		this.actionListener = actionListener;
	}

	public void setViewListener(PDFView.PDFViewListener viewListener) {
		this.viewListener = viewListener;
	}

	public void setSlideLock(boolean slideLock) {
		this.slideLock = slideLock;
	}

	/**
	 * The page records, indexed like the document's pages; null when there are none.
	 */
	public void setPagesInfo(ArrayList<PageInfo> pagesInfo) {
		this.pagesInfo = pagesInfo;
		refresh();
	}

	/**
	 * The user's permissions changed: pages are unlocked or locked again.
	 */
	public void isLoggedOn(boolean loggedOn) {
		MY_DEBUG.LOG(getClass(), "logged on: " + loggedOn);
		refresh();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * Shows the 0-based page; a page outside the document is ignored.
	 */
	public void goToPage(int page) {
		if (!hasDoc() || page < 0 || page >= m_doc.GetPageCount()) {
			return;
		}
		boolean changed = page != currentPage;
		currentPage = page;
		zoomTo(1f, 0, 0);
		refresh();
		if (changed && viewListener != null) {
			viewListener.onPageChanged(page);
		}
	}

	public void onClickPage(int page) {
		goToPage(page);
	}

	/**
	 * The hits of text in the page's plain text, ignoring case, each with up to 20 characters on
	 * either side.
	 */
	public List<SearchResult> checkPageForText(int page, String text) {
		List<SearchResult> results = new ArrayList<SearchResult>();
		PageInfo info = getInfo(page);
		if (info == null || info.getPlainText() == null || text == null || text.length() == 0) {
			return results;
		}
		String plain = info.getPlainText();
		String lowerPlain = plain.toLowerCase();
		String lowerText = text.toLowerCase();
		int index = lowerPlain.indexOf(lowerText);
		while (index != -1) {
			String snippet = plain.substring(Math.max(0, index - 20), Math.min(plain.length(), index + text.length() + 20));
			results.add(new SearchResult(page, index, snippet, text));
			index = lowerPlain.indexOf(lowerText, index + text.length());
		}
		return results;
	}

	@Override
	public void onPageChanged(int pageno) {
		if (actionListener != null) {
			actionListener.changedPage(pageno);
		}
	}

	/**
	 * A tap on an element of a page the user may see opens it; any other tap shows the
	 * thumbnails, and the next one hides them.
	 */
	@Override
	public void onSingleTapped(float x, float y) {
		if (!hasDoc()) {
			return;
		}
		layoutPages();
		// From view to page coordinates: PDF points from the page's top left, as layers are stored.
		float px = ((x - panX) / zoom - x0) / fit;
		float py = ((y - panY) / zoom - y0) / fit;
		int page = leftPage;
		if (rightPage >= 0 && px >= m_doc.GetPageWidth(leftPage)) {
			px -= m_doc.GetPageWidth(leftPage);
			page = rightPage;
		}
		PageInfo info = getInfo(page);
		Layer layer = null;
		if (info != null && !isLocked(page)) {
			layer = info.getTouched(px, py);
		}
		if (layer != null && layer.getRes() != null) {
			openElement(layer);
		} else if (actionListener != null) {
			if (thumbnailsShown) {
				actionListener.hideThumbnails();
			} else {
				actionListener.showThumbnails(currentPage);
			}
			thumbnailsShown = !thumbnailsShown;
		}
	}

	/**
	 * Layer types: 6 internal link, 7 external link, 8 gallery, 3 video.
	 */
	private void openElement(Layer layer) {
		Resource res = layer.getRes();
		MY_DEBUG.LOG(getClass(), "element " + layer.getType() + " " + layer.getName());
		// The name shows for a second; the view is drawn again once it is gone.
		layer.setAnimatedRightNow(true);
		invalidate();
		postDelayed(new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		}, 1100);

		Intent intent = null;
		switch (layer.getType()) {
		case ObjectsDBAdapter.INTERNAL_LINK:
			// The value holds the target page's number, counted from 1.
			goToPage(Integer.parseInt(res.getValue()) - 1);
			break;
		case ObjectsDBAdapter.EXTERNAL_LINK:
			intent = new Intent(getContext(), ExternalLink.class);
			intent.putExtra(ExternalLink.URL, res.getUrl());
			break;
		case ObjectsDBAdapter.GALLERY:
			intent = new Intent(getContext(), GalleryActivity.class);
			intent.putParcelableArrayListExtra(GalleryActivity.PICTURESLIST, ((GalleryInfo) res).getPic());
			break;
		case ObjectsDBAdapter.FILM:
			intent = new Intent(getContext(), PopupVideoActivity.class);
			intent.putExtra("media path", res.getValue());
			intent.putExtra("media type", 2);
			break;
		}
		if (intent != null) {
			getContext().startActivity(intent);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		recycleBitmaps();
		panBy(0, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!hasDoc()) {
			return;
		}
		boolean rendered = false;
		if (leftBmp == null) {
			layoutPages();
			if (fit <= 0) {
				return;
			}
			leftBmp = renderPage(leftPage);
			rightBmp = rightPage >= 0 ? renderPage(rightPage) : null;
			rendered = true;
		}
		float rightX = x0 + m_doc.GetPageWidth(leftPage) * fit;
		canvas.drawColor(Color.DKGRAY);
		canvas.save();
		canvas.translate(panX, panY);
		canvas.scale(zoom, zoom);
		canvas.drawBitmap(leftBmp, x0, y0, null);
		drawLabels(canvas, leftPage, x0);
		if (rightBmp != null) {
			canvas.drawBitmap(rightBmp, rightX, y0, null);
			drawLabels(canvas, rightPage, rightX);
		}
		canvas.restore();
		if (rendered && actionListener != null) {
			actionListener.onPageRendered();
		}
	}

	/**
	 * Renders a page at the fitting scale, as the thumbnails are rendered; a page the user may not
	 * see is blurred by scaling it down and up again.
	 */
	private Bitmap renderPage(int page) {
		int w = Math.max(1, (int) (m_doc.GetPageWidth(page) * fit));
		int h = Math.max(1, (int) (m_doc.GetPageHeight(page) * fit));
		Bitmap bmp = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		Matrix mat = new Matrix(fit, -fit, 0, fit * m_doc.GetPageHeight(page));
		Page p = m_doc.GetPage(page);
		int dib = Global.dibGet(0, w, h);
		p.RenderPrePare(dib);
		p.Render(dib, mat);
		int bmp_id = Global.lockBitmap(bmp);
		Global.drawToBmp(bmp_id, dib, 0, 0);
		Global.unlockBitmap(bmp, bmp_id);
		Global.dibFree(dib);
		p.Close();
		if (isLocked(page)) {
			Bitmap tmp = Bitmap.createScaledBitmap(bmp, Math.max(1, w / 20), Math.max(1, h / 20), true);
			bmp = Bitmap.createScaledBitmap(tmp, w, h, true);
		}
		MY_DEBUG.LOG(getClass(), "rendered page " + page + " " + w + "x" + h);
		return bmp;
	}

	/**
	 * Writes the name of each element tapped in the last second over it.
	 */
	private void drawLabels(Canvas canvas, int page, float left) {
		PageInfo info = getInfo(page);
		if (info == null) {
			return;
		}
		for (Layer layer : info.getLayers()) {
			if (layer.isAnimatedRightNow() && layer.getName() != null) {
				Rect r = layer.getDimensions((int) m_doc.GetPageWidth(page), (int) m_doc.GetPageHeight(page));
				canvas.drawRect(left + r.left * fit, y0 + r.top * fit, left + r.right * fit, y0 + r.bottom * fit, labelBackPaint);
				canvas.drawText(layer.getName(), left + r.exactCenterX() * fit, y0 + r.exactCenterY() * fit, labelPaint);
			}
		}
	}

	/**
	 * Picks the pages for the current one (in landscape with its pair beside it) and fits them
	 * into the view.
	 */
	private void layoutPages() {
		leftPage = currentPage;
		rightPage = -1;
		PageInfo info = getInfo(currentPage);
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (landscape && info != null) {
			// The pair is the paired page's number, counted from 1.
			int pair = info.getPair() - 1;
			if (pair >= 0 && pair < m_doc.GetPageCount() && pair != currentPage) {
				leftPage = Math.min(currentPage, pair);
				rightPage = Math.max(currentPage, pair);
			}
		}
		float w = m_doc.GetPageWidth(leftPage) + (rightPage >= 0 ? m_doc.GetPageWidth(rightPage) : 0);
		float h = Math.max(m_doc.GetPageHeight(leftPage), rightPage >= 0 ? m_doc.GetPageHeight(rightPage) : 0);
		fit = Math.min(getWidth() / w, getHeight() / h);
		x0 = (getWidth() - w * fit) / 2;
		y0 = (getHeight() - h * fit) / 2;
	}

	/**
	 * Tells the listener which pages on screen the user may not see: 0 none, 1 left, 2 right,
	 * 3 centre (the only page, or both).
	 */
	private void reportLogin() {
		if (actionListener == null || !hasDoc()) {
			return;
		}
		layoutPages();
		boolean left = isLocked(leftPage);
		boolean right = rightPage >= 0 && isLocked(rightPage);
		int where = 0;
		permissions = getStatus(leftPage);
		if (left && (right || rightPage < 0)) {
			where = 3;
		} else if (left) {
			where = 1;
		} else if (right) {
			where = 2;
			permissions = getStatus(rightPage);
		}
		MY_DEBUG.LOG(getClass(), "page login where: " + where + " permissions: " + permissions);
		actionListener.onPageLoginRequired(where, permissions);
	}

	private void zoomTo(float newZoom, float focusX, float focusY) {
		newZoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
		boolean wasZoomed = zoom > 1f;
		// The point under the fingers stays where it is.
		panX = focusX - (focusX - panX) * newZoom / zoom;
		panY = focusY - (focusY - panY) * newZoom / zoom;
		zoom = newZoom;
		panBy(0, 0);
		if (wasZoomed != (zoom > 1f) && actionListener != null) {
			actionListener.onPageZoomed(zoom > 1f, permissions);
		}
	}

	/**
	 * Moves the zoomed pages, keeping them over the whole view.
	 */
	private void panBy(float dx, float dy) {
		panX = Math.max(getWidth() * (1 - zoom), Math.min(0, panX + dx));
		panY = Math.max(getHeight() * (1 - zoom), Math.min(0, panY + dy));
		invalidate();
	}

	/**
	 * Drops the rendered pages, tells the listener about locked pages and draws again.
	 */
	private void refresh() {
		recycleBitmaps();
		reportLogin();
		invalidate();
	}

	private void recycleBitmaps() {
		if (leftBmp != null) {
			leftBmp.recycle();
		}
		if (rightBmp != null) {
			rightBmp.recycle();
		}
		leftBmp = null;
		rightBmp = null;
	}

	/**
	 * False while the document closes (PDF_Generator.preCloseDraw) or when there is none to show.
	 */
	private boolean hasDoc() {
		return m_doc != null && !PDF_Generator.preCloseDraw && m_doc.GetPageCount() > 0;
	}

	private PageInfo getInfo(int page) {
		if (pagesInfo == null || page < 0 || page >= pagesInfo.size()) {
			return null;
		}
		return pagesInfo.get(page);
	}

	private String getStatus(int page) {
		PageInfo info = getInfo(page);
		return info == null ? null : info.getStatus();
	}

	/**
	 * A page is locked when its permission is one the user lacks; the terms have none.
	 */
	private boolean isLocked(int page) {
		PageInfo info = getInfo(page);
		return !terms && info != null && info.requiresLogin();
	}
}

/*
 * Checks two model rules: a layer whose rectangle runs below the page is cut to the page height,
 * and a magazine's data folder is derived from its PDF path.
 */
package de.ixvolio.pdf2app.models;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Page elements and magazine paths as the reader and the downloads use them.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

	@Test
	public void aLayerReachingPastThePageBottomIsClamped() {
		Layer video = new Layer(new Rect(300, 760, 500, 880), 101, "Film", 0, 3);
		// On a 595 x 842 page the bottom 880 exceeds the height and becomes 842; left, top and
		// right stay as given.
		assertEquals(new Rect(300, 760, 500, 842), video.getDimensions(595, 842));
	}

	@Test
	public void aMagazineInTheAppsOwnFolderKeepsItsDataBesideIt() {
		// on a device ".../Android/data/de.ixvolio.wintech/files"
		String dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath();
		Magazine magazine = new Magazine(12);
		magazine.setPath(dir + "/mag12.pdf");
		// From dir/mag12.pdf the data path is dir/data/mag12: the name without .pdf goes under a
		// data folder beside the PDF.
		assertEquals(dir + "/data/mag12", magazine.getDataPath());
	}
}

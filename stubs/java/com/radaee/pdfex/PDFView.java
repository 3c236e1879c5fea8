package com.radaee.pdfex;

/**
 * Stands in for the Radaee PDF SDK's PDFView (com.radaee.pdfex.PDFView). The project draws pages
 * with its own view (de.ixvolio.pdf2app.activities.PDFReader) and uses only the two listener
 * interfaces nested here.
 */
public class PDFView {

	/**
	 * Annotation callbacks; PDFReaderAct implements them (the project edits no annotations).
	 */
	public interface PDFAnnotListener {
		void onAnnotDragStart(boolean hasStart, boolean hasEnd);

		void onAnnotEditBox(int pageno, String text, float left, float top, float right, float bottom, float user_unit);

		void onAnnotComboBox(int pageno, String[] text, float left, float top, float right, float bottom);

		void onAnnotUpdate();

		void onAnnotEnd();
	}

	/**
	 * What the reader view reports to its view listener: the page shown changed (0-based) and a
	 * single tap at view coordinates.
	 */
	public interface PDFViewListener {
		void onPageChanged(int pageno);

		void onSingleTapped(float x, float y);
	}
}

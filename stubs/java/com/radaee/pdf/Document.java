/*
 * Stand-in for the Radaee PDF SDK's Document: opens a PDF file and gives its pages and their
 * sizes. The work is handed to PDFBox.
 */
package com.radaee.pdf;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

public class Document {
	private PDDocument doc;
	private PDFRenderer renderer;

	/**
	 * Returns 0 when opened, -10 when the file cannot be read, -1 on a wrong password and -3 when
	 * the file is no readable PDF.
	 */
	public int Open(String path, String password) {
		Close();
		File file = new File(path);
		if (!file.isFile() || !file.canRead()) {
			return -10;
		}
		try {
			doc = Loader.loadPDF(file, password == null ? "" : password);
		} catch (InvalidPasswordException e) {
			return -1;
		} catch (IOException e) {
			return -3;
		}
		renderer = new PDFRenderer(doc);
		return 0;
	}

	public void Close() {
		if (doc != null) {
			try {
				doc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		doc = null;
		renderer = null;
	}

	/** 0 while no document is open. */
	public int GetPageCount() {
		return doc == null ? 0 : doc.getNumberOfPages();
	}

	/** The shown width in PDF points: the crop box, turned by the page's rotation. */
	public float GetPageWidth(int pageno) {
		PDPage page = doc.getPage(pageno);
		return page.getRotation() % 180 == 0 ? page.getCropBox().getWidth() : page.getCropBox().getHeight();
	}

	/** The shown height in PDF points: the crop box, turned by the page's rotation. */
	public float GetPageHeight(int pageno) {
		PDPage page = doc.getPage(pageno);
		return page.getRotation() % 180 == 0 ? page.getCropBox().getHeight() : page.getCropBox().getWidth();
	}

	public Page GetPage(int pageno) {
		return new Page(renderer, pageno, GetPageHeight(pageno));
	}
}

/*
 * Stand-in for the Radaee PDF SDK's Page: renders one page of a Document into a pixel buffer
 * (dib) of Global. PDFBox draws the page.
 */
package com.radaee.pdf;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;

import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class Page {
	private PDFRenderer renderer;
	private final int pageno;
	private final float height;

	Page(PDFRenderer renderer, int pageno, float height) {
		this.renderer = renderer;
		this.pageno = pageno;
		this.height = height;
	}

	/** Clears the buffer to white. */
	public void RenderPrePare(int dib) {
		Arrays.fill(Global.dib(dib).pixels, 0xFFFFFFFF);
	}

	/**
	 * Draws the page over the buffer at the matrix's scale, its top left corner where the matrix
	 * puts it. False when the page cannot be rendered.
	 */
	public boolean Render(int dib, Matrix mat) {
		Global.Dib buffer = Global.dib(dib);
		BufferedImage image;
		try {
			image = renderer.renderImage(pageno, mat.sx, ImageType.ARGB);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		BufferedImage target = new BufferedImage(buffer.width, buffer.height, BufferedImage.TYPE_INT_ARGB);
		target.setRGB(0, 0, buffer.width, buffer.height, buffer.pixels, 0, buffer.width);
		Graphics2D g = target.createGraphics();
		g.drawImage(image, Math.round(mat.x0), Math.round(mat.y0 + mat.sy * height), null);
		g.dispose();
		target.getRGB(0, 0, buffer.width, buffer.height, buffer.pixels, 0, buffer.width);
		return true;
	}

	public void Close() {
		renderer = null;
	}
}

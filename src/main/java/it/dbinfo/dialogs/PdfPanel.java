package it.dbinfo.dialogs;

import com.sun.pdfview.PDFPage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.ImageObserver;

import javax.swing.JPanel;

/**
 * Shows one PDFPage scaled to the panel and lets the user drag a selection rectangle over it.
 */
public final class PdfPanel extends JPanel implements MouseListener, MouseMotionListener,
		ImageObserver {

	// the page we are currently viewing
	private PDFPage page;
	// the size of the current image
	private Dimension pageSize;
	// the current page rotation
	private int rotation;
	// the current page image
	private Image pageImage;
	// the x offset to center the page image in the panel
	private int offsetX;
	// the y offset to center the page image in the panel
	private int offsetY;

	/**
	 * Selection in panel pixels. It is null when there is none or when the drag is smaller than
	 * 5x5.
	 */
	private Rectangle selection;
	/**
	 * Drag start, clamped to the page image by mousePressed; -1 until the first press.
	 */
	private int startX = -1;
	private int startY = -1;

	// the inverse of the initial transform. This transform maps
	// from PDF space to screen space, so the inverse
	// maps from screen space to PDF space, which is what we
	// want to return for a selection
	private AffineTransform inverseTransform = null;

	/**
	 * Create a new component to display and interact with a PDF page
	 */
	public PdfPanel() {
		setPreferredSize(new Dimension(500, 600));

		// make sure we have a chance of getting keyboard input
		setFocusable(true);

		addMouseListener(this);
		addMouseMotionListener(this);
	}

	/**
	 * Get the selection, relative to the normalized page, with the pdf
	 * coordinate system ((0,0) at inital page top-left).
	 */
	public Rectangle getSelectionBounds() {
		// Returns null when nothing is selected.
		if (selection == null) return null;
		// transform the selection bounds to PDF space
		Rectangle r = (Rectangle) selection.clone();

		// first translate the rectangle to account for the
		// page's position on the screen
		r.x -= offsetX;
		r.y -= offsetY;

		// now transform the rectangle using the inverse
		// transform to get pdf coordinates
		r = inverseTransform.createTransformedShape(r).getBounds();

		// adjust position to account for rotation
		if (rotation == 90 || rotation == 270) {
			// For 90 and 270 the width and height swap and the origin moves. For example, r =
			// (100, 200, 30, 40) on a page 800 high becomes (170, 700, 40, 30).
			int swap = r.width;
			r.width = r.height;
			r.height = swap;

			swap = r.y;
			r.y = (int) (page.getHeight() - r.x);
			r.x = swap - r.height;
		}

		return r;
	}

	/**
	 * Set the current page.
	 */
	public synchronized void setPage(PDFPage newPage) {
		// stop the old page from drawing, if any
		if ((page != null) && (pageSize != null)) {
			// Stops rendering of the previous page at the size it was requested with.
			page.stop(pageSize.width, pageSize.height, null);
		}

		page = newPage;
		selection = null;

		if (page == null) {
			pageImage = null;
			this.inverseTransform = null;

			repaint();
		} else {

			Dimension size = getSize();

			// on occcasion this size is somehow 0. Ignore it
			// and wait until the component is re-sized.
			if (size.width + size.height == 0) {
				// With a zero size nothing is rendered here; paint calls setPage again once the
				// panel has a size.
				return;
			}

			// create the image for the page.
			Dimension pgsize = page.getUnstretchedSize(size.width, size.height,
					null);
			// Passing this as observer lets imageUpdate repaint parts of the image as they render.
			pageImage = page.getImage(pgsize.width, pgsize.height,
					null, this);
			pageSize = pgsize;
			rotation = page.getRotation();
			// get the transformation from PDF space, so we
			// can map user selections

			this.inverseTransform = page.getInitialTransform(pageSize.width, pageSize.height,
					null);
			try {
				// If the transform cannot be inverted, inverseTransform keeps the forward
				// transform.
				this.inverseTransform = this.inverseTransform.createInverse();
			} catch (NoninvertibleTransformException e) {
				System.out.println("Impossibile invertire le coordinate!");
				e.printStackTrace();
			}

			// trigger a repaint to display the new page
			repaint();
		}
	}

	/**
	 * Paint the panel
	 */
	public void paint(Graphics g) {
		Graphics2D g2;
		g2 = (Graphics2D) g;

		// create the stroke for the selection box
		float[] dash = { 5 };
		BasicStroke stroke = new BasicStroke(1, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER, 10, dash, 0);

		Dimension size = getSize();

		// get the background at appropriate size
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());

		// draw the image at appropriate place
		if (pageImage == null) {
			// page set while the panel had no size: create its image now
			if (page != null) {
				setPage(page);
			}

			g2.setColor(Color.black);
			String msg = "Seleziona una pagina";
			g2.drawString(msg, getWidth() / 2 - g2.getFontMetrics().stringWidth(msg) / 2, getHeight() / 2);
		} else {
			int gw = pageImage.getWidth(null);
			int gh = pageImage.getHeight(null);

			// These offsets center the image. For example, a 500x600 panel with a 500x580 image
			// gives offsetX 0 and offsetY 10.
			offsetX = (size.width - gw) / 2;
			offsetY = (size.height - gh) / 2;

			// l'immagine viene disegnata solo se si adatta al pannello,
			// altrimenti viene rigenerata e viene disegnata una X
			if ((gw == size.width && gh <= size.height) || (gh == size.height && gw <= size.width)) {
				g2.drawImage(pageImage, offsetX, offsetY, this);
			} else {
				// The image no longer matches the panel, for example after a resize. It is rebuilt
				// at the new size, and this frame gets a red X until setPage's repaint draws the
				// new image.
				if (page != null) {
					setPage(page);
				}

				g2.setColor(Color.red);
				g2.drawLine(0, 0, getWidth(), getHeight());
				g2.drawLine(0, getHeight(), getWidth(), 0);
			}
		}

		// draw selection, if any
		if (selection != null) {
			g2.setColor(Color.blue);
			g2.setStroke(stroke);
			g2.drawRect(selection.x, selection.y, selection.width,
					selection.height);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.image.ImageObserver#imageUpdate(java.awt.Image, int, int,
	 * int, int, int)
	 */
	public boolean imageUpdate(Image image, int flags, int x, int y, int w,
			int h) {
		// Repaints only the freshly delivered region, shifted by the centering offsets.
		if ((flags & (SOMEBITS | ALLBITS)) != 0) {
			repaint(x + offsetX, y + offsetY, w, h);
		}

		// Returning false once the image is complete, aborted or failed stops further updates.
		return (flags & (ALLBITS | ABORT | ERROR)) == 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent e) {
		// empty
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent e) {
		// empty
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent e) {
		// empty
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e) {
		// Clamps the start to the page image. With a 500-wide panel and a 400-wide image, offsetX
		// is 50 and x stays within 50..449.
		startX = Math.max(e.getX(), offsetX);
		startY = Math.max(e.getY(), offsetY);

		// Make sure start is within window extent
		Dimension size = getSize();
		startX = Math.min(size.width - (offsetX + 1), startX);
		startY = Math.min(size.height - (offsetY + 1), startY);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e) {
		// empty
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent
	 * )
	 */
	public void mouseDragged(MouseEvent e) {
		// Make sure extents are within window extents
		int x = Math.max(e.getX(), offsetX);
		int y = Math.max(e.getY(), offsetY);

		Dimension size = getSize();
		x = Math.min(size.width - (offsetX + 1), x);
		y = Math.min(size.height - (offsetY + 1), y);

		int width = Math.abs(x - startX);
		int height = Math.abs(y - startY);
		
		// The old rectangle is kept so the dirty region covers both the old and the new box;
		// selection no longer refers to it after the next lines.
		Rectangle r = this.selection;

		// Cap Min Size at 5x5 pixels
		if (width < 5 || height < 5) {
			// A drag back under the minimum also removes an existing selection.
			this.selection = null;
		} else {
			this.selection = new Rectangle(Math.min(startX, x), 
										   Math.min(startY, y),
										   width, height);
		}

		// Set dirty region bounds
		if (this.selection != null) {
			if (r != null) {
				r.add(this.selection);
			} else {
				r = new Rectangle(this.selection);
			}
		}

		if (r != null) {
			// drawRect paints width+1 by height+1 pixels, so the region grows by one to include
			// the right and bottom edges.
			r.width++;
			r.height++;
		}

		// Repaint updated region
		if (r != null) {
			repaint(r);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
	 */
	public void mouseMoved(MouseEvent e) {
		// empty
	}
	
}

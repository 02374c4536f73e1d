/* Stand-in for JTwain's ImageDisplayPanel: a panel that shows an image at its own size. */
package com.asprise.util.jtwain.web;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

public class ImageDisplayPanel extends JPanel {
	private Image image;

	public void setImage(Image image) {
		this.image = image;
		setPreferredSize(new Dimension(image.getWidth(this), image.getHeight(this)));
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image != null) {
			g.drawImage(image, 0, 0, this);
		}
	}
}

/*
 * Stand-in for a JTwain Source, a TWAIN scanner. Its feeder is a folder: each image file in it, in name order, is
 * a page. It has no user interface, so the settings that only steer the device are accepted and do nothing.
 */
package com.asprise.util.jtwain;

import com.asprise.util.jtwain.lowlevel.ValueContainerOneValue;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class Source {
	private final File[] pages;
	private final Map<Integer, ValueContainerOneValue> capabilities = new HashMap<>();
	private int next;
	private int transferCount;
	private int acquired;
	private BufferedImage lastImage;

	Source(File feeder) {
		pages = feeder.listFiles(File::isFile);
		Arrays.sort(pages);
	}

	public void open() {
	}

	public void setMinimumExceptionEnabled(boolean enabled) {
	}

	public void setUIEnabled(boolean enabled) {
	}

	public void setFeederEnabled(boolean enabled) {
	}

	public void setAutoFeed(boolean enabled) {
	}

	public void setCapability(int capability, ValueContainerOneValue value) {
		capabilities.put(capability, value);
	}

	public Object getCapability(int message, int capability, int container) {
		return capabilities.get(capability);
	}

	public void setTransferCount(int count) {
		transferCount = count;
		acquired = 0;
	}

	/** Takes the next page from the feeder. */
	public Image acquireImage() throws IOException {
		if (next >= pages.length) {
			throw new IOException("The feeder is empty.");
		}
		File page = pages[next++];
		lastImage = ImageIO.read(page);
		if (lastImage == null) {
			throw new IOException("Not an image: " + page);
		}
		acquired++;
		return lastImage;
	}

	public boolean hasMoreImages() {
		return next < pages.length && acquired < transferCount;
	}

	public File saveLastAcquiredImageIntoTemporaryFile() throws IOException {
		if (lastImage == null) {
			return null;
		}
		BufferedImage rgb = new BufferedImage(lastImage.getWidth(), lastImage.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = rgb.createGraphics();
		graphics.drawImage(lastImage, 0, 0, null);
		graphics.dispose();
		File file = File.createTempFile("jtwain", ".jpg");
		ImageIO.write(rgb, "jpg", file);
		return file;
	}
}

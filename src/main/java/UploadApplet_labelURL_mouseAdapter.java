/*
 * Extends MouseAdapter so only mouseClicked needs overriding, and other mouse events fall to its
 * empty defaults.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Passes each mouse click unchanged to adaptee.labelURL_mouseClicked.
 */
class UploadApplet_labelURL_mouseAdapter extends MouseAdapter {
	scanDocs adaptee;

	UploadApplet_labelURL_mouseAdapter(scanDocs adaptee) {
		this.adaptee = adaptee;
	}

	public void mouseClicked(MouseEvent e) {
		adaptee.labelURL_mouseClicked(e);
	}
}

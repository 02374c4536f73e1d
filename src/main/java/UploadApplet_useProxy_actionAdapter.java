/*
 * Delegates each action event to useProxy_actionPerformed on the scanDocs object held since
 * construction.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UploadApplet_useProxy_actionAdapter implements ActionListener {
	scanDocs adaptee;

	UploadApplet_useProxy_actionAdapter(scanDocs adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.useProxy_actionPerformed(e);
	}
}

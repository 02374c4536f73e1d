/*
 * Hands each action event, unchanged, to buttonUpload_actionPerformed on the scanDocs object
 * passed to the constructor.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UploadApplet_buttonUpload_actionAdapter implements ActionListener {
	scanDocs adaptee;

	UploadApplet_buttonUpload_actionAdapter(scanDocs adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.buttonUpload_actionPerformed(e);
	}
}

/*
 * Forwards action events to the scanDocs held in adaptee, so the handler code lives in scanDocs
 * and not in the listener.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes each action event unchanged to adaptee.buttonInstall_actionPerformed.
 */
class UploadApplet_buttonInstall_actionAdapter implements ActionListener {
	/**
	 * Set only by the constructor; if it is null, every event throws NullPointerException.
	 */
	scanDocs adaptee;

	UploadApplet_buttonInstall_actionAdapter(scanDocs adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.buttonInstall_actionPerformed(e);
	}
}

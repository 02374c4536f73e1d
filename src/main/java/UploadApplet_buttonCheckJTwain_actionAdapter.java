/*
 * Routes every action event to the buttonCheckJTwain_actionPerformed method of the scanDocs object
 * given at construction, passing the event through unchanged.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UploadApplet_buttonCheckJTwain_actionAdapter implements ActionListener {
	scanDocs adaptee;

	UploadApplet_buttonCheckJTwain_actionAdapter(scanDocs adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.buttonCheckJTwain_actionPerformed(e);
	}
}

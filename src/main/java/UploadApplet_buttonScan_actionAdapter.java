/*
 * Routes every action event to the buttonScan_actionPerformed method of the scanDocs object given
 * at construction, unchanged.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UploadApplet_buttonScan_actionAdapter implements ActionListener {
	scanDocs adaptee;

	UploadApplet_buttonScan_actionAdapter(scanDocs adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.buttonScan_actionPerformed(e);
	}
}

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UploadApplet_useProxy_actionAdapter implements ActionListener {
	scanDocs adaptee;

	UploadApplet_useProxy_actionAdapter(scanDocs adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		// A null adaptee throws NullPointerException here, on the first action.
		adaptee.useProxy_actionPerformed(e);
	}
}

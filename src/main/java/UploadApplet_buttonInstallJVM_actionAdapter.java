import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes each action event unchanged to adaptee.buttonInstallJVM_actionPerformed; there is no null
 * check.
 */
class UploadApplet_buttonInstallJVM_actionAdapter implements ActionListener {
	scanDocs adaptee;

	UploadApplet_buttonInstallJVM_actionAdapter(scanDocs adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.buttonInstallJVM_actionPerformed(e);
	}
}

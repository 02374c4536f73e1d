/*
 * A Swing applet, also runnable from main inside a JFrame, that checks for the JTwain native
 * library, downloads its DLL into a directory on java.library.path, acquires images from a TWAIN
 * source and posts each one to a configured URL. The constructor builds the tabbed UI, and init
 * then copies applet parameters into the upload form. Scanning loops over acquired images, stores
 * each in a temporary file in lastImageAcquiredPath and calls upload, which reads the form fields
 * to build the request. Every outcome is appended to the shared message text area, while error
 * output goes through the static OutputListener.
 */
import com.asprise.util.jtwain.Source;
import com.asprise.util.jtwain.SourceManager;
import com.asprise.util.jtwain.lowlevel.ItemTypeInteger;
import com.asprise.util.jtwain.lowlevel.ValueContainerOneValue;
import com.asprise.util.jtwain.web.FileUploader;
import com.asprise.util.jtwain.web.ImageDisplayPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class scanDocs extends JApplet {
	
	/**
	 * Default sink for error and message text: errors go to standard error and messages to
	 * standard output; replace it through setOutputListener to redirect them.
	 */
	public static class OutputListener {
		public void error(String error) {
			System.err.println(error);
		}
		
		public void message(String message) {
			System.out.println(message);
		}
		
		public void exception(Throwable e) {
			
		}
	}
	
	/**
	 * Static, so one listener is shared by every instance of the applet and by the main entry
	 * point.
	 */
	static OutputListener outputListener = new OutputListener();

	/**
	 * These three instance methods forward to whatever listener is current at call time, so a
	 * listener swapped in later takes effect at once.
	 */
	public void error (String error) {
		outputListener.error(error);
	}
	
	public void message (String message) {
		outputListener.message(message);
	}
	
	public void exception (Throwable e) {
		outputListener.exception(e);
	}
	
	public static OutputListener getOutputListener() {
		return outputListener;
	}

	public static void setOutputListener(OutputListener listener) {
		scanDocs.outputListener = listener;
	}

	JTabbedPane tabbedPane = new JTabbedPane();
	JPanel panelConfig = new JPanel();
	JPanel panelAcquire = new JPanel();
	JPanel panelUpload = new JPanel();
	JPanel panelAbout = new JPanel();
	JButton buttonCheckJTwain = new JButton();
	JPanel panelMain = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JScrollPane messageScrollPane = new JScrollPane();
	JTextArea message = new JTextArea();
	JLabel labelStatus = new JLabel();
	JButton buttonInstall = new JButton();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JLabel labelTitle = new JLabel();
	JLabel labelCopyright = new JLabel();
	JLabel labelURL = new JLabel();
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	JScrollPane imageScrollPane = new JScrollPane();
	BorderLayout borderLayout2 = new BorderLayout();

	ImageDisplayPanel panelPainting = new ImageDisplayPanel();
	JPanel panelScan = new JPanel();
	JButton buttonScan = new JButton();
	JLabel labelUploadTitle = new JLabel();
	JCheckBox useProxy = new JCheckBox();
	JLabel labelProxyHost = new JLabel();
	JTextField textProxyHost = new JTextField();
	JTextField textProxyPort = new JTextField();
	JLabel labelTargetURL = new JLabel();
	JTextField textURL = new JTextField();
	JLabel labelExtraParams = new JLabel();
	JButton buttonUpload = new JButton();
	JLabel labelParam = new JLabel();
	JTextField textParam = new JTextField();
	Border borderMessage;
	/**
	 * Applet parameter names; the two above are read only by the install action, which stops with
	 * a log line when either is absent.
	 */
	static final String PARAM_DOWNLOAD_URL = "DOWNLOAD_URL";
	static final String PARAM_DLL_NAME = "DLL_NAME";

	// upload
	static final String PARAM_UPLOAD_URL = "UPLOAD_URL";
	static final String PARAM_UPLOAD_PARAM_NAME = "UPLOAD_PARAM_NAME";
	static final String PARAM_UPLOAD_EXTRA_PARAMS = "UPLOAD_EXTRA_PARAMS";
	static final String PARAM_UPLOAD_OPEN_URL = "UPLOAD_OPEN_URL";
	static final String PARAM_UPLOAD_OPEN_TARGET = "UPLOAD_OPEN_TARGET";

	// scan
	static final String PARAM_SCAN_HIDDEN_UI = "SCAN_HIDDEN_UI";
	static final String PARAM_SCAN_DEVICE_NAME = "SCAN_DEVICE_NAME";
	/**
	 * Set after a successful download to the full path of the written DLL; static, so it is shared
	 * across instances.
	 */
	static String installedDLL;
	/**
	 * Temporary file holding the most recent scan; stays null until the first acquisition, and
	 * upload refuses to run while it is null.
	 */
	File lastImageAcquiredPath;
	
	/**
	 * Created only in single-click mode; otherwise it stays null.
	 */
	JButton buttonSingleClick;

	/**
	 * Only the UI is built here; a failure is printed and the applet is left with whatever part of
	 * the layout was built.
	 */
	public scanDocs() {
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both flags are set only by init when the matching applet parameter exists; any value, even
	 * an empty one, turns the mode on.
	 */
	boolean isSingleClick = false;
	boolean isSimpleWindow = false;
	
	public void destroy() {
	}
	
	/**
	 * Parameters are loaded before the mode switches, so the upload fields are filled even when
	 * single-click mode hides the form.
	 */
	public void init() {
		loadParams();
		if (getParameter("singleClick") != null) {
			setSingleClick();			
		}
		if (getParameter("simpleWindow") != null) {
			setSimpleWindow();			
		}				
	}
	
	/**
	 * A missing parameter comes back as null, and any Throwable raised here is logged rather than
	 * stopping init, so the remaining setup in init still runs.
	 */
	private void loadParams() {
		
		try {

			textURL.setText( getParameter(PARAM_UPLOAD_URL) );
			textExtraParams.setText( getParameter(PARAM_UPLOAD_EXTRA_PARAMS) );
			textParam.setText( getParameter(PARAM_UPLOAD_PARAM_NAME) );
			textURLtoOpen.setText( getParameter(PARAM_UPLOAD_OPEN_URL) );
			comboTarget.setSelectedItem( getParameter(PARAM_UPLOAD_OPEN_TARGET) );
			
		} catch (Throwable e) {
			log(e);
		}

	}

	/**
	 * Removes the tab strip, leaving only the message log in the content pane.
	 */
	void setSimpleWindow() {
		this.isSimpleWindow = true;
		panelMain.remove(tabbedPane);
	}
	
	/**
	 * The new button reuses the Upload adapter, so its press reaches buttonUpload_actionPerformed,
	 * which sees isSingleClick and runs install-if-needed plus scan instead of a plain upload.
	 */
	private void setSingleClick() {
		this.isSingleClick = true; 
		panelMain.remove(tabbedPane);
		buttonSingleClick = new JButton("Scan and upload");
		buttonSingleClick.addActionListener(new
				UploadApplet_buttonUpload_actionAdapter(this));
		panelMain.add(buttonSingleClick, BorderLayout.NORTH);
	}
			
	public void start() {
	}
	
	public void stop() {
	}

	/**
	 * Reused buffer for rendering stack traces into text for the message area; it is shared by
	 * every call to log(Throwable).
	 */
	StringWriter stringWriter = new StringWriter();
	PrintWriter printWriter = new PrintWriter(stringWriter);
	JLabel labelProxyPort = new JLabel();
	JLabel labelURLtoOpen = new JLabel();
	JLabel labelFileName = new JLabel();
	JTextField textFileName = new JTextField();
	JTextField textExtraParams = new JTextField();
	JTextField textURLtoOpen = new JTextField();
	JComboBox comboTarget = new JComboBox();
	GridBagLayout gridBagLayout3 = new GridBagLayout();
	JLabel labelTarget = new JLabel();
	
	public void log(Throwable e) {
		// Clears text from the previous trace; without this each logged exception would repeat all
		// earlier ones.
		stringWriter.getBuffer().setLength(0);
		e.printStackTrace(printWriter);
		printWriter.flush();
		stringWriter.flush();
		message.append(stringWriter.getBuffer().toString() + "\n");
		// Moving the caret to the end keeps the newest line scrolled into view.
		message.setCaretPosition(message.getDocument().getLength());		
	}
	
	public void log(String str) {		
		message.append(str + "\n");
		message.setCaretPosition(message.getDocument().getLength());
	}

	/**
	 * Builds every panel and listener once. The message area is placed in the centre of the
	 * content pane and the tabbed pane in the north, which is the slot that single-click mode
	 * later fills with its button.
	 */
	private void jbInit() throws Exception {
		comboTarget.setEditable(true);
		labelTarget.setText("Target:");
		buttonCheckJTwain.setPreferredSize(new Dimension(100, 25));
		panelUpload.setLayout(new GridBagLayout());
		// GridBagConstraints arguments are gridx, gridy, gridwidth, gridheight, weightx, weighty,
		// anchor, fill, insets, ipadx and ipady; the upload form uses rows 0 to 6 plus row 8 for
		// the button.
		panelUpload.add(labelUploadTitle,new GridBagConstraints (0,0,5,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets (5,10,0,10),177,0));
		panelUpload.add(labelExtraParams,   new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 5), 15, 5));
		panelUpload.add(labelTargetURL,   new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 10, 0, 5), -1000, 0));
		panelUpload.add(labelProxyHost,  new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 5), 27, 0));
		panelUpload.add(textProxyHost,    new GridBagConstraints(1, 5, 1, 1, 0.5, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 10), 89, 3));
		panelUpload.add(useProxy,        new GridBagConstraints(0, 4, 4, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 10, 0, 21), 208, 0));
		panelUpload.add(textURL,       new GridBagConstraints(1, 1, 4, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 10), 1, 1));
		panelUpload.add(labelParam,   new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 5), 0, 0));
		panelUpload.add(textParam,    new GridBagConstraints(1, 2, 2, 1, 0.5, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 10), 134, 0));
		panelUpload.add(textProxyPort, new GridBagConstraints(4, 5, 1, 1, 0.5, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 10), 90, 4));
		panelUpload.add(labelProxyPort,  new GridBagConstraints(3, 5, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 5), 29, 0));
		panelUpload.add(buttonUpload,         new GridBagConstraints(0, 8, 5, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 0, 10, 0), 50, 0));
		panelUpload.add(labelURLtoOpen,  new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 10, 0, 5), 19, 2));
		panelUpload.add(labelFileName,  new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 5), 15, 0));
		panelUpload.add(textFileName,   new GridBagConstraints(4, 2, 1, 1, 0.5, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 10), 136, 0));
		panelUpload.add(textExtraParams,   new GridBagConstraints(1, 3, 4, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 10), 388, 3));
		panelUpload.add(comboTarget,   new GridBagConstraints(4, 6, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 10), 63, 0));
		borderMessage = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(178, 178, 178));
		this.setContentPane(panelMain);
		this.setJMenuBar(null);
		panelConfig.setLayout(gridBagLayout1);
		buttonCheckJTwain.setFont(new Font("Dialog", Font.PLAIN, 12));
		buttonCheckJTwain.setText("Check JTwain");
		buttonCheckJTwain.addActionListener(new
				UploadApplet_buttonCheckJTwain_actionAdapter(this));
		panelMain.setLayout(borderLayout1);
		labelStatus.setFont(new Font("Dialog", Font.BOLD, 12));
		labelStatus.setHorizontalAlignment(SwingConstants.CENTER);
		labelStatus.setText("Status: Unkown");
		buttonInstall.setFont(new Font("Dialog", Font.PLAIN, 12));
		buttonInstall.setPreferredSize(new Dimension(100, 25));
		buttonInstall.setBorderPainted(true);
		buttonInstall.setMnemonic('0');
		buttonInstall.setText("Install JTwain DLL");
		buttonInstall.addActionListener(new
				UploadApplet_buttonInstall_actionAdapter(this));
		labelTitle.setFont(new Font("Dialog", Font.BOLD, 12));
		labelTitle.setHorizontalAlignment(SwingConstants.CENTER);
		labelTitle.setText("JTwain SDK");
		panelAbout.setLayout(gridBagLayout2);
		labelCopyright.setHorizontalAlignment(SwingConstants.CENTER);
		labelCopyright.setText("All rights reserved by LAB Asprise! Copyrights (c) 1998-2006");
		labelURL.setForeground(Color.blue);
		labelURL.setHorizontalAlignment(SwingConstants.CENTER);
		labelURL.setText("http://www.asprise.com/jtwain");
		labelURL.addMouseListener(new UploadApplet_labelURL_mouseAdapter(this));
		panelAcquire.setLayout(borderLayout2);
		buttonScan.setFont(new Font("Dialog", Font.PLAIN, 12));
		buttonScan.setText("Scan and Upload");
		buttonScan.addActionListener(new
				UploadApplet_buttonScan_actionAdapter(this));
		labelUploadTitle.setFont(new Font("Dialog", Font.BOLD, 12));
		labelUploadTitle.setHorizontalAlignment(SwingConstants.CENTER);
		labelUploadTitle.setText("Upload the last acquired image to the destinated URL");
		useProxy.setText("Config Proxy?");
		useProxy.addActionListener(new
				UploadApplet_useProxy_actionAdapter(this));
		// The proxy labels and fields start disabled and are switched together by
		// useProxy_actionPerformed.
		labelProxyHost.setEnabled(false);
		labelProxyHost.setText("Proxy host:");
		labelTargetURL.setText("Target URL:");
		labelExtraParams.setText("Extra Params:");
		buttonUpload.setFont(new Font("Dialog", Font.PLAIN, 12));
		buttonUpload.setText("Upload");
		buttonUpload.addActionListener(new
				UploadApplet_buttonUpload_actionAdapter(this));
		labelParam.setText("Parameter Name:");
		textURL.setText("");
		textParam.setText("");
		textProxyPort.setEnabled(false);
		textProxyPort.setText("");
		textProxyHost.setEnabled(false);
		textProxyHost.setText("");
		message.setForeground(new Color(0, 0, 155));
		message.setBorder(borderMessage);
		message.setDoubleBuffered(false);
		message.setEditable(false);
		message.setTabSize(8);
		labelProxyPort.setEnabled(false);
		labelProxyPort.setText("Proxy port:");
		labelURLtoOpen.setText("URL to open:");
		labelFileName.setText("File  name:");
		textFileName.setText("");
		textExtraParams.setText("");
		textURLtoOpen.setText("");
		tabbedPane.add(panelConfig,  "JTwain Configuration");
		panelMain.add(messageScrollPane, BorderLayout.CENTER);
		messageScrollPane.getViewport().add(message, null);
		panelMain.add(tabbedPane, BorderLayout.NORTH);
		panelConfig.add(labelStatus,    new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 5, 10), -1000, 0));
		panelConfig.add(buttonCheckJTwain,     new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(15, 0, 10, 0), 100, 0));
		panelConfig.add(buttonInstall,     new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 30, 0), 100, 0));
		tabbedPane.add(panelAcquire,   "Acquire Images");
		tabbedPane.add(panelUpload,   "Upload");
		tabbedPane.add(panelAbout,   "About");
		panelAcquire.add(imageScrollPane, BorderLayout.CENTER);
		imageScrollPane.getViewport().add(panelPainting, null);
		panelAcquire.add(panelScan,        BorderLayout.SOUTH);
		panelScan.add(buttonScan, null);
		panelAbout.add(labelTitle,    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 20, 10), 43, 0));
		panelAbout.add(labelCopyright,    new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), -1000, 0));
		panelAbout.add(labelURL,     new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 10, 10), -1000, 0));
		panelUpload.add(labelTarget,    new GridBagConstraints(3, 6, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 5), 12, 0));
		panelUpload.add(textURLtoOpen,    new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 10), 130, 0));
	}

	/**
	 * Returns true only when the SourceManager can be obtained and its DLL version read; the
	 * manager is closed in every case, so a later scan starts from a fresh instance.
	 */
	boolean hasJTwainDLL() {
		try {
			SourceManager sm = SourceManager.instance();
			labelStatus.setText("Found JTwain dll, version: "
					+ sm.getJTwainDLLVersion());
		} catch (Throwable t) {
			log(t);
			return false;
		} finally {
			SourceManager.closeSourceManager();
		}
		return true;
	}
	
	/**
	 * Distinguishes three outcomes: success shows the version and returns early; if the manager
	 * loads but reading the version throws, foundOlder is already true and an upgrade is
	 * suggested; if the manager itself fails, the DLL is reported missing.
	 */
	void buttonCheckJTwain_actionPerformed(ActionEvent e) {
		boolean foundOlder = false;
		try {
			SourceManager sm = SourceManager.instance();
			foundOlder = true;
			labelStatus.setText("Found JTwain dll, version: "
					+ sm.getJTwainDLLVersion());
			return;
		} catch (Throwable t) {
			log(t);
		} finally {
			SourceManager.closeSourceManager();
		}
		// Reached only after a Throwable; the finally block has already closed the manager before
		// either message is shown.
		if (foundOlder) {
			log("An older version of JTwain DLL exists. ");
			log("You are strongly recommended to install the new version. ");
			labelStatus.setText("An older version of JTwain DLL is found. Upgrade please.");
		} else {
			labelStatus.setText("The JTwain DLL is NOT found.");
		}
		// The library path is logged because the install action chooses its target directory from
		// it.
		log("java.library.path="
				+ System.getProperty("java.library.path"));
	}

	/**
	 * Standalone test launch: constructs the applet and shows it in a 600x500 frame without
	 * calling init, so applet parameters and modes are never loaded.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame("Test");
		scanDocs applet = new scanDocs();
		frame.setContentPane(applet);
		frame.setSize(600, 500);
		frame.show();
	}

	/**
	 * In single-click mode the installer runs only when hasJTwainDLL fails, and the scan then
	 * uploads each page itself; otherwise the last scan is uploaded under the name typed in the
	 * file name field.
	 */
	void buttonUpload_actionPerformed(ActionEvent e)
	{
		if (isSingleClick) {
			if (!hasJTwainDLL()) {
				buttonInstall_actionPerformed(null);
			}
			buttonScan_actionPerformed(null);
			return;
		}
		upload(textFileName.getText());
	}

	/** Uploads the last acquired image under the given file name; false when the upload is aborted. */
	boolean upload(String fileName) {
		// Checks run in order: image, file name, then target URL and parameter name; the first
		// failure logs and returns false, which also ends a scan loop.
		if (lastImageAcquiredPath == null) {
			log("No images have been acquired yet!");
			return false;
		}
		if (fileName == null || fileName.trim().length() == 0) {
			log("Empty file name supplied. Upload aborted.");
			return false;
		}
		// Extra params are semicolon-separated key=value pairs, split at the first '='. For
		// example "a=1;b=x=y;;c" gives a to 1 and b to x=y, while the empty entry and "c", which
		// has no '=', are skipped. Keys and values are not trimmed.
		Properties properties = new Properties();
		String extraParams = textExtraParams.getText();
		if (extraParams != null && extraParams.trim().length() > 0) {
			StringTokenizer st = new StringTokenizer(extraParams, ";");
			while (st.hasMoreTokens()) {
				String entry = st.nextToken();
				if (entry == null || entry.trim().length() == 0) {
					continue;
				}
				int pos = entry.indexOf('=');
				if (pos == -1) {
					continue;
				}
				properties.put(entry.substring(0, pos), entry
						.substring(pos + 1));
			}
		}

		// Read after the extra params, so a malformed params string never blocks the empty-URL
		// check.
		String url = textURL.getText().trim();
		if (url.length() == 0) {
			log("Target URL is empty. Upload aborted.");
			return false;
		}

		String parameter = textParam.getText().trim();
		if (parameter.length() == 0) {
			log("The parameter name is empty. Upload aborted.");
			return false;
		}

		// These are JVM-wide standard HTTP proxy properties; clearing them when the box is
		// unchecked stops an earlier proxy choice from applying to this upload.
		if (useProxy.isSelected()) {
			System.setProperty("http.proxyHost", textProxyHost.getText().trim());
			System.setProperty("http.proxyPort", textProxyPort.getText().trim());
		} else {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		// Any exception from the upload or from opening the follow-up URL is only logged; the
		// method still returns true, so a scan loop goes on to the next page.
		try {
			FileUploader uploader = new FileUploader();
			uploader.upload(url, parameter, fileName, lastImageAcquiredPath,
					properties);
			log("Image acquired successfully.");
			log("File uploaded successfully. ");
			String openURL = textURLtoOpen.getText();
			// A follow-up page is opened only for text longer than one character, in the window or
			// frame named by the editable target combo.
			if (openURL != null && openURL.length() > 1) {
				String target = comboTarget.getSelectedItem().toString();
				getAppletContext().showDocument(new URL(openURL),
						target);
			}
		} catch (Exception ee) {
			log(ee);
		}
		return true;
	}

	/**
	 * Picks a directory from java.library.path, downloads the DLL named by the DLL_NAME parameter
	 * into it from DOWNLOAD_URL, then reruns the check so the status label shows the result.
	 */
	void buttonInstall_actionPerformed(ActionEvent e) {
		String libraryPath = System.getProperty("java.library.path");
		if (libraryPath == null || libraryPath.trim().length() == 0) {
			log("Failed to determine the library path.");
			return;
		}

		String systemDir = null;
		String firstEntry = null;
		// Entries are split on ';', the Windows path separator; the first entry is kept as a
		// fallback target.
		StringTokenizer st = new StringTokenizer(libraryPath, ";");
		int tokenCount = st.countTokens();
		for (int i = 0; i < tokenCount; i++) {
			String original = st.nextToken();
			String entry = original;
			if (i == 0) {
				firstEntry = entry;
			}
			// One trailing backslash is removed and the entry is lower-cased before matching. For
			// example "C:\WINDOWS\system32\" becomes "c:\windows\system32" and matches, and the
			// original unmodified text is what gets used.
			if (entry.endsWith("\\")) {
				entry = entry.substring(0, entry.length() - 1);
			}
			entry = entry.toLowerCase();
			if (entry.endsWith("windows\\system")) {
				systemDir = original;
				break;
			}
			if (entry.endsWith("winnt\\system32")) {
				systemDir = original;
				break;
			}
			if (entry.endsWith("windows\\system32")) {
				systemDir = original;
				break;
			}
		}

		// When no system directory matches, the first path entry is used instead.
		if (systemDir != null) {
			log("Found system directory: " + systemDir);
		} else {
			systemDir = firstEntry;
			log("Failed to find system directory. Using the first directory in the library path: "
					+ systemDir);
		}
		if (getParameter(PARAM_DLL_NAME) == null) {
			log("Parameter " + PARAM_DLL_NAME + " is not set!");
			return;
		}
		if (getParameter(PARAM_DOWNLOAD_URL) == null) {
			log("Parameter " + PARAM_DOWNLOAD_URL + " is not set!");
			return;
		}
		String sourceURL = getParameter(PARAM_DOWNLOAD_URL);
		// The target file is the DLL name resolved inside the chosen directory.
		File file = new File(systemDir, getParameter(PARAM_DLL_NAME));
		log("Downloading from " + sourceURL + " to " + file);
		try {
			if (downloadFile(sourceURL, file)) {
				installedDLL = file.toString();
				log("The JTwain dll file has been successfully installed to "
						+ installedDLL);
				// Re-running the check updates the status label to reflect the newly written file.
				buttonCheckJTwain_actionPerformed(null);
			}
		} catch (FileNotFoundException fe) {
			log(fe);
			log("The existing dll file has been loaded and used by the JRE. ");
			log("To install a new one, restart the browser and do not click the CHECK JTWAIN button, directly click the INSTALL JTWAIN DLL button. ");
		} catch (IOException ioe) {
			log(ioe);
		}
		showStatus("");
	}

	/**
	 * Returns false only when the user declines the overwrite prompt; every transfer failure
	 * propagates as an IOException to the caller.
	 */
	private boolean downloadFile(String sourceURL, File targetFile) throws IOException {
		// Only an explicit No aborts; any other answer from the dialog goes on to overwrite the
		// file.
		if (targetFile.exists()) {
			int n = JOptionPane.showConfirmDialog(null,
					"A copy of the dll file already exists, overwrite it? ",
					"Confirmation", JOptionPane.YES_NO_OPTION);
			if (n == JOptionPane.NO_OPTION) {
				log("Overwriting disabled. File transfer aborted.");
				return false;
			}
		}
		URL url = new URL(sourceURL);
		URLConnection connection = url.openConnection();
		InputStream inputStream = connection.getInputStream();
		showStatus("Connection opened, waiting for transer ...");
		log("Connection opened, waiting for transer ...");
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		// An 8 KB buffer is used both as the read chunk and as the size of both buffered streams.
		byte[] buffer = new byte[8192];
		try {
			in = new BufferedInputStream(inputStream, buffer.length);
			out = new BufferedOutputStream(new FileOutputStream(targetFile), buffer.length);
	
			int total = 0;
			int bytesRead = 0;
			// The running byte total is pushed to the applet status bar after every chunk.
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
				total += bytesRead;
				showStatus(total + " bytes transfered.");
			}
			log("File downloaded successfully.");
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
		return true;
	}

	/**
	 * Lets the user pick a source, opens it with its UI and feeder enabled, then acquires and
	 * uploads images one at a time until upload declines, the source reports no more images, or an
	 * exception occurs. The source manager is closed on every exit path.
	 */
	void buttonScan_actionPerformed(ActionEvent e) {
		try {
			// A null result means the selection dialog ended without a source, and the method
			// returns before anything is acquired.
			Source source = SourceManager.instance().selectSourceUI();
			if (source == null) {
				log("There is no source selected.");
				return;
			}
			source.open();
			source.setMinimumExceptionEnabled(false);

			// Capability query and set failures are reported through error() and scanning
			// continues, so a source lacking this capability can still scan.
			try {
				System.out.println("Is CAP_DUPLEX supported? " + source.getCapability(
						1, 4115, 5));
				source.setCapability(4115,
						new ValueContainerOneValue(new ItemTypeInteger(6, 1L)));
			} catch (Exception e1) {
				error("CAP_DUPLEX Unsupported: " + e1);
				error("ADF may not work");
			}

			source.setUIEnabled(true);
			source.setFeederEnabled(true);
			// Auto feed is optional in the same way: a failure is reported and the scan proceeds.
			try {
				source.setAutoFeed(true);
			} catch (Exception e2) {
				error("Can not set auto feed: " + e2);
				error("ADF may not work");
			}

			source.setTransferCount(4);
			int counter = 1;
			while (true) {

				Image image = source.acquireImage();

				// Blocks until the image is fully loaded so that the display panel and the
				// temp-file save below see complete pixels.
				MediaTracker tracker = new MediaTracker(this);
				tracker.addImage(image, counter);
				try {
					tracker.waitForAll();
				} catch (Exception ee) {
					log(ee);
				}

				panelPainting.setImage(image);
				imageScrollPane.setPreferredSize(new Dimension(300, 300));
				panelPainting.revalidate();
				// The temp file is saved before upload is called, because upload reads
				// lastImageAcquiredPath and not the image itself.
				lastImageAcquiredPath = source
						.saveLastAcquiredImageIntoTemporaryFile();

				// The name joins the current milliseconds with the page counter, so with millis
				// 1000 and counter 2 it is "Image-10002.jpg".
				String fileName = "Image-" + System.currentTimeMillis()
						+ counter + ".jpg";
				// A false result means a required upload field is missing, which would fail for
				// every page, so the loop stops.
				if (!upload(fileName)) {
					break;
				}
				counter++;
				if (!source.hasMoreImages()) {
					break;
				}
			}
		} catch (Exception eee) {
			log(eee);
		} finally {
			// Runs after a normal finish, a break, the early return for no source, or an
			// exception.
			SourceManager.closeSourceManager();
		}
	}

	/**
	 * Enables or disables the proxy host and port labels and fields together to match the checkbox
	 * state.
	 */
	void useProxy_actionPerformed(ActionEvent e) {
		boolean enabled = useProxy.isSelected();
		labelProxyHost.setEnabled(enabled);
		labelProxyPort.setEnabled(enabled);
		textProxyHost.setEnabled(enabled);
		textProxyPort.setEnabled(enabled);
	}

	/**
	 * Opens the label's own text as a URL in a new browser window; a malformed URL or a missing
	 * applet context is logged.
	 */
	void labelURL_mouseClicked(MouseEvent e) {
		try {
			getAppletContext().showDocument(new URL(labelURL.getText()), "_blank");
		} catch (Exception ee) {
			log(ee);
		}
	}

}

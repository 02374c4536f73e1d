/*
 * Runs scanDocs end to end by clicking its Swing buttons. Each test builds the applet through
 * init() with parameters from a map, serves a temporary folder over HTTP with SiteServer, and
 * captures standard output so the lines SiteServer prints for each received field and file can be
 * counted. The scanner is a folder of PNG pages named by the jtwain.feeder property, and the
 * installed library is a JTwain.dll file in a temporary folder put on java.library.path. Results
 * are read from the applet's fields, from the files stored under site/uploads, and from the
 * showDocument calls the applet context records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives scanDocs through its own buttons, with the site stand-in as the web site and a folder as the feeder. */
public class ScanDocsTest {
	/**
	 * Gives each test fresh site, system and feeder folders, deleted afterwards; newFolder throws
	 * if a name is reused within one test, so feeder and scanner may be called at most once per
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Answers the applet's getParameter calls; a key present with an empty value counts as set, as
	 * simpleWindow and singleClick show.
	 */
	final Map<String, String> params = new HashMap<>();
	final List<String> shown = new ArrayList<>();
	/**
	 * Collects everything printed to System.out during a test, including the lines SiteServer
	 * prints from its own threads.
	 */
	final ByteArrayOutputStream siteOutput = new ByteArrayOutputStream();
	final PrintStream stdout = System.out;
	HttpServer server;
	File site;
	File systemFolder;
	String base;

	@Before
	public void setUp() throws IOException {
		site = tmp.newFolder("site");
		// Port 0 lets the system pick a free port, so base is built from the port actually bound.
		server = SiteServer.start(0, site);
		base = "http://localhost:" + server.getAddress().getPort() + "/";
		System.setOut(new PrintStream(siteOutput, true));
		systemFolder = tmp.newFolder("system");
		// SourceManager.instance searches this property's folders for JTwain.dll, so a file
		// written here counts as installed and an empty folder as missing.
		System.setProperty("java.library.path", systemFolder.getPath());
		// Cleared so no feeder from an earlier test carries over; without it selectSourceUI
		// returns null.
		System.clearProperty("jtwain.feeder");
		params.put("UPLOAD_URL", base + "upload");
		params.put("UPLOAD_PARAM_NAME", "scan");
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.setOut(stdout);
		// FileUploader sends through http.proxyHost whenever it is set, so a value left by the
		// proxy test would reroute every later upload.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** The applet as its host starts it: parameters and an applet context, then init(). */
	scanDocs applet() {
		scanDocs applet = new scanDocs();
		// One dynamic proxy serves as both stub and context: getAppletContext returns the proxy
		// itself, and every method not listed returns null.
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletStub.class, AppletContext.class }, (host, method, args) -> {
					switch (method.getName()) {
					case "getParameter":
						return params.get(args[0]);
					case "getAppletContext":
						return host;
					case "showDocument":
						shown.add(args[0] + " " + args[1]);
						return null;
					default:
						return null;
					}
				}));
		// init() runs here and not in the constructor, so it sees the parameters the test has put
		// by this point.
		applet.init();
		return applet;
	}

	void feeder(int pages) throws IOException {
		File feeder = tmp.newFolder("feeder");
		// Pages are blank 20 by 10 PNGs named page1, page2 and so on; the Source sorts them by
		// name as text, so a tenth page would come before page2.
		for (int i = 1; i <= pages; i++) {
			ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB), "png",
					new File(feeder, "page" + i + ".png"));
		}
		System.setProperty("jtwain.feeder", feeder.getPath());
	}

	/** A scanner: the JTwain library installed and a feeder of the given pages. */
	void scanner(int pages) throws IOException {
		// getJTwainDLLVersion reports this text, "3.1"; an empty file would instead be reported as
		// an older library.
		Files.write(new File(systemFolder, "JTwain.dll").toPath(), "3.1".getBytes());
		feeder(pages);
	}

	List<String> uploads() {
		// list() returns null until the server creates uploads/ on its first POST, and that case
		// becomes an empty list here.
		String[] names = new File(site, "uploads").list();
		return names == null ? new ArrayList<>() : Arrays.asList(names);
	}

	static int count(String text, String part) {
		// The -1 limit keeps trailing empty pieces: "xAyA" split on "A" gives x, y and an empty
		// string, so 3 - 1 = 2 matches, where the default limit would give 1.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void initFillsTheFieldsFromParametersAndSetsTheModes() {
		params.put("UPLOAD_EXTRA_PARAMS", "a=1;b=2");
		params.put("UPLOAD_OPEN_URL", base + "done.html");
		params.put("UPLOAD_OPEN_TARGET", "_blank");
		scanDocs applet = applet();
		assertEquals(base + "upload", applet.textURL.getText());
		assertEquals("scan", applet.textParam.getText());
		assertEquals("a=1;b=2", applet.textExtraParams.getText());
		assertEquals(base + "done.html", applet.textURLtoOpen.getText());
		assertEquals("_blank", applet.comboTarget.getSelectedItem());
		// In the default mode the tabbed pane sits directly in panelMain with four tabs.
		assertSame(applet.panelMain, applet.tabbedPane.getParent());
		assertEquals(4, applet.tabbedPane.getTabCount());

		// Each mode needs a fresh applet built from the changed parameters: simpleWindow replaces
		// the tabs with the message pane, and singleClick replaces them with one button.
		params.put("simpleWindow", "");
		applet = applet();
		assertNull(applet.tabbedPane.getParent());
		assertSame(applet.panelMain, applet.messageScrollPane.getParent());

		params.remove("simpleWindow");
		params.put("singleClick", "");
		applet = applet();
		assertNull(applet.tabbedPane.getParent());
		assertEquals("Scan and upload", applet.buttonSingleClick.getText());
		assertSame(applet.panelMain, applet.buttonSingleClick.getParent());
	}

	@Test
	public void mainShowsTheTabsInATestFrame() {
		// main opens its own frame titled Test with the applet as content pane; the frame is found
		// among all open frames and disposed at the end.
		scanDocs.main(new String[0]);
		Frame frame = Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals("Test")).findFirst().get();
		scanDocs applet = (scanDocs) ((javax.swing.JFrame) frame).getContentPane();
		assertEquals("JTwain Configuration", applet.tabbedPane.getTitleAt(0));
		assertEquals("Acquire Images", applet.tabbedPane.getTitleAt(1));
		assertEquals(4, applet.tabbedPane.getTabCount());
		frame.dispose();
	}

	@Test
	public void checkJTwainTellsFoundOlderOrMissing() throws IOException {
		scanDocs applet = applet();
		applet.buttonCheckJTwain.doClick();
		// With no JTwain.dll the lookup fails, and the message shows the java.library.path that
		// was searched.
		assertEquals("The JTwain DLL is NOT found.", applet.labelStatus.getText());
		assertTrue(applet.message.getText().contains("java.library.path=" + systemFolder.getPath()));

		File dll = new File(systemFolder, "JTwain.dll");
		// An empty file is found but yields no version, which the applet reports as an older DLL.
		dll.createNewFile();
		applet.buttonCheckJTwain.doClick();
		assertEquals("An older version of JTwain DLL is found. Upgrade please.", applet.labelStatus.getText());
		assertTrue(applet.message.getText().contains("An older version of JTwain DLL exists."));

		// The trailing newline is trimmed, so the reported version is exactly 3.1.
		Files.write(dll.toPath(), "3.1\n".getBytes());
		applet.buttonCheckJTwain.doClick();
		assertEquals("Found JTwain dll, version: 3.1", applet.labelStatus.getText());
	}

	@Test
	public void installDownloadsTheDllIntoTheSystemFolderThenChecksIt() throws IOException {
		scanDocs applet = applet();
		applet.buttonInstall.doClick();
		assertTrue(applet.message.getText().contains("Parameter DLL_NAME is not set!"));
		assertFalse(new File(systemFolder, "JTwain.dll").exists());

		Files.write(new File(site, "JTwain.dll").toPath(), "3.0 test".getBytes());
		params.put("DLL_NAME", "JTwain.dll");
		params.put("DOWNLOAD_URL", base + "JTwain.dll");
		// The file served at DOWNLOAD_URL is copied byte for byte into the system folder, and the
		// applet then reports its text as the found version.
		applet.buttonInstall.doClick();
		assertEquals("3.0 test", new String(Files.readAllBytes(new File(systemFolder, "JTwain.dll").toPath())));
		assertEquals("Found JTwain dll, version: 3.0 test", applet.labelStatus.getText());
	}

	@Test
	public void scanUploadsEachPageUpToFourWithTheExtraParams() throws IOException {
		// Five pages are fed but only four are uploaded, so the scan stops after four even while
		// the feeder still holds a page.
		scanner(5);
		params.put("UPLOAD_EXTRA_PARAMS", "a=1;b=2");
		params.put("UPLOAD_OPEN_URL", base + "done.html");
		params.put("UPLOAD_OPEN_TARGET", "_self");
		scanDocs applet = applet();
		applet.buttonScan.doClick();
		List<String> uploads = uploads();
		assertEquals(4, uploads.size());
		for (String name : uploads) {
			// Each name is Image- and digits ending in a digit from 1 to 4, such as
			// Image-1234563.jpg.
			assertTrue(name, name.matches("Image-\\d+[1-4]\\.jpg"));
			byte[] jpeg = Files.readAllBytes(new File(site, "uploads/" + name).toPath());
			// FF D8 opens every JPEG, so the PNG pages are converted before upload.
			assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOf(jpeg, 2));
		}
		String received = siteOutput.toString();
		// Each upload is one POST that carries the file in field scan and both pairs split from
		// "a=1;b=2".
		assertEquals(4, count(received, "stored scan: Image-"));
		assertEquals(4, count(received, "a=1"));
		assertEquals(4, count(received, "b=2"));
		assertEquals(4, count(applet.message.getText(), "File uploaded successfully."));
		// After each successful upload the applet asks its context to open UPLOAD_OPEN_URL in
		// UPLOAD_OPEN_TARGET.
		assertEquals(4, count(String.join("\n", shown), base + "done.html _self"));
	}

	@Test
	public void scanStopsWithoutSourceTargetOrParameterAndLogsServerErrors() throws IOException {
		scanner(2);
		// The DLL is installed but no feeder is named, so no source can be selected.
		System.clearProperty("jtwain.feeder");
		scanDocs applet = applet();
		applet.buttonScan.doClick();
		assertTrue(applet.message.getText().contains("There is no source selected."));

		// Points back at the feeder that scanner(2) created under the temporary root.
		System.setProperty("jtwain.feeder", new File(tmp.getRoot(), "feeder").getPath());
		// A URL of a single space is rejected as empty.
		applet.textURL.setText(" ");
		applet.buttonScan.doClick();
		// Logged once although the feeder has two pages, so the scan is aborted as a whole.
		assertEquals(1, count(applet.message.getText(), "Target URL is empty. Upload aborted."));

		applet.textURL.setText(base + "upload");
		applet.textParam.setText("");
		applet.buttonScan.doClick();
		assertEquals(1, count(applet.message.getText(), "The parameter name is empty. Upload aborted."));
		assertTrue(uploads().isEmpty());

		applet.textParam.setText("scan");
		// With the server stopped, each of the two pages fails on its own connection, so the scan
		// goes on after a failed page and logs two ConnectException entries.
		server.stop(0);
		applet.buttonScan.doClick();
		assertEquals(2, count(applet.message.getText(), "java.net.ConnectException"));
		assertFalse(applet.message.getText().contains("File uploaded successfully."));
	}

	@Test
	public void uploadButtonPostsTheLastPageUnderTheFileName() throws IOException {
		scanDocs applet = applet();
		applet.buttonUpload.doClick();
		assertTrue(applet.message.getText().contains("No images have been acquired yet!"));

		scanner(2);
		applet.buttonScan.doClick();
		// The scan uploads both pages; the empty textFileName then stops buttonUpload before it
		// posts, leaving two stored files.
		assertFalse(applet.message.getText().contains("Exception"));
		applet.buttonUpload.doClick();
		assertTrue(applet.message.getText().contains("Empty file name supplied. Upload aborted."));
		assertEquals(2, uploads().size());

		applet.textFileName.setText("last.jpg");
		// With a name set, the file at lastImageAcquiredPath is posted unchanged and stored as
		// last.jpg.
		applet.buttonUpload.doClick();
		assertTrue(uploads().contains("last.jpg"));
		assertArrayEquals(Files.readAllBytes(applet.lastImageAcquiredPath.toPath()),
				Files.readAllBytes(new File(site, "uploads/last.jpg").toPath()));
	}

	@Test
	public void singleClickInstallsTheDllThenUploadsEachPageOnce() throws IOException {
		// The DLL exists only on the site, so the single click must download it before it scans.
		Files.write(new File(site, "JTwain.dll").toPath(), "3.0 test".getBytes());
		params.put("DLL_NAME", "JTwain.dll");
		params.put("DOWNLOAD_URL", base + "JTwain.dll");
		params.put("singleClick", "");
		feeder(2);
		scanDocs applet = applet();
		applet.buttonSingleClick.doClick();
		assertTrue(new File(systemFolder, "JTwain.dll").isFile());
		assertEquals(2, uploads().size());
		assertEquals(2, count(applet.message.getText(), "File uploaded successfully."));
	}

	@Test
	public void configProxyEnablesItsFieldsAndSendsUploadsThroughIt() throws IOException {
		scanDocs applet = applet();
		applet.useProxy.doClick();
		assertTrue(applet.textProxyHost.isEnabled() && applet.textProxyPort.isEnabled());
		applet.useProxy.doClick();
		assertFalse(applet.textProxyHost.isEnabled() || applet.textProxyPort.isEnabled());

		applet.useProxy.doClick();
		applet.textProxyHost.setText("localhost");
		applet.textProxyPort.setText("" + server.getAddress().getPort());
		// Names under .invalid never resolve, so the upload can reach the server only through the
		// proxy, and SiteServer answers a proxy request as it does a direct one.
		applet.textURL.setText("http://upload.invalid/upload");
		scanner(1);
		applet.buttonScan.doClick();
		assertEquals(1, uploads().size());
	}

	@Test
	public void aboutLinkOpensTheAddressInANewWindowOrLogsTheFailure() {
		scanDocs hosted = applet();
		scanDocs withoutHost = new scanDocs();
		for (scanDocs applet : new scanDocs[] { hosted, withoutHost }) {
			// Each listener is called directly with a made-up click instead of through the event
			// queue, so its effects are done when the loop ends.
			for (MouseListener listener : applet.labelURL.getMouseListeners()) {
				listener.mouseClicked(new MouseEvent(applet.labelURL, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			}
		}
		// Only the hosted applet reaches showDocument, opening the label text in _blank; the other
		// has no stub, so getAppletContext throws NullPointerException and the applet logs it.
		assertEquals(Arrays.asList(hosted.labelURL.getText() + " _blank"), shown);
		assertTrue(withoutHost.message.getText().contains("NullPointerException"));
	}
}

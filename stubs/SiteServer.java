/*
 * Stand-in for the web site that hosts scanDocs: it serves the files of one folder (the applet's JNLP, its jar, the
 * JTwain DLL to download) and receives the uploads, storing each uploaded file under its own name in uploads/ inside
 * that folder and printing what it received. A request sent to it as to an HTTP proxy is answered the same way.
 * Start: java -cp target/scanDocs.jar SiteServer PORT FOLDER
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;

public class SiteServer {
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, folder);
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Serving " + args[1] + " on port " + server.getAddress().getPort());
	}

	static void handle(HttpExchange exchange, File folder) throws Exception {
		if (exchange.getRequestMethod().equals("POST")) {
			File uploads = new File(folder, "uploads");
			uploads.mkdirs();
			FileItemIterator items = new FileUpload().getItemIterator(new RequestContext() {
				public String getCharacterEncoding() {
					return "UTF-8";
				}

				public String getContentType() {
					return exchange.getRequestHeaders().getFirst("Content-Type");
				}

				public int getContentLength() {
					return -1;
				}

				public InputStream getInputStream() {
					return exchange.getRequestBody();
				}
			});
			while (items.hasNext()) {
				FileItemStream item = items.next();
				if (item.isFormField()) {
					System.out.println(item.getFieldName() + "=" + Streams.asString(item.openStream(), "UTF-8"));
				} else {
					File file = new File(uploads, new File(item.getName()).getName());
					Files.copy(item.openStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					System.out.println("stored " + item.getFieldName() + ": " + item.getName() + ", "
							+ file.length() + " bytes");
				}
			}
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		File file = new File(folder, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		exchange.sendResponseHeaders(200, file.length());
		Files.copy(file.toPath(), exchange.getResponseBody());
	}
}

/*
 * Stand-in for JTwain's FileUploader: posts a file and form fields to a URL as one multipart/form-data request.
 * When the system property http.proxyHost is set, it goes through that proxy (http.proxyPort, else 80), named
 * explicitly because an applet host installs a proxy selector of its own.
 */
package com.asprise.util.jtwain.web;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class FileUploader {
	public void upload(String url, String paramName, String fileName, File file, Properties extraParams)
			throws IOException {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (String name : extraParams.stringPropertyNames()) {
			builder.addTextBody(name, extraParams.getProperty(name));
		}
		builder.addBinaryBody(paramName, file, ContentType.DEFAULT_BINARY, fileName);
		HttpEntity entity = builder.build();

		String proxyHost = System.getProperty("http.proxyHost");
		HttpURLConnection connection = (HttpURLConnection) (proxyHost == null ? new URL(url).openConnection()
				: new URL(url).openConnection(new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress(proxyHost, Integer.getInteger("http.proxyPort", 80)))));
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
		try (OutputStream out = connection.getOutputStream()) {
			entity.writeTo(out);
		}
		int status = connection.getResponseCode();
		if (status / 100 != 2) {
			throw new IOException("Upload to " + url + " failed: " + status + " " + connection.getResponseMessage());
		}
	}
}

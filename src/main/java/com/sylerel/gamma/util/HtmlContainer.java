/*
 * Wraps HTML payloads in the container.html asset by replacing its payload marker, and pulls a
 * form title attribute out of markup with a regex. wrapPayload and wrapFileContent read the asset
 * again on each call, while the static helpers need no instance.
 */
package com.sylerel.gamma.util;

import android.content.Context;

import com.sylerel.gamma_telstra.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlContainer {

	public interface Document {

	}

	private final String payloadMarker = "@@!--PAYLOAD--!@@";
	private Context context;
	private Document document;
	private String content;

	public HtmlContainer(Context context, Document document, String content ) {
		this.context = context;
		this.document = document;
		this.content = content;
	}

	/**
	 * Every occurrence of the marker is replaced; if the asset cannot be read, the template is
	 * empty and the result is an empty string.
	 */
	public String wrapPayload(String content) {
		String wrappedHtml = "";
		try (InputStream inputStream = context.getAssets().open("container.html")) {
			wrappedHtml = readStream(inputStream, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return wrappedHtml.replace(payloadMarker, content);
	}

	public String wrapFileContent( String filePath )
	{
		String wrappedHtml = "";
		String fileContent = FileUtils.readText(filePath);
        try (InputStream inputStream = context.getAssets().open("container.html")) {
			wrappedHtml = readStream(inputStream, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return wrappedHtml.replace(payloadMarker, fileContent);
    }

	public static String getFormTitle(Context context, String content )
	{
		// The lookbehind returns only the text between gamma:title=" and the next quote, e.g.
		// gamma:title="Survey" gives Survey; without the attribute the default title resource is
		// used.
		String title = findFirstMatch(content, "(?<=(gamma:title=\"))[^\"]*");
		if ( title == null )
			title = context.getString(R.string.chat_formdefaulttitle);

		return title;
	}

	public static String findFirstMatch(String from, String str){
		Pattern pattern = Pattern.compile(str);
		Matcher matcher = pattern.matcher(from);
		String matchedString = null;

		if (matcher.find() == true){
			try {
				matchedString = matcher.group();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return matchedString;
	}


	/**
	 * All bytes are collected before decoding, so a multi-byte character split across two
	 * 1024-byte reads still decodes correctly.
	 */
	private static String readStream(InputStream is, final String enc) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		while ((read = is.read(buffer)) != -1) {
			baos.write(buffer, 0, read);
		}
		return baos.toString(enc);
	}
}

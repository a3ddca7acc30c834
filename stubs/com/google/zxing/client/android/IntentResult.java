/*
 * Stand-in for the ZXing scanner's IntentResult (outside code): the text and format of a scan.
 */
package com.google.zxing.client.android;

public final class IntentResult {

	private final String contents;
	private final String formatName;

	public IntentResult(String contents, String formatName) {
		this.contents = contents;
		this.formatName = formatName;
	}

	public String getContents() {
		return contents;
	}

	public String getFormatName() {
		return formatName;
	}
}

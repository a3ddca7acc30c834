/*
 * Stand-in for the ZXing camera scanner (outside code; the camera is a device). Instead of a camera
 * frame it decodes, with zxing, the QR code in the PNG whose path the system property
 * "shotnget.scan" names, and returns it as the scanner does: RESULT_OK with SCAN_RESULT and
 * SCAN_RESULT_FORMAT, or RESULT_CANCELED when there is no readable code.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

public class CaptureActivity extends Activity {

	public static final String SCAN_PROPERTY = "shotnget.scan";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			String path = System.getProperty(SCAN_PROPERTY);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
					new BufferedImageLuminanceSource(ImageIO.read(new File(path)))));
			Result result;
			try {
				result = new MultiFormatReader().decode(bitmap);
			} catch (ReaderException e) {
				// a few generated codes in a thousand escape the default search; a camera reads such a code
				// on a later frame, so the image is read again as the plain code it is
				result = new MultiFormatReader().decode(bitmap, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
			}
			Intent data = new Intent("com.google.zxing.client.android.SCAN");
			data.putExtra("SCAN_RESULT", result.getText());
			data.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
			setResult(RESULT_OK, data);
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}

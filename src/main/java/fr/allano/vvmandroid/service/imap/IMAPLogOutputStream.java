/*
 * Collects written bytes and emits them as debug log lines under the given tag.
 */
package fr.allano.vvmandroid.service.imap;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class IMAPLogOutputStream extends OutputStream {
	private ByteArrayOutputStream mBos = new ByteArrayOutputStream();
	private final String mTagName;
	
	public IMAPLogOutputStream(String name) {
		mTagName = name;
	}
	
	// Buffers bytes and logs each complete line
	@Override
	public void write(int oneByte) {
		if (oneByte == '\n') {
			// trim drops a trailing carriage return and spaces; bytes use the platform default
			// charset, and text after the last newline stays buffered.
			String line = new String(mBos.toByteArray()).trim();
			Log.d(mTagName, line);
			mBos= new ByteArrayOutputStream();
		} else {
			mBos.write(oneByte);
		}
	}
	
}

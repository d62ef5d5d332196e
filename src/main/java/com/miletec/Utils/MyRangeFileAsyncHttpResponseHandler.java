package com.miletec.Utils;

import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ConnectionReleaseTrigger;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * A range download into a file that can be cancelled. After cancle() the body copy stops at the
 * next read, the bytes written so far stay in the file for a later resume, and the download ends
 * in onFailure (status 0, an InterruptedIOException), never in onSuccess.
 */
public abstract class MyRangeFileAsyncHttpResponseHandler extends RangeFileAsyncHttpResponseHandler {
	/**
	 * volatile because cancle() is called from another thread than the worker thread that copies
	 * the body.
	 */
	private volatile boolean isCancle = false;

	public MyRangeFileAsyncHttpResponseHandler(File file) {
		super(file);
	}

	public void cancle() {
		isCancle = true;
	}

	public boolean isCancle() {
		return isCancle;
	}

	@Override
	protected byte[] getResponseData(HttpEntity entity) throws IOException {
		if (entity == null) {
			return super.getResponseData(null);
		}
		// Only the content stream is wrapped, so the superclass's range and file handling stay as
		// they are.
		return super.getResponseData(new HttpEntityWrapper(entity) {
			@Override
			public InputStream getContent() throws IOException {
				InputStream content = wrappedEntity.getContent();
				return content == null ? null : new CancelInputStream(content);
			}
		});
	}

	private class CancelInputStream extends FilterInputStream {
		CancelInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// Checked before each read. A read already blocked finishes first, and the cancel acts
			// at the next read.
			if (isCancle) {
				throw new InterruptedIOException("download cancelled");
			}
			return super.read(b, off, len);
		}

		@Override
		public int read(byte[] b) throws IOException {
			// Goes through the three-argument read, so both read paths check the cancel flag.
			return read(b, 0, b.length);
		}

		@Override
		public void close() throws IOException {
			// Drops the connection instead of reading the rest of the body.
			if (isCancle && in instanceof ConnectionReleaseTrigger) {
				((ConnectionReleaseTrigger) in).abortConnection();
			} else {
				super.close();
			}
		}
	}
}

package com.duapps.ad.video2;

import java.io.InputStream;

/**
 * Input stream adapter. If input stream is modified on fly, modified version is returned on
 * {@code openStream} call.
 */
public interface StreamSource {

	/**
	 * Used only for gzip responses, where its stream is decompressed.
	 */
	public InputStream openStream();
}

/*
 * Compresses and expands whole byte arrays in memory with GZIP, and rejects null input with an
 * exception.
 */
package com.garlevel.mcap.core.external.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression of byte arrays, used by the request and response streams.
 */
public class CompressionUtils {

	public static byte[] compress(byte[] data) throws Exception {
		if (data == null) {
			throw new Exception("no data to compress");
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// The GZIP stream must be closed before toByteArray, since closing writes the trailer.
		// Read inside the try, the bytes would be incomplete.
		try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {
			gzipOutputStream.write(data);
		}
		return outputStream.toByteArray();
	}

	public static byte[] decompress(byte[] data) throws Exception {
		if (data == null) {
			throw new Exception("no data to decompress");
		}
		// Input that is not GZIP makes the stream throw.
		try (GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return gzipInputStream.readAllBytes();
		}
	}
}

package com.garlevel.mcap.core.external.basic.interfaces;

/**
 * Compression counterpart of Encryptable; the interim methods pair with Streamable so a
 * decompressed result can be held and consumed in a later step.
 */
public interface Compressable extends Streamable {

	/**
	 * compresses the object and returns byte[]
	 * 
	 * @return byte[]
	 * @throws Exception
	 *             in case some error occurs
	 * */
	byte[] compress() throws Exception;

	/**
	 * first encrypts the object then compresses it and returns byte[]
	 * 
	 * @return byte[]
	 * @throws Exception
	 *             in case some error occurs
	 * */
	byte[] compress(Encryptable encryptionEngine) throws Exception;

	/**
	 * decompresses the object provided
	 * 
	 * @param byte[] that has to be decompressed
	 * @throws Exception
	 *             in case some error occurs
	 * */
	void decompress(byte[] decryptedCompressableObject) throws Exception;

	/**
	 * decompresses the object provided and provides a stream which can be used for subsequent ops
	 * 
	 * @param byte[] that has to be decompressed
	 * @throws Exception
	 *             in case some error occurs
	 * */
	void decompressToInterim(byte[] decompressedCompressableObject) throws Exception;

	/**
	 * decompresses the object from interim stream
	 * 
	 * @throws Exception
	 *             in case some error occurs
	 * */
	void decompressFromInterim() throws Exception;
}

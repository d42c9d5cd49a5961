package com.garlevel.mcap.core.external.basic.interfaces;

/**
 * Encryption counterpart of Compressable; the interim methods pair with Streamable so decrypted
 * bytes can be held for a later step.
 */
public interface Encryptable extends Streamable {

	/**
	 * encrypts the object and returns byte[]
	 * 
	 * @return byte[]
	 * @throws Exception
	 *             in case some error occurs
	 * */
	public byte[] encrypt() throws Exception;

	/**
	 * first compresses the object then encrypts it and returns byte[]
	 * 
	 * @return byte[]
	 * @throws Exception
	 *             in case some error occurs
	 * */
	public byte[] encrypt(Compressable compressionEngine) throws Exception;

	/**
	 * decrypts the object provided
	 * 
	 * @param byte[] that has to be decrypted
	 * @throws Exception
	 *             in case some error occurs
	 * */
	public void decrypt(byte[] encryptedCompressableObject) throws Exception;

	/**
	 * decrypts the object provided and provides a stream which can be used for subsequent ops
	 * 
	 * @param byte[] that has to be decrypted
	 * @throws Exception
	 *             in case some error occurs
	 * */
	public void decryptToInterim(byte[] encryptedCompressableObject) throws Exception;

	/**
	 * decrypts from previously provided stream
	 * 
	 * @throws Exception
	 *             in case some error occurs
	 * */
	public void decryptFromInterim() throws Exception;
}

package com.garlevel.mcap.core.external.basic.interfaces;

/**
 * Holds a byte array between operations so encryption or compression results can be passed along.
 */
public interface Streamable {

	/**
	 * provides a byte array stream for subsequent operations, if the encryption or decryption is done on object to be
	 * encrypted or decrypted
	 * 
	 * @param byte[] ideally the byte array represents the encrypted object
	 * @throws Exception
	 *             in case some error occurs
	 * */
	public void consumeStream(byte[] byteStreamFromExternalRepresentation) throws Exception;

	/**
	 * @return byte[] if the encryption or decryption is done on object to be encrypted or decrypted, this method is
	 *         then used to retrieve the object for subsequent operations
	 * @throws Exception
	 *             in case some error occurs
	 * */
	public byte[] getStream() throws Exception;
}

/*
 * Builds a string by XOR-ing every byte of the given arrays, taken in order as one stream, with
 * the passphrase characters repeated cyclically; encode resets the position, so repeated calls
 * give the same output.
 */
package cl.renvetor.util;

public class KeyEncription {
	private final String mPassphrase;

	public int mOffset = 0;
	
	private final byte[][] mArray;

	public KeyEncription(String passphrase, byte[]... array) {

		mPassphrase = passphrase;
		mArray = array;

	}

	public String encode() {

		StringBuilder sb = new StringBuilder();
		mOffset = 0;
		
		for (int i = 0; i < mArray.length; i++) {
			
			byte[] part = mArray[i];

			for (int j = 0; j < part.length; j++) {
				// The byte is sign-extended before the XOR, so values above 127 give chars beyond
				// the byte range.
				sb.append((char) (part[j] ^ getNextByte()));
				
			}
		}

		return sb.toString();
	}
	
	private char getNextByte() {
		
		if (mOffset == mPassphrase.length()) {
			mOffset = 0;
		}

		return mPassphrase.charAt(mOffset++);
	}

}

/*
 * Integer codes 1 to 4 naming kinds of error.
 */
package com.jaldetor.shotngetcore;

public class SGErrors {
	
	public static final int XML_SERIALIZER = 1;
	public static final int NETWORK_ERROR = 2;
	public static final int IO_ERROR = 3;
	public static final int CRYPTO_ERROR = 4;
}

/* Stand-in for the maker's StringUtils, written from its callers in this project. */
package com.emergentideas.utils;

import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

	public static byte[] readStreamBytes(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}

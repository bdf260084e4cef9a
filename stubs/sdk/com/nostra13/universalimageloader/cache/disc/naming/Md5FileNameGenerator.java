/*
 * Stand-in for the Universal Image Loader SDK: names a disc cache file after the MD5 of the image
 * URI (written in base 36).
 */
package com.nostra13.universalimageloader.cache.disc.naming;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Md5FileNameGenerator implements FileNameGenerator {

	@Override
	public String generate(String imageUri) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] md5 = digest.digest(imageUri.getBytes("UTF-8"));
			// UIL uses abs() of the signed value instead.
			return new BigInteger(1, md5).toString(36);
		} catch (Exception e) {
			return String.valueOf(imageUri.hashCode());
		}
	}
}

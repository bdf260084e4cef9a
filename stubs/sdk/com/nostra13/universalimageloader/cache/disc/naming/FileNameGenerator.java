/*
 * Stand-in for the Universal Image Loader SDK: names the disc cache file of an image URI.
 */
package com.nostra13.universalimageloader.cache.disc.naming;

public interface FileNameGenerator {

	String generate(String imageUri);
}

/*
 * Stand-in for the Universal Image Loader SDK: the order in which waiting load tasks run (LIFO
 * runs the latest request first).
 */
package com.nostra13.universalimageloader.core.assist;

public enum QueueProcessingType {
	FIFO, LIFO
}

/*
 * Stand-in for the Umeng social SDK: anything that can be shared as the media of a share (an
 * image, or a platform's share content).
 */
package com.umeng.socialize.media;

public interface UMediaObject {
}

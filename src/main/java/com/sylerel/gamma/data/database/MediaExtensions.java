/*
 * Holds lowercase file extensions grouped as image, audio and video in shared static lists, which
 * a caller can test a file's extension against with contains.
 */
package com.sylerel.gamma.data.database;

import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Arrays;

// Static values
public final  class MediaExtensions  implements BaseColumns {
	public static final ArrayList<String> IMAGE_EXTENSIONS = new ArrayList<String>(Arrays.asList("jpg",
			"png", "bmp", "jpeg", "gif"));
	public static final ArrayList<String> AUDIO_EXTENSIONS = new ArrayList<String>(Arrays.asList("mp3",
			"aac", "wav", "m4a"));
	public static final ArrayList<String> VIDEO_EXTENSIONS = new ArrayList<String>(Arrays.asList("mpg",
			"mpeg", "avi", "mp4"));
}

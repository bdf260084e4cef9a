/*
 * Stand-in for the Universal Image Loader SDK (the app's fork, which adds delete(String)): the disc
 * cache of downloaded images, one file per URI named by the FileNameGenerator. get(uri) gives the
 * cached file, or null when the image is not cached. When the files pass the size limit, the oldest
 * ones are deleted.
 */
package com.nostra13.universalimageloader.cache.disc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

public class DiscCache {

	private final File dir;
	private final FileNameGenerator nameGenerator;
	private final long maxSize;

	public DiscCache(File dir, FileNameGenerator nameGenerator, long maxSize) {
		this.dir = dir;
		this.nameGenerator = nameGenerator;
		this.maxSize = maxSize;
		dir.mkdirs();
	}

	public File get(String imageUri) {
		File file = new File(dir, nameGenerator.generate(imageUri));
		return file.exists() ? file : null;
	}

	public void delete(String imageUri) {
		new File(dir, nameGenerator.generate(imageUri)).delete();
	}

	public synchronized void put(String imageUri, byte[] data) throws IOException {
		dir.mkdirs();
		File file = new File(dir, nameGenerator.generate(imageUri));
		File tmp = new File(dir, file.getName() + ".tmp");
		FileOutputStream out = new FileOutputStream(tmp);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		file.delete();
		tmp.renameTo(file);
		trim();
	}

	private void trim() {
		File[] files = dir.listFiles();
		if (files == null || maxSize <= 0) {
			return;
		}
		long total = 0;
		for (File f : files) {
			total += f.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return a.lastModified() < b.lastModified() ? -1 : (a.lastModified() == b.lastModified() ? 0 : 1);
			}
		});
		for (int i = 0; i < files.length && total > maxSize; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}
}

package com.obdatia.multipicselect;

/**
 * An image folder of the picker: its name, the path of its newest image (the cover) and how many
 * images it holds. Folders sort by image count, the largest first, then by name.
 */
public class Folder implements Comparable<Folder> {

	private String dirName;
	private String firstImgPath;
	private int imgNum;

	public String getDirName() {
		return dirName;
	}

	public void setDirName(String dirName) {
		this.dirName = dirName;
	}

	public String getFirstImgPath() {
		return firstImgPath;
	}

	public void setFirstImgPath(String firstImgPath) {
		this.firstImgPath = firstImgPath;
	}

	public void setImgNum(int imgNum) {
		this.imgNum = imgNum;
	}

	@Override
	public int compareTo(Folder another) {
		if (imgNum != another.imgNum) {
			// Compared explicitly rather than subtracted: the larger count comes first.
			return imgNum > another.imgNum ? -1 : 1;
		}
		if (dirName == null) {
			// Within the same count, an unnamed folder sorts after any named one.
			return another.dirName == null ? 0 : 1;
		}
		return another.dirName == null ? -1 : dirName.compareTo(another.dirName);
	}
}

package com.calranor.uaf.install;

/**
 * One package to fetch into the game directory.
 */
public class GamePackage {

	private final String name;
	private final String fileName;
	private final int size;
	private final String url;
	private final String md5;
	/** Whether the file is a zip to unpack into the game directory once downloaded. */
	private final boolean unpack;
	private int downloadId;

	public GamePackage(String name, String fileName, int size, String url, String md5, boolean unpack) {
		this.name = name;
		this.fileName = fileName;
		this.size = size;
		this.url = url;
		this.md5 = md5;
		this.unpack = unpack;
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return fileName;
	}

	public int getSize() {
		return size;
	}

	public String getUrl() {
		return url;
	}

	public String getMd5() {
		return md5;
	}

	public boolean isUnpack() {
		return unpack;
	}

	public int getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(int id) {
		downloadId = id;
	}
}

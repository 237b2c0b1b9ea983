/*
 * Holds the state of one task attachment as the screens use it: names, file type and path, whether
 * it loaded, an error text, and a thumbnail bitmap. It is a plain mutable holder with no checks.
 * Every field starts at null, false or 0, except thumbnailAvailable, which starts true.
 */
package com.lornebex.android.Model;

import android.graphics.Bitmap;

public class Attachment {

	private long taskID;
	private String clientName;
	private String uniqueName;
	private String fileType;
	private String filepath;
	/**
	 * loaded and error are set independently; nothing here keeps them consistent.
	 */
	private boolean loaded;
	private String error;
	private Bitmap thumbnail;
	// Until the thumbnail request answers, the list shows a spinner rather than the file name.
	private boolean thumbnailAvailable = true;

	public long getTaskID() {
		return taskID;
	}

	public void setTaskID(long taskID) {
		this.taskID = taskID;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	/**
	 * The bitmap is stored by reference, and setThumbnailAvailable is separate, so callers must
	 * set each one.
	 */
	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	public boolean isThumbnailAvailable() {
		return thumbnailAvailable;
	}

	public void setThumbnailAvailable(boolean thumbnailAvailable) {
		this.thumbnailAvailable = thumbnailAvailable;
	}
}

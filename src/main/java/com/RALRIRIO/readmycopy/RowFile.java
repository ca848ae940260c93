package com.RALRIRIO.readmycopy;

/**
 * One row of the file list: the icon of its type and its name.
 */
public class RowFile {
	public int icon;
	public String title;

	public RowFile(int icon, String title) {
		this.icon = icon;
		this.title = title;
	}
}

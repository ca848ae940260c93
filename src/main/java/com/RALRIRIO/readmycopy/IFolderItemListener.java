package com.RALRIRIO.readmycopy;

import java.io.File;

/**
 * Told by the file list when a file is tapped or a folder cannot be read.
 */
public interface IFolderItemListener {
	void OnCannotFileRead(File file);

	void OnFileClicked(File file);
}

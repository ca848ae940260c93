package com.RALRIRIO.readmycopy;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The storages that can be browsed: "sdCard" is the primary shared storage when it is mounted,
 * "externalSdCard" a second, removable one when the device has one. A key with no storage is
 * absent.
 */
public class ExternalStorage {

	public static Map<String, File> getAllStorageLocations() {
		Map<String, File> locations = new HashMap<String, File>();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			locations.put("sdCard", Environment.getExternalStorageDirectory());
		}
		// SECONDARY_STORAGE lists the removable storages, separated by ':'.
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			for (String dir : secondary.split(":")) {
				File folder = new File(dir);
				if (folder.isDirectory() && folder.canRead()) {
					locations.put("externalSdCard", folder);
					break;
				}
			}
		}
		return locations;
	}
}

package jp.co.welletro;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the roots of the mounted storage volumes of one kind: 3 the removable ones, any other kind
 * every mounted volume. The primary volume comes first.
 */
public class ExternalStorageChecker {
	public String[] getStoragePaths(int type) {
		StorageManager sm = (StorageManager) ALActivity.MainActivity.getSystemService(Context.STORAGE_SERVICE);
		List<String> paths = new ArrayList<String>();
		for (StorageVolume volume : sm.getStorageVolumes()) {
			File dir = volume.getDirectory();
			if (dir == null || !Environment.MEDIA_MOUNTED.equals(volume.getState())) continue;
			if (type == 3 && !volume.isRemovable()) continue;
			if (volume.isPrimary()) {
				paths.add(0, dir.getPath());
			} else {
				paths.add(dir.getPath());
			}
		}
		return paths.toArray(new String[0]);
	}
}

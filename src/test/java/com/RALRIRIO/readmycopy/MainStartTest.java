package com.RALRIRIO.readmycopy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;

/** The start of the app: the launcher opens Main, which lists the storage once permitted. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

	@Test
	public void launcherListsTheStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStorageDirectory();
		System.out.println("SD " + sd);
		new File(sd, "b.txt").createNewFile();
		new File(sd, "a.pdf").createNewFile();
		new File(sd, "Docs").mkdirs();
		new File(sd, "x.doc").createNewFile();

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), Main.class.getName());
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, launch).setup();
		Main main = controller.get();
		String[] perms = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
		main.onRequestPermissionsResult(1, perms, new int[] {PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		ListView list = main.findViewById(R.id.list);
		TextView path = main.findViewById(R.id.path);
		System.out.println(path.getText() + " " + list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++) System.out.println(((RowFile) list.getAdapter().getItem(i)).title);
	}
}

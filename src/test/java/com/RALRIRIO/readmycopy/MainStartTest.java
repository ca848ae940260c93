/*
 * Walks the app's first start. Main is launched through the package's launcher intent and asks for
 * permissions before it lists anything. Once they are granted, it lists the storage folder with
 * folders first, then readable files by name, each with an icon for its type.
 */
package com.RALRIRIO.readmycopy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The start of the app (README): the launcher opens Main, which lists the storage once permitted. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

	@Test
	public void launcherListsTheStorageOncePermitted() throws Exception {
		File sd = Host.storage();
		for (String name : new String[] {"b.txt", "a.pdf", "c.epub", "d.HTML", "e.htm", "x.doc", "noext"}) {
			Host.write(sd, name, "");
		}
		new File(sd, "Docs").mkdirs();

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.RALRIRIO.readmycopy");
		Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
		// Main asks for exactly Host.PERMISSIONS when it is created, before the test has granted
		// anything.
		assertArrayEquals(Host.PERMISSIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Host.PERMISSIONS);
		// Four results of 0, which is PackageManager.PERMISSION_GRANTED, one for each requested
		// permission.
		main.onRequestPermissionsResult(1, Host.PERMISSIONS, new int[] {0, 0, 0, 0});
		Host.run(600);

		assertEquals("location : " + sd.getAbsolutePath(), ((TextView) main.findViewById(R.id.path)).getText().toString());
		ListView list = main.findViewById(R.id.list);
		// x.doc and noext are left out and the folder comes first. The d.HTML row shows that
		// extension matching ignores case, and htm and HTML share one icon.
		String[] names = {"Docs", "a.pdf", "b.txt", "c.epub", "d.HTML", "e.htm"};
		int[] icons = {R.drawable.folder, R.drawable.pdf, R.drawable.txt, R.drawable.book, R.drawable.html, R.drawable.html};
		assertEquals(names.length, list.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			RowFile row = (RowFile) list.getAdapter().getItem(i);
			assertEquals(names[i], row.title);
			assertEquals(icons[i], row.icon);
		}
		// A null convertView makes the adapter inflate a fresh row, so this checks that the title
		// reaches the row layout itself.
		TextView shown = list.getAdapter().getView(0, null, list).findViewById(R.id.txtTitle);
		assertEquals("Docs", shown.getText().toString());
	}
}

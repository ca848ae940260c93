package com.RALRIRIO.readmycopy;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by Main's copy button: waits for the user to copy a text in any app, then has Lecture
 * read it and stops. An empty copy is ignored.
 */
public class CopyService extends Service implements ClipboardManager.OnPrimaryClipChangedListener {
	private ClipboardManager clipboard;

	@Override
	public void onCreate() {
		super.onCreate();
		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.addPrimaryClipChangedListener(this);
	}

	public void onPrimaryClipChanged() {
		ClipData clip = clipboard.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) return;
		CharSequence text = clip.getItemAt(0).coerceToText(this);
		if (text == null || text.toString().trim().equals("")) return;

		Intent intent = new Intent(this, Lecture.class);
		intent.putExtra("textToRead", text.toString());
		intent.putExtra("isDev", false);
		intent.putExtra("extension", EnumTypeExtension.COPY.toString());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		// onDestroy stops listening.
		stopSelf();
	}

	@Override
	public void onDestroy() {
		clipboard.removePrimaryClipChangedListener(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

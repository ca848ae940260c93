package com.RALRIRIO.readmycopy;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LectureTest {

	@Test
	public void readsATextAloud() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 40; i++) sb.append("Phrase number ").append(i).append(" is here. ");
		File txt = Host.write(Host.storage(), "story.txt", sb.toString());
		Lecture lecture = Host.open(txt);
		System.out.println("L=" + org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener());
		for (int k = 0; k < 6; k++) { Host.run(500); System.out.println(Host.spoken() + " pause=" + org.robolectric.util.ReflectionHelpers.getField(lecture, "isPause")); }
		System.out.println(((TextView) lecture.findViewById(R.id.textView1)).getText());
		System.out.println(((TextView) lecture.findViewById(R.id.etPageNumber)).getText() + " " + ((TextView) lecture.findViewById(R.id.tvNbPage)).getText());
		System.out.println(Host.spoken());
	}
}

package com.RALRIRIO.readmycopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The reading screen on PDF files, opened with iText. */
@RunWith(RobolectricTestRunner.class)
public class PdfTest {
	@After
	public void close() {
		Host.closeAll();
	}

	/** A PDF with a page for each text; an empty text makes a page with no text. */
	static File pdf(String name, String... pages) throws Exception {
		File file = new File(Host.storage(), name);
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		for (String page : pages) {
			if (!page.isEmpty()) document.add(new Paragraph(page));
			writer.setPageEmpty(false);
			document.newPage();
		}
		document.close();
		return file;
	}

	/** About 500 characters, two pages of 320: "Word" and the letter, many times. */
	static String words(char letter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 50; i++) sb.append("Word").append(letter).append(i % 2 == 0 ? " and " : ". ");
		return sb.toString().trim();
	}

	@Test
	public void readsAPdfAloudPageAfterPage() throws Exception {
		Lecture lecture = Host.open(pdf("book.pdf", "Page one says hello.", "", "Page three says goodbye."));
		Host.reading();
		assertEquals("Page one says hello.", LectureTest.shown(lecture).trim());
		assertEquals("1 / 3", LectureTest.page(lecture));
		Host.speakAll();
		assertEquals("page one says hello. page three says goodbye.", LectureTest.said());
		assertEquals("3 / 3", LectureTest.page(lecture));
	}

	@Test
	public void movesThroughThePages() throws Exception {
		File file = pdf("book.pdf", words('a'), words('b'), words('c'));
		Lecture lecture = Host.open(file);
		Host.reading();
		android.view.View button = lecture.findViewById(R.id.imgbtnplay);
		lecture.avance(button);
		String endOfFirst = LectureTest.shown(lecture);
		lecture.avance(button);
		Host.run(400);
		assertEquals("2 / 3", LectureTest.page(lecture));
		assertTrue(LectureTest.shown(lecture).startsWith("Wordb and"));
		lecture.back(button);
		Host.run(400);
		assertEquals("1 / 3", LectureTest.page(lecture));
		assertEquals(endOfFirst, LectureTest.shown(lecture));

		jumpsStopsAndResumes(lecture, file);
	}

	/**
	 * On a document of three pages (or chapters) of two chunks, in words "Worda", "Wordb",
	 * "Wordc": a typed number jumps there and speaks, stop goes back to the first, and a bookmark
	 * on the second chunk of page 2 is where the document opens again.
	 */
	static void jumpsStopsAndResumes(Lecture lecture, File file) {
		LectureTest.typePage(lecture, "3");
		assertTrue(LectureTest.shown(lecture).startsWith("Wordc and"));
		assertTrue(LectureTest.last().trim().startsWith("Wordc and"));
		lecture.stop(null);
		assertEquals("1 / 3", LectureTest.page(lecture));
		assertTrue(LectureTest.shown(lecture).startsWith("Worda and"));

		LectureTest.typePage(lecture, "2");
		lecture.avance(lecture.findViewById(R.id.imgbtnplay));
		String bookmark = LectureTest.shown(lecture);
		lecture.save(null);
		Host.run(1200);
		lecture = Host.open(file);
		Host.reading();
		assertEquals("2 / 3", LectureTest.page(lecture));
		assertEquals(bookmark, LectureTest.shown(lecture));
	}

	/** A file that cannot be opened shows txt_Error and goes back to Main. */
	static void leavesWithError(File file) {
		Lecture lecture = Host.open(file);
		Host.until(lecture::isFinishing);
		assertEquals(lecture.getString(R.string.txt_Error), ShadowToast.getTextOfLatestToast());
		assertEquals(Main.class.getName(), shadowOf(lecture).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leavesAFileThatIsNotAPdf() throws Exception {
		leavesWithError(Host.write(Host.storage(), "fake.pdf", "Just some text."));
	}
}

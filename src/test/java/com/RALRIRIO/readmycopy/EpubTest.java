/*
 * Reads generated EPUB files through the app as a user would: epub writes a zip with one XHTML
 * chapter per body, Host.open taps it in Main's list, and the tests check the shown text, the
 * chapter counter and what was spoken, then move with Next and Previous. A text file with an .epub
 * name checks the error path.
 */
package com.RALRIRIO.readmycopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The reading screen on EPUB files, chapter by chapter. */
@RunWith(RobolectricTestRunner.class)
public class EpubTest {
	@After
	public void close() {
		Host.closeAll();
	}

	/** An EPUB with a chapter for each body, in reading order. */
	static File epub(String name, String... bodies) throws Exception {
		File file = new File(Host.storage(), name);
		StringBuilder manifest = new StringBuilder();
		StringBuilder spine = new StringBuilder();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// The mimetype entry comes first, as the EPUB container format expects.
			put(zip, "mimetype", "application/epub+zip");
			// container.xml points the reader to OEBPS/content.opf, the package written last.
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
					+ "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
					+ "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			// Chapter i becomes OEBPS/c<i>.xhtml, with a manifest item and a spine itemref of the
			// same id; the spine's order is the reading order.
			for (int i = 0; i < bodies.length; i++) {
				put(zip, "OEBPS/c" + i + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html "
						+ "xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>c</title></head><body>" + bodies[i] + "</body></html>");
				manifest.append("<item id=\"c").append(i).append("\" href=\"c").append(i)
						.append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
				spine.append("<itemref idref=\"c").append(i).append("\"/>");
			}
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package "
					+ "xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\"><metadata "
					+ "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Book</dc:title><dc:identifier "
					+ "id=\"id\">book</dc:identifier></metadata><manifest>" + manifest + "</manifest><spine>" + spine
					+ "</spine></package>");
		}
		return file;
	}

	private static void put(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}

	@Test
	public void readsAnEpubAloudChapterAfterChapter() throws Exception {
		// The middle chapter holds only a heading: it still counts in the three chapters, yet
		// nothing of it is spoken.
		Lecture lecture = Host.open(epub("book.epub", "<p>Chapter one begins.</p><p>It goes on.</p>",
				"<h1>Nothing to read</h1>", "<p>Chapter three ends.</p>"));
		Host.reading();
		assertEquals("Chapter one begins. It goes on.", LectureTest.shown(lecture).trim());
		assertEquals("1 / 3", LectureTest.page(lecture));
		Host.speakAll();
		assertEquals("chapter one begins. it goes on. chapter three ends.", LectureTest.said());
		assertEquals("3 / 3", LectureTest.page(lecture));

		// Ten identical chapters check a two-digit total in the counter.
		String[] ten = new String[10];
		Arrays.fill(ten, "<p>One of ten.</p>");
		lecture = Host.open(epub("ten.epub", ten));
		Host.reading();
		assertEquals("1 / 10", LectureTest.page(lecture));
	}

	@Test
	public void movesThroughTheChapters() throws Exception {
		File file = epub("book.epub", "<p>" + PdfTest.words('a') + "</p>", "<p>" + PdfTest.words('b') + "</p>",
				"<p>" + PdfTest.words('c') + "</p>");
		Lecture lecture = Host.open(file);
		Host.reading();
		View button = lecture.findViewById(R.id.imgbtnplay);
		String first = LectureTest.shown(lecture);
		// Next from the first screen still shows chapter one's words, and Previous brings back the
		// very same first screen.
		lecture.avance(button);
		assertTrue(LectureTest.shown(lecture).startsWith("Worda"));
		lecture.back(button);
		assertEquals(first, LectureTest.shown(lecture));
		lecture.avance(button);
		lecture.avance(button);
		// After two Nexts the counter says 2 / 3, so it counts chapters and chapter one takes more
		// than one screen.
		Host.run(400);
		assertEquals("2 / 3", LectureTest.page(lecture));
		assertTrue(LectureTest.shown(lecture).startsWith("Wordb and"));

		PdfTest.jumpsStopsAndResumes(lecture, file);
	}

	@Test
	public void leavesAFileThatIsNotAnEpub() throws Exception {
		// Plain text under an .epub name cannot be opened as a book.
		PdfTest.leavesWithError(Host.write(Host.storage(), "fake.epub", "Just some text."));
	}
}

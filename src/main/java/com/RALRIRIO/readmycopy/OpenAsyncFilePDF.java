package com.RALRIRIO.readmycopy;

import android.os.AsyncTask;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;

/**
 * Opens a PDF in the background. Lecture polls it: the reader and the parser stay null until the
 * file is open, and isException tells that it could not be opened.
 */
public class OpenAsyncFilePDF extends AsyncTask<String, Void, Void> {
	private volatile PdfReader reader = null;
	private volatile PdfReaderContentParser parser = null;
	private volatile boolean exception = false;

	@Override
	protected Void doInBackground(String... params) {
		try {
			PdfReader pdfReader = new PdfReader(params[0]);
			parser = new PdfReaderContentParser(pdfReader);
			reader = pdfReader;
		} catch (Exception e) {
			exception = true;
		}
		return null;
	}

	public PdfReader getReader() {
		return reader;
	}

	public PdfReaderContentParser getParser() {
		return parser;
	}

	public boolean isException() {
		return exception;
	}
}

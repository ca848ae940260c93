package com.RALRIRIO.readmycopy;

import android.os.AsyncTask;

import com.omt.epubreader.domain.Book;

/**
 * Opens an EPUB in the background. Lecture polls it: the book stays null until the file is open,
 * and isException tells that it could not be opened.
 */
public class OpenAsyncFileEPUB extends AsyncTask<String, Void, Void> {
	private volatile Book book = null;
	private volatile boolean exception = false;

	@Override
	protected Void doInBackground(String... params) {
		try {
			book = new Book(params[0]);
		} catch (Exception e) {
			exception = true;
		}
		return null;
	}

	public Book getBook() {
		return book;
	}

	public boolean isException() {
		return exception;
	}
}

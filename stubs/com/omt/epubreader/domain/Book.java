/*
 * Stand-in for the EPUB reader library that the app was built with, which no registry serves.
 * A small working replacement with only the members that the app calls; the EPUB itself is
 * parsed by epub4j.
 */
package com.omt.epubreader.domain;

import io.documentnode.epub4j.domain.Resource;
import io.documentnode.epub4j.domain.SpineReference;
import io.documentnode.epub4j.epub.EpubReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

public class Book {
	private final Vector<String> chaptersData;

	/** Opens an .epub file; one that is not an EPUB fails with an IOException. */
	public Book(String fullPath) throws IOException {
		List<SpineReference> spine;
		try (InputStream in = new FileInputStream(fullPath)) {
			spine = new EpubReader().readEpub(in).getSpine().getSpineReferences();
		}
		if (spine.isEmpty()) {
			throw new IOException("Not an EPUB: " + fullPath);
		}
		chaptersData = new Vector<String>();
		for (SpineReference reference : spine) {
			Resource resource = reference.getResource();
			String encoding = resource.getInputEncoding() != null ? resource.getInputEncoding() : "UTF-8";
			chaptersData.add(new String(resource.getData(), encoding));
		}
	}

	/** The documents of the reading order, as (X)HTML. */
	public Vector<String> getChaptersData() {
		return chaptersData;
	}
}

package com.RALRIRIO.readmycopy;

/**
 * Kind of document that Lecture reads. The name travels as the "extension" extra.
 */
public enum EnumTypeExtension {
	TXT, PDF, EPUB, HTML, COPY, WIKI
}

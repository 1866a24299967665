/*
 * Reads objects back from an existing file using file and header handling inherited from
 * AbstractObjectWriter. The constructor rejects directories and missing files, opens the file and
 * fetches the header capacity, and each read passes that capacity on.
 */
package de.eldatro.appender.net;

import java.io.File;
import java.io.IOException;

public class ObjectReader<T> extends AbstractObjectWriter {
	private final File filename;
	private int maxElementeImHeader;

	public ObjectReader(final File name) throws IOException {
		super();
		filename = name;
		if (name.isDirectory()) {
			throw new IllegalArgumentException("Datei ist ein Verzeichnis.");
		}
		if (!name.exists()) {
			throw new IllegalArgumentException("Datei exisitert nicht.");
		}
		openFile(filename);
		maxElementeImHeader = initHeaderBufferWennNotwendig();
	}

	@SuppressWarnings("unchecked")
	public T read() throws IOException, ClassNotFoundException {
		return (T) readAndUpdateHeader(maxElementeImHeader);
	}
}

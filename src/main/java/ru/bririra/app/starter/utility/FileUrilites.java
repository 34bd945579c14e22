/*
 * File helpers for the updater: recursive directory deletion, extraction of a zip archive into a
 * newly created folder, and reading a text file into one string. deleteDir and unZipIt report
 * failures as RuntimeException wrapping the cause, so callers do not have to declare checked
 * exceptions.
 */
package ru.bririra.app.starter.utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUrilites {
	public static void deleteDir(File folder) {
		try {
			// listFiles returns null when folder is not a readable directory, and then only the
			// delete below is tried.
			File[] files = folder.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isDirectory()) {
						// Subdirectories are emptied depth-first so that each folder.delete() runs
						// on an empty folder.
						deleteDir(f);
					} else if (!f.delete()) {
						throw new RuntimeException(String.format("Can't delete file %s.", f));
					}
				}
			}

			if (!folder.delete()) {
				throw new RuntimeException(String.format("Can't delete folder %s.", folder));
			}

		} catch (RuntimeException e) {
			// Each recursion level wraps the error again, so a failure two levels down carries
			// messages naming every enclosing folder.
			throw new RuntimeException(String.format("Error during deletion folder %s", folder), e);
		}
	}

	public static void unZipIt(File zipFile, File outputFolder) {
		try {
			final int BUFFER = 2048;

			try (ZipFile zip = new ZipFile(zipFile)) {
				// mkdir, not mkdirs: the parent must already exist and the output folder must not,
				// or extraction stops here.
				if (!outputFolder.mkdir()) {
					throw new RuntimeException(String.format("Can't crate outputFolder %s", outputFolder));
				}
				File canonicalOutputFolder = outputFolder.getCanonicalFile();

				Enumeration zipFileEntries = zip.entries();
				while (zipFileEntries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();

					String currentEntry = entry.getName();

					File destFile = new File(outputFolder, currentEntry);
					// Path.startsWith compares whole path elements, so an entry such as "../x"
					// that resolves outside the output folder is rejected before anything is
					// written.
					if (!destFile.getCanonicalFile().toPath().startsWith(canonicalOutputFolder.toPath())) {
						throw new RuntimeException(String.format("Entry %s is outside of outputFolder %s", currentEntry, outputFolder));
					}
					File destinationParent = destFile.getParentFile();

					// create the parent directory structure if needed
					if (!destinationParent.exists()) {
						// Only the parent of each entry is created here; a directory entry's own
						// folder appears once a file inside it is extracted.
						if (!destinationParent.mkdirs()) {
							throw new RuntimeException(String.format("Can't crate destinationParent %s", destinationParent));
						}
					}

					if (!entry.isDirectory()) {
						try (BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry))) {
							byte data[] = new byte[BUFFER];
							// write the current file to disk
							try (FileOutputStream fos = new FileOutputStream(destFile)) {
								try (BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER)) {
									int currentByte;

									// read and write until last byte is encountered
									while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
										dest.write(data, 0, currentByte);
									}

									dest.flush();
								}
							}
						}
					}
				}
			}

		} catch (IOException | RuntimeException ex) {
			throw new RuntimeException("Error during unzipping.", ex);
		}
	}

	/**
	 * Read file content into a string, joining lines without separators.
	 */
	public static String fileToText(File file) throws IOException {
		// Files.lines decodes as UTF-8 and holds the file open until closed, hence the
		// try-with-resources; an empty file gives "".
		try (Stream<String> stream = Files.lines(file.toPath())) {
			return stream.collect(Collectors.joining());
		}
	}
}

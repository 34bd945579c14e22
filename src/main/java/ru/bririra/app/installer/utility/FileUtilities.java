package ru.bririra.app.installer.utility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import ru.bririra.app.starter.utility.FileUrilites;

public class FileUtilities extends FileUrilites {
	/**
	 * Copy the source folder tree, files and subfolders, to a destination that does not exist yet.
	 */
	public static void copyFolder(File source, File destination) throws IOException {
		try (Stream<Path> paths = Files.walk(source.toPath())) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, destination.toPath().resolve(source.toPath().relativize(path)));
			}
		}
	}
}

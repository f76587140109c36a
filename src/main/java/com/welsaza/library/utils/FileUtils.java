package com.welsaza.library.utils;

public class FileUtils {

	/** The part of the path after its last '/'. */
	public static String getFileNameFromFilePath(String path) {
		// Without a '/' lastIndexOf gives -1 and the whole path comes back.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The {@link FileHandler.FileType} code of the file's extension, Unknown's when none matches. */
	public static int getFileTypeFromFile(String path) {
		String name = getFileNameFromFilePath(path);
		int dot = name.lastIndexOf('.');
		// Only the text after the last dot counts: "a.tar.gz" gives "gz".
		String extension = dot < 0 ? "" : name.substring(dot + 1);
		for (FileHandler.FileType type : FileHandler.FileType.values()) {
			if (type.getType().equalsIgnoreCase(extension)) {
				return type.getCode();
			}
		}
		return FileHandler.FileType.Unknown.getCode();
	}
}

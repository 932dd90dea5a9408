package melmelor.magnum.me.il2bosmap.utils;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    /** "stalingrad winter" gives "Stalingrad Winter". */
    public static String capitalizeWords(String text) {
        StringBuilder result = new StringBuilder(text.length());
        boolean start = true;
        for (char c : text.toCharArray()) {
            result.append(start ? Character.toUpperCase(c) : c);
            start = Character.isWhitespace(c) || c == '_' || c == '-';
        }
        return result.toString();
    }

    /** Deletes the file or directory at path with everything under it. */
    public static void deleteRecursively(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child.getPath());
        }
        file.delete();
    }

    /** Deletes the directory at path off the calling thread. */
    public static void deleteDirectoryAsync(final String path) {
        new Thread(() -> deleteRecursively(path)).start();
    }
}

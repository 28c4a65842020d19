/*
 * Wraps a local path for the sorted local list, which orders and displays it by its last name
 * element.
 */
package gardero.core;

import java.io.File;
import java.nio.file.Path;

/**
 * A local file or folder as shown in the local list.
 */
public class MyLocalFile implements Comparable<MyLocalFile> {

    private final Path path;

    public MyLocalFile(Path path) {
        this.path = path;
    }

    public File getFile() {
        return path.toFile();
    }

    public String getFileName() {
        return path.getFileName().toString();
    }

    /**
     * Uses File.length, which gives 0 for a missing file.
     */
    public long getSize() {
        return getFile().length();
    }

    @Override
    public int compareTo(MyLocalFile other) {
        // Case-sensitive String order, so "B.txt" sorts before "a.txt".
        return getFileName().compareTo(other.getFileName());
    }

    @Override
    public String toString() {
        return getFileName();
    }
}

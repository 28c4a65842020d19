/*
 * Wraps a J2SSH SFTP entry for the sorted remote list, which orders and displays it by its file
 * name.
 */
package gardero.core;

import com.sshtools.j2ssh.sftp.SftpFile;

/**
 * A remote file or folder as shown in the remote list.
 */
public class MyRemoteFile implements Comparable<MyRemoteFile> {

    private final SftpFile file;

    public MyRemoteFile(SftpFile file) {
        this.file = file;
    }

    public SftpFile getFile() {
        return file;
    }

    public String getFileName() {
        return file.getFilename();
    }

    /**
     * Narrows the size attribute of the listed entry to a long.
     */
    public long getSize() {
        return file.getAttributes().getSize().longValue();
    }

    @Override
    public int compareTo(MyRemoteFile other) {
        // Equal names compare as 0, so the sorted list model replaces an entry with the same name
        // instead of adding a second one.
        return getFileName().compareTo(other.getFileName());
    }

    @Override
    public String toString() {
        return getFileName();
    }
}

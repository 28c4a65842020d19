/*
 * Drives the upload and download buttons end to end. Each test builds files in the local or remote
 * folder, opens the window, selects list entries by name and clicks a button. It then waits for a
 * message in the msgs log, such as "OUT ..." or "ERR ...", before checking the files on disk. The
 * cancel test runs its upload and then its download in the same opened window.
 */
package gardero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;

import org.junit.Test;

/** Jobs 6, 7 and 8: upload, download and a cancelled transfer, through GARDERO's buttons. */
public class TransferTest extends GarderoTestBase {

    /**
     * Shared by tree and same; the comparison in same is byte-exact, so this is the only content
     * it accepts.
     */
    private static final byte[] CONTENT = "some content\n".getBytes();

    private static void tree(Path folder) throws Exception {
        // tree makes one top-level file and one file two folders deep, so only a recursive
        // transfer copies both.
        Files.write(folder.resolve("file.txt"), CONTENT);
        Files.createDirectories(folder.resolve("folder/sub"));
        Files.write(folder.resolve("folder/sub/nested.txt"), CONTENT);
    }

    private static boolean same(Path file) {
        try {
            // The existence check comes first, and any read error, such as the path being a
            // directory, yields false instead of failing the test.
            return Files.exists(file) && Arrays.equals(CONTENT, Files.readAllBytes(file));
        } catch (Exception ex) {
            return false;
        }
    }

    @Test
    public void uploadFileAndFolder() throws Exception {
        tree(local);
        open();
        // ".." is selected along with the real entries so the test can confirm it is skipped with
        // a DEB message.
        select("localList", "..", "file.txt", "folder");
        click("btnUpload");
        waitFor("uploaded folder", () -> msgs.has("OUT Local folder folder has been uploaded."));
        assertTrue(same(remote.resolve("file.txt")));
        assertTrue(same(remote.resolve("folder/sub/nested.txt")));
        assertTrue(msgs.has("DEB Local directory .. ignored!"));
        waitForNames("remoteList", "[file.txt, folder]");
    }

    @Test
    public void uploadWithNothingSelectedIsReported() throws Exception {
        open();
        JList<?> localList = field("localList");
        // The selection is cleared on the event thread, like every other Swing access here.
        onEdt(localList::clearSelection);
        click("btnUpload");
        waitFor("message", () -> msgs.has("ERR Please select a local file to upload!"));
    }

    @Test
    public void downloadFileAndFolder() throws Exception {
        tree(remote);
        open();
        select("remoteList", "file.txt", "folder");
        click("btnDownload");
        waitFor("downloaded folder", () -> msgs.has("OUT Remote folder folder has been downloaded."));
        assertTrue(same(local.resolve("file.txt")));
        assertTrue(same(local.resolve("folder/sub/nested.txt")));
    }

    @Test
    public void failedDownloadKeepsTheLocalItemItNeverWrote() throws Exception {
        Files.write(remote.resolve("file.txt"), CONTENT);
        // A directory already named file.txt sits where the download must write, so the download
        // fails and the directory must survive it.
        Files.createDirectories(local.resolve("file.txt"));
        open();
        select("remoteList", "file.txt");
        click("btnDownload");
        waitFor("failure", () -> msgs.hasStart("ERR File download failure: "));
        assertTrue(Files.isDirectory(local.resolve("file.txt")));
    }

    @Test
    public void uploadAndDownloadClickedTogetherTakeTurns() throws Exception {
        // Each file is 4 * 1024 * 1024 bytes, made by big.
        big(local.resolve("up.bin"), 4);
        big(remote.resolve("down.bin"), 4);
        open();
        select("localList", "up.bin");
        click("btnUpload");
        select("remoteList", "down.bin");
        click("btnDownload");
        waitFor("both transfers", () -> msgs.has("OUT Local file up.bin has been uploaded.")
                && msgs.has("OUT Remote file down.bin has been downloaded."));
        List<String> progress = new ArrayList<>();
        // The msgs lock is held while iterating messages, so writers that lock msgs cannot change
        // the list mid-read.
        synchronized (msgs) {
            for (String m : msgs.messages)
                if (m.matches("DEB (upload|download) of .*"))
                    progress.add(m.replaceAll(".* (started|completed).*", "$1"));
        }
        // The order started, completed, started, completed shows one transfer ended before the
        // other began; overlapping transfers would give started, started first.
        assertEquals(Arrays.asList("started", "completed", "started", "completed"), progress);
    }

    /** Presses Cancel in the progress window as soon as it shows. */
    private void cancelWhenProgressShows() {
        // Polled until a showing progress window is found; the lambda then clicks Cancel and
        // returns true, so the polling stops.
        waitFor("progress window", () -> {
            for (Window w : Window.getWindows())
                if (w instanceof GuiFileTransferProgress && w.isShowing()) {
                    AbstractButton cancel = find(w, AbstractButton.class, "Cancel");
                    try {
                        onEdt(cancel::doClick);
                    } catch (Exception ex) {
                        // onEdt throws a checked exception, which this lambda cannot declare.
                        throw new RuntimeException(ex);
                    }
                    return true;
                }
            return false;
        });
    }

    private static void big(Path file, long megabytes) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(file.toFile(), "rw")) {
            // setLength sizes the file without writing data; for 64 that is 64 * 1024 * 1024 =
            // 67108864 bytes.
            f.setLength(megabytes * 1024 * 1024);
        }
    }

    @Test
    public void cancelledTransfersLeaveNoPartialFile() throws Exception {
        // The files are 64 MiB each so the transfers are still running when Cancel is pressed.
        big(local.resolve("big.bin"), 64);
        big(remote.resolve("big2.bin"), 64);
        open();
        select("localList", "big.bin");
        click("btnUpload");
        cancelWhenProgressShows();
        // The file check waits for the deletion message, so it only runs after the cleanup has
        // been reported.
        waitFor("partial upload deleted", () -> msgs.has("DEB Remote partial part of local file big.bin was deleted!"));
        assertTrue(msgs.has("ERR Local file big.bin upload has been cancelled."));
        assertFalse(Files.exists(remote.resolve("big.bin")));

        select("remoteList", "big2.bin");
        click("btnDownload");
        cancelWhenProgressShows();
        waitFor("partial download deleted", () -> msgs.has("DEB Local partial part of remote file big2.bin was deleted!"));
        assertTrue(msgs.has("ERR Remote file big2.bin download has been cancelled."));
        assertFalse(Files.exists(local.resolve("big2.bin")));
    }
}

/*
 * Checks that files and folders dropped onto the remote list are uploaded while GARDERO runs as a
 * modal dialog. The drop is simulated by calling the list's transfer handler with a hand-made file
 * list; the test then waits for the upload messages, the refreshed list and the bytes in the
 * server's folder.
 */
package gardero.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JList;
import javax.swing.TransferHandler;

import org.junit.Test;

/** Job 9: files and folders dropped from another program onto the remote list are uploaded. */
public class FileDropTest extends GarderoTestBase {

    /**
     * Offers only the Java file-list flavor and returns the given files whatever flavor is asked
     * for.
     */
    private static Transferable fileList(File... files) {
        return new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) {
                return Arrays.asList(files);
            }
        };
    }

    @Test
    public void droppedFileAndFolderAreUploadedWhileAModalDialogShows() throws Exception {
        Path outside = tmp.newFolder("outside").toPath();
        Files.write(outside.resolve("dropped.txt"), "dropped".getBytes());
        Files.createDirectories(outside.resolve("droppedDir"));
        Files.write(outside.resolve("droppedDir/inner.txt"), "inner".getBytes());

        // Built on its own daemon thread because a modal dialog keeps its constructor from
        // returning while it shows; the test then finds the dialog among the open windows.
        Thread caller = new Thread(() -> new GARDERO(null, true, "127.0.0.1", server.getPort(), USER, PASSWORD, msgs));
        caller.setDaemon(true);
        caller.start();
        waitFor("modal dialog", () -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof GARDERO && w.isShowing()));
        gardero = (GARDERO) Arrays.stream(Window.getWindows()).filter(w -> w instanceof GARDERO && w.isShowing()).findFirst().get();

        JList<?> remoteList = field("remoteList");
        boolean[] imported = new boolean[1];
        // Runs on the event thread as a real drop would, and must return true for the drop to
        // count as accepted.
        onEdt(() -> imported[0] = remoteList.getTransferHandler().importData(new TransferHandler.TransferSupport(remoteList,
                fileList(outside.resolve("dropped.txt").toFile(), outside.resolve("droppedDir").toFile()))));
        assertTrue(imported[0]);

        // Uploads run off the event thread, so the test polls for both messages before checking
        // the list and the file contents.
        waitFor("dropped file and folder uploaded", () -> msgs.has("OUT Local file dropped.txt has been uploaded.")
                && msgs.has("OUT Local folder droppedDir has been uploaded."));
        waitForNames("remoteList", "[dropped.txt, droppedDir]");
        assertArrayEquals("dropped".getBytes(), Files.readAllBytes(remote.resolve("dropped.txt")));
        assertArrayEquals("inner".getBytes(), Files.readAllBytes(remote.resolve("droppedDir/inner.txt")));
    }
}

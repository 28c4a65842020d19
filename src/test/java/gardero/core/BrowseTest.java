/*
 * Drives GARDERO against the test server to check both lists: what they show after opening, moving
 * between folders by double-click and by typed path, refreshing, and the make-folder, rename and
 * delete buttons. Each test fills the temporary local or remote folder first, opens a session,
 * then acts through private fields read by reflection and compares the listed names with the files
 * on disk.
 */
package gardero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.Test;

/** Jobs 4, 5, 10, 11 and 12: browsing both sides, MkDir, Rename and Delete. */
public class BrowseTest extends GarderoTestBase {

    /**
     * Two visible files of 2048 and 1024 bytes, a hidden 5000-byte file and a folder holding one
     * file, enough to show which entries the lists leave out and what the total size label counts.
     */
    private static void fill(Path folder) throws Exception {
        Files.write(folder.resolve("a.txt"), new byte[2048]);
        Files.write(folder.resolve("b.txt"), new byte[1024]);
        Files.write(folder.resolve(".hidden"), new byte[5000]);
        Files.createDirectories(folder.resolve("dir"));
        Files.write(folder.resolve("dir/inner.txt"), new byte[1]);
    }

    /**
     * Selects first so the double-click applies to that item; the event has click count 2 at point
     * (5, 5) of the list.
     */
    private void doubleClick(String list, String name) throws Exception {
        select(list, name);
        JList<?> jlist = field(list);
        onEdt(() -> jlist.dispatchEvent(new MouseEvent(jlist, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false)));
    }

    /**
     * Sets the text and then dispatches a typed newline character, which is how the test makes
     * GARDERO load the typed path.
     */
    private void typePath(String textField, String path) throws Exception {
        JTextField field = field(textField);
        onEdt(() -> {
            field.setText(path);
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n'));
        });
    }

    private String text(String label) throws Exception {
        return this.<JLabel>field(label).getText();
    }

    @Test
    public void browseLocalFolder() throws Exception {
        fill(local);
        open();
        // The local list begins with ".." even at its starting folder and leaves out .hidden; the
        // expected "3 KB" matches 2048 + 1024 = 3072 bytes of the two visible files.
        assertEquals("[.., a.txt, b.txt, dir]", names("localList").toString());
        assertEquals("3 KB", text("localTotalSizeLabel"));

        doubleClick("localList", "dir");
        assertEquals("[.., inner.txt]", names("localList").toString());
        assertTrue(this.<JTextField>field("localPathTextField").getText().endsWith("dir"));

        typePath("localPathTextField", local.toString());
        assertEquals("[.., a.txt, b.txt, dir]", names("localList").toString());

        // Written without GARDERO knowing, so c.txt shows only after the refresh button.
        Files.write(local.resolve("c.txt"), new byte[1]);
        click("localRefreshButton");
        assertEquals("[.., a.txt, b.txt, c.txt, dir]", names("localList").toString());
    }

    @Test
    public void browseRemoteFolder() throws Exception {
        fill(remote);
        open();
        // At the remote root there is no ".." entry, unlike one level down in /dir.
        assertEquals("[a.txt, b.txt, dir]", names("remoteList").toString());
        assertEquals("3 KB", text("remoteTotalSizeLabel"));

        doubleClick("remoteList", "dir");
        assertEquals("[.., inner.txt]", names("remoteList").toString());
        assertEquals("/dir", this.<JTextField>field("remotePathTextField").getText());

        typePath("remotePathTextField", "/");
        assertEquals("[a.txt, b.txt, dir]", names("remoteList").toString());

        Files.write(remote.resolve("c.txt"), new byte[1]);
        click("remoteRefreshButton");
        assertEquals("[a.txt, b.txt, c.txt, dir]", names("remoteList").toString());
    }

    @Test
    public void mkDirOnBothSides() throws Exception {
        open();
        // Queued before the click, since the click does not return while the name prompt is open.
        answerNextDialog("made");
        click("localMkDirButton");
        assertTrue(Files.isDirectory(local.resolve("made")));
        answerNextDialog("made");
        click("remoteMkDirButton");
        assertTrue(Files.isDirectory(remote.resolve("made")));
        assertEquals("[made]", names("remoteList").toString());
    }

    @Test
    public void emptyOrCancelledNameMakesNothing() throws Exception {
        open();
        // An empty name and a cancelled prompt give different messages, and neither creates a
        // folder.
        answerNextDialog("");
        click("localMkDirButton");
        assertTrue(msgs.has("ERR Mkdir error: empty filename string!"));
        assertTrue(msgs.has("ERR Local directory could not be created"));
        answerNextDialog(null);
        click("remoteMkDirButton");
        assertTrue(msgs.has("ERR Mkdir canceled by user."));
        assertEquals("[]", names("remoteList").toString());

        Files.write(local.resolve("keep.txt"), new byte[1]);
        click("localRefreshButton");
        select("localList", "keep.txt");
        answerNextDialog("");
        click("localRenameButton");
        assertTrue(msgs.has("ERR Rename error: empty filename string!"));
        assertTrue(Files.exists(local.resolve("keep.txt")));
    }

    @Test
    public void renameOnBothSides() throws Exception {
        Files.write(local.resolve("old.txt"), new byte[1]);
        Files.createDirectories(remote.resolve("olddir"));
        open();
        select("localList", "old.txt");
        answerNextDialog("new.txt");
        click("localRenameButton");
        assertTrue(Files.exists(local.resolve("new.txt")));
        assertFalse(Files.exists(local.resolve("old.txt")));
        assertEquals("[.., new.txt]", names("localList").toString());

        select("remoteList", "olddir");
        answerNextDialog("newdir");
        click("remoteRenameButton");
        assertTrue(Files.isDirectory(remote.resolve("newdir")));
        assertEquals("[newdir]", names("remoteList").toString());
    }

    @Test
    public void deleteOnBothSides() throws Exception {
        Files.write(local.resolve("gone.txt"), new byte[1]);
        Files.createDirectories(local.resolve("emptydir"));
        Files.write(remote.resolve("gone.txt"), new byte[1]);
        Files.createDirectories(remote.resolve("emptydir"));
        open();
        // ".." is skipped with a debug message while emptydir and gone.txt are deleted, leaving
        // only "..".
        select("localList", "..", "emptydir", "gone.txt");
        click("localDeleteButton");
        assertTrue(msgs.has("DEB Local directory .. ignored!"));
        assertEquals("[..]", names("localList").toString());
        assertFalse(Files.exists(local.resolve("gone.txt")));

        select("remoteList", "emptydir", "gone.txt");
        click("remoteDeleteButton");
        assertEquals("[]", names("remoteList").toString());
        assertFalse(Files.exists(remote.resolve("emptydir")));

        // With the remote list now empty nothing is selected, so delete only reports an error.
        click("remoteDeleteButton");
        assertTrue(msgs.has("ERR Please select a remote file to delete!"));
    }
}

/*
 * Shared setup for GARDERO tests: each test gets a fresh SFTP server on a temporary remote folder,
 * a temporary local folder set as user.home with a known_hosts entry for that server, and a
 * message display that records every message. Helpers read GARDERO's private fields by reflection,
 * do Swing work on the event thread, answer option panes from a background thread and poll for
 * results that arrive from transfer threads. After each test the session is closed, every window
 * disposed, the server stopped and user.home restored.
 */
package gardero.core;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import msgdisp.core.MessageDisplayer;

/**
 * Starts the test SFTP server on a temporary remote folder, points user.home (J2SSH's known_hosts
 * and first local folder) at a temporary local folder, and drives GARDERO's window.
 */
public abstract class GarderoTestBase {

    /**
     * The one user and password pair the test server accepts for password login.
     */
    protected static final String USER = "alice";
    protected static final String PASSWORD = "secret-pw";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Path local;
    protected Path remote;
    protected TestSftpServer server;
    protected RecordingDisplayer msgs;
    protected GARDERO gardero;
    private String userHome;

    /** The caller's message display, keeping each message with its kind. */
    protected static class RecordingDisplayer extends MessageDisplayer {
        /**
         * Guarded by the displayer's lock, since messages come from the event thread, transfer
         * threads and the test thread alike.
         */
        final List<String> messages = new ArrayList<>();

        RecordingDisplayer() {
            super("test");
        }

        @Override public void printERR(String msg) { record("ERR " + msg); }
        @Override public void printOUT(String msg) { record("OUT " + msg); }
        @Override public void printDEB(String msg) { record("DEB " + msg); }
        @Override public void printGEN(String msg) { record("GEN " + msg); }

        private synchronized void record(String msg) {
            messages.add(msg);
        }

        synchronized boolean has(String msg) {
            return messages.contains(msg);
        }

        synchronized boolean hasStart(String prefix) {
            return messages.stream().anyMatch(m -> m.startsWith(prefix));
        }
    }

    @Before
    public void startServer() throws Exception {
        local = tmp.newFolder("local").toPath();
        remote = tmp.newFolder("remote").toPath();
        // Port 0 lets the server pick a free port, read back through getPort.
        server = new TestSftpServer(remote, 0, USER, PASSWORD, resource("keys/authorized_keys"));
        userHome = System.getProperty("user.home");
        // The old value is saved first so stopServer can restore it for later tests in the same
        // JVM.
        System.setProperty("user.home", local.toString());
        Files.createDirectories(local.resolve(".ssh"));
        // The server's host key is new for every test, so this line is written each time for J2SSH
        // to accept it.
        Files.write(local.resolve(".ssh/known_hosts"), (server.knownHostsLine() + "\n").getBytes());
        msgs = new RecordingDisplayer();
    }

    @After
    public void stopServer() throws Exception {
        if (gardero != null)
            gardero.disconnect();
        // Disposed on the event thread so no dialog or progress window carries over into the next
        // test.
        for (Window w : Window.getWindows())
            SwingUtilities.invokeAndWait(w::dispose);
        server.close();
        System.setProperty("user.home", userHome);
    }

    protected static Path resource(String name) throws Exception {
        return Paths.get(GarderoTestBase.class.getClassLoader().getResource(name).toURI());
    }

    protected GARDERO open() {
        // Non-modal, so the constructor returns with the session open and tests can check the
        // window at once.
        gardero = new GARDERO(null, false, "127.0.0.1", server.getPort(), USER, PASSWORD, msgs);
        return gardero;
    }

    @SuppressWarnings("unchecked")
    protected <T> T field(String name) throws Exception {
        // Unchecked: the caller's target type decides the cast, and a wrong type fails with
        // ClassCastException where the result is assigned.
        Field f = GARDERO.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(gardero);
    }

    protected static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** The names shown in one of GARDERO's lists, in order. */
    protected List<String> names(String list) throws Exception {
        ListModel<?> model = this.<JList<?>>field(list).getModel();
        List<String> result = new ArrayList<>();
        // The model is read on the event thread, where the lists are changed.
        onEdt(() -> {
            for (int i = 0; i < model.getSize(); i++)
                result.add(model.getElementAt(i).toString());
        });
        return result;
    }

    /** Waits until a list, refreshed from a transfer thread, shows the expected names. */
    protected void waitForNames(String list, String expected) {
        waitFor(list + " showing " + expected, () -> {
            try {
                return names(list).toString().equals(expected);
            } catch (Exception ex) {
                // A failed read counts as not matching yet, so polling goes on until the timeout.
                return false;
            }
        });
    }

    /** Selects the named items of a list, or none. */
    protected void select(String list, String... names) throws Exception {
        JList<?> jlist = field(list);
        List<String> shown = names(list);
        int[] indices = new int[names.length];
        for (int i = 0; i < names.length; i++)
            indices[i] = shown.indexOf(names[i]);
        onEdt(() -> jlist.setSelectedIndices(indices));
    }

    protected void click(String button) throws Exception {
        AbstractButton b = field(button);
        // doClick runs the action and returns only after it ends, so any prompt the action opens
        // must be answered by a thread started earlier through answerNextDialog.
        onEdt(b::doClick);
    }

    /**
     * Answers the next option pane that shows, from another thread: types the value into its
     * text or password field and presses OK, or presses Cancel when the value is null.
     */
    protected void answerNextDialog(String value) {
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                for (Window w : Window.getWindows()) {
                    JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class, null) : null;
                    if (pane != null) {
                        // let the option pane finish showing: it resets its value once shown
                        sleep(300);
                        try {
                            onEdt(() -> {
                                JTextField text = find(pane, JTextField.class, null);
                                if (value != null && text != null)
                                    text.setText(value);
                                find(pane, AbstractButton.class, value != null ? "OK" : "Cancel").doClick();
                            });
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                        return;
                    }
                }
                sleep(50);
            }
        });
        // Daemon, so a thread still waiting for a dialog that never shows does not keep the JVM
        // running; it gives up after 20 seconds.
        t.setDaemon(true);
        t.start();
    }

    /** The first component of a type, with the given button text if one is given. */
    protected static <T extends Component> T find(Component c, Class<T> type, String text) {
        // Depth-first: the component itself, then each child in order. A text may only be passed
        // with a button type, since it is read through an AbstractButton cast.
        if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting for " + what + "; messages: " + msgs.messages);
            sleep(50);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            // Keeps the interrupt flag set instead of losing it.
            Thread.currentThread().interrupt();
        }
    }
}

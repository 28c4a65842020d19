/*
 * Checks how a GARDERO session starts and ends: password and key logins, reports for a wrong
 * password, a closed port or a missing key file, prompts for an empty user name or a key
 * passphrase, a cancelled prompt, output without a message display, and disconnecting. Failed
 * setups are checked by the constructor returning with the dialog already disposed.
 */
package gardero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import com.sshtools.j2ssh.SshClient;

import org.junit.Test;

/** Jobs 1, 2, 3, 13 and 14: opening a session, asking for what is missing, disconnecting, messages. */
public class SessionTest extends GarderoTestBase {

    @Test
    public void passwordSessionOpensWithBothListsFilled() throws Exception {
        Files.write(local.resolve("here.txt"), new byte[10]);
        Files.write(remote.resolve("there.txt"), new byte[10]);
        open();
        assertTrue(gardero.isShowing());
        // The debug line names the authentication method used, telling a password login from a key
        // login.
        assertTrue(msgs.has("DEB SFTP authentication method name: password."));
        assertEquals("[.., here.txt]", names("localList").toString());
        assertEquals("[there.txt]", names("remoteList").toString());
    }

    @Test
    public void wrongPasswordIsReportedAndDisposesTheDialog() {
        gardero = new GARDERO(null, false, "127.0.0.1", server.getPort(), USER, "wrong", msgs);
        assertTrue(msgs.has("ERR SFTP Client => Exception (Authentication): Login failed."));
        assertFalse(gardero.isDisplayable());
    }

    @Test
    public void closedPortIsReportedAndDisposesTheDialog() throws Exception {
        // The port comes from a socket that is closed again, so it is free but nothing listens on
        // it.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        gardero = new GARDERO(null, false, "127.0.0.1", port, USER, PASSWORD, msgs);
        assertTrue(msgs.messages.toString(), msgs.hasStart("ERR SFTP Client => Connect: "));
        assertFalse(gardero.isDisplayable());
    }

    @Test
    public void withoutMessageDisplayErrorsGoToTheConsole() {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush, so everything printed is in the buffer when the constructor returns.
        System.setErr(new PrintStream(captured, true));
        try {
            gardero = new GARDERO(null, false, "127.0.0.1", server.getPort(), USER, "wrong", null);
        } finally {
            // Restored in finally so a throwing constructor still leaves System.err as it was.
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("Login failed."));
    }

    @Test
    public void unencryptedKeySessionOpens() throws Exception {
        // A null passphrase with an unencrypted key logs in without any prompt.
        gardero = new GARDERO(null, false, "127.0.0.1", server.getPort(), USER, resource("keys/id_rsa").toString(), null, msgs);
        assertTrue(msgs.messages.toString(), gardero.isShowing());
        assertTrue(msgs.has("DEB SFTP authentication method name: publickey."));
    }

    @Test
    public void encryptedKeyAsksForThePassphrase() throws Exception {
        // Queued before the constructor, which waits on the passphrase prompt.
        answerNextDialog("secret");
        gardero = new GARDERO(null, false, "127.0.0.1", server.getPort(), USER, resource("keys/id_rsa_encrypted").toString(), null, msgs);
        assertTrue(msgs.messages.toString(), gardero.isShowing());
    }

    @Test
    public void missingKeyFileIsReportedAndDisposesTheDialog() throws Exception {
        gardero = new GARDERO(null, false, "127.0.0.1", server.getPort(), USER, local.resolve("nokey").toString(), null, msgs);
        assertTrue(msgs.messages.toString(), msgs.hasStart("ERR SFTP Client => Private Key File"));
        assertFalse(gardero.isDisplayable());
    }

    @Test
    public void emptyUserNameIsAskedFor() throws Exception {
        answerNextDialog(USER);
        // An empty name is treated like a missing one and asked for.
        gardero = new GARDERO(null, false, "127.0.0.1", server.getPort(), "", PASSWORD, msgs);
        assertTrue(msgs.has("DEB User name is empty!"));
        assertTrue(gardero.isShowing());
    }

    @Test
    public void cancelledPromptDisposesWithoutConnecting() throws Exception {
        answerNextDialog(null);
        gardero = new GARDERO(null, false, "127.0.0.1", server.getPort(), null, PASSWORD, msgs);
        assertFalse(gardero.isDisplayable());
        assertFalse(msgs.hasStart("DEB SFTP authentication"));
        // The connection field stays unset when the prompt is cancelled.
        assertEquals(null, field("ssh"));
    }

    @Test
    public void disconnectClosesConnectionAndDialog() throws Exception {
        open();
        // Read before disconnect so the client can still be checked after GARDERO lets it go.
        SshClient ssh = field("ssh");
        gardero.disconnect();
        assertFalse(ssh.isConnected());
        assertFalse(gardero.isDisplayable());
        assertTrue(msgs.has("OUT SFTP Clent is now disconnected!"));
    }
}

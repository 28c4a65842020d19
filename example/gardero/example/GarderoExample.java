package gardero.example;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

import gardero.core.GARDERO;
import msgdisp.core.MessageDisplayer;

/**
 * Does the caller's part: opens a non-modal GARDERO with a message window.
 *   HOST PORT USER [PASSWORD]                 password login
 *   HOST PORT USER --key KEYFILE [PASSPHRASE] key login
 * What is left out is asked for by GARDERO itself. Closing the dialog disconnects.
 */
public class GarderoExample {

    /**
     * Arguments are read by position, so a password of "--key" cannot be given. A missing port
     * means 22, and a non-numeric port throws NumberFormatException before any window opens.
     */
    public static void main(String[] args) {
        String host = args.length > 0 ? args[0] : null;
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 22;
        String user = args.length > 2 ? args[2] : null;
        MessageDisplayer msgdisp = new MessageDisplayer("GARDERO messages");

        final GARDERO gardero;
        if (args.length > 3 && args[3].equals("--key")) {
            String keyFile = args.length > 4 ? args[4] : null;
            String passphrase = args.length > 5 ? args[5] : null;
            gardero = new GARDERO((JDialog) null, false, host, port, user, keyFile, passphrase, msgdisp);
        } else {
            String password = args.length > 3 ? args[3] : null;
            gardero = new GARDERO((JDialog) null, false, host, port, user, password, msgdisp);
        }

        // The dialog is non-modal, so the constructor has already returned and main ends here; the
        // open window keeps the program running until it is closed.
        gardero.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                gardero.disconnect();
            }
        });
    }
}

/*
 * Stand-in for the calling program's message window (msgdisp), which is not served anywhere.
 * It has only what GARDERO and the example call: each message is shown in a small window,
 * marked with its kind.
 */
package msgdisp.core;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class MessageDisplayer {

    private final JFrame frame;
    private final JTextArea text = new JTextArea();

    public MessageDisplayer(String title) {
        frame = new JFrame(title);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        text.setEditable(false);
        JScrollPane scroll = new JScrollPane(text);
        scroll.setPreferredSize(new Dimension(600, 200));
        frame.getContentPane().add(scroll);
        frame.pack();
    }

    public void printERR(String msg) {
        show("ERR", msg);
    }

    public void printOUT(String msg) {
        show("OUT", msg);
    }

    public void printDEB(String msg) {
        show("DEB", msg);
    }

    public void printGEN(String msg) {
        show("GEN", msg);
    }

    private void show(String kind, String msg) {
        SwingUtilities.invokeLater(() -> {
            text.append("["+kind+"] "+msg+"\n");
            frame.setVisible(true);
        });
    }
}

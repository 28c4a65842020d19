package gardero.core;

import com.sshtools.j2ssh.FileTransferProgress;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import msgdisp.core.MessageDisplayer;

/**
 * Small progress window of one upload or download: the file, a progress bar and a Cancel button.
 * J2SSH reports each transferred file to it and stops the transfer once it is cancelled.
 */
public class GuiFileTransferProgress extends JFrame implements FileTransferProgress {

    private final String type;
    private final MessageDisplayer msgdisp;
    private final JLabel fileLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JButton cancelButton = new JButton("Cancel");
    /**
     * These fields are shared between the Swing thread (Cancel) and the J2SSH transfer thread that
     * calls started, progressed and isCancelled.
     */
    private volatile boolean cancelled = false;
    private volatile long total;
    private volatile String file;

    public GuiFileTransferProgress(String type, MessageDisplayer msgdisp) {
        super(type);
        this.type = type;
        this.msgdisp = msgdisp;
        progressBar.setStringPainted(true);
        // Cancel stops the transfer at its next block and closes this window
        cancelButton.addActionListener(evt -> {
            cancelled = true;
            closeGUI();
        });
        getContentPane().add(fileLabel, BorderLayout.NORTH);
        getContentPane().add(progressBar, BorderLayout.CENTER);
        getContentPane().add(cancelButton, BorderLayout.SOUTH);
    }

    @Override
    public void started(long bytesTotal, String remoteFile) {
        total = bytesTotal;
        file = remoteFile;
        if (msgdisp != null)
            msgdisp.printDEB(type+" of "+remoteFile+" started ("+bytesTotal+" bytes)");
        // started runs on the transfer thread, so the window is filled and shown on the event
        // thread.
        SwingUtilities.invokeLater(() -> {
            fileLabel.setText(type+": "+remoteFile);
            progressBar.setValue(0);
            pack();
            setLocationRelativeTo(null);
            setVisible(true);
        });
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void progressed(long bytesSoFar) {
        // For example, 512 of 2048 bytes gives 25. An empty file (total 0) shows 100 instead of
        // dividing by zero.
        int percent = total > 0 ? (int) (bytesSoFar * 100 / total) : 100;
        SwingUtilities.invokeLater(() -> progressBar.setValue(percent));
    }

    @Override
    public void completed() {
        if (msgdisp != null)
            msgdisp.printDEB(type+" of "+file+" completed");
        // The window also closes after a completed transfer, not only after Cancel.
        closeGUI();
    }

    /** Whether J2SSH has opened the target and begun the transfer. */
    public boolean isStarted() {
        // file is set only in started, so this stays false for a transfer that failed before
        // starting.
        return file != null;
    }

    /**
     * This may be called from any thread; the dispose is queued on the event thread.
     */
    public void closeGUI() {
        SwingUtilities.invokeLater(this::dispose);
    }
}

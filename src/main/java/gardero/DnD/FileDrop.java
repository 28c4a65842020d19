/*
 * Turns a Swing component into a target for files dragged in from other programs. The constructor
 * replaces the component's transfer handler with one that accepts only Java file lists and passes
 * each dropped list to the listener as an array. When a drag border is given, a second listener on
 * the component's drop target swaps that border in while a drag hovers and puts the old one back
 * on exit or drop. Log lines go to the optional stream.
 */
package gardero.DnD;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.TooManyListenersException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.border.Border;

/**
 * Accepts lists of files dropped from other programs onto a component and hands them to a
 * listener. The log stream and the border shown while dragging over the component may be null.
 */
public class FileDrop {

    /**
     * Called from importData with the dropped files in the order of the transferred list.
     */
    public interface Listener {
        void filesDropped(File[] files);
    }

    public FileDrop(final PrintStream out, final JComponent component, final Border dragBorder, final Listener listener) {
        component.setTransferHandler(new TransferHandler() {
            @Override
            public boolean canImport(TransferSupport support) {
                return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            }

            @Override
            public boolean importData(TransferSupport support) {
                // Checked again because importData can be reached without a prior canImport call.
                if (!canImport(support))
                    return false;
                try {
                    List<?> files = (List<?>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    log(out, "FileDrop: "+files.size()+" file(s) dropped");
                    // toArray with an empty File array yields a new File array sized to the list.
                    listener.filesDropped(files.toArray(new File[0]));
                    return true;
                } catch (UnsupportedFlavorException | IOException ex) {
                    log(out, "FileDrop: drop failed: "+ex.getMessage());
                    return false;
                }
            }
        });

        // setTransferHandler installs a drop target on the component, which is where this listener
        // is added.
        if (dragBorder != null) {
            try {
                component.getDropTarget().addDropTargetListener(new DropTargetAdapter() {
                    // The border before the drag, saved in dragEnter so both dragExit and drop can
                    // restore it, even when it was null.
                    private Border normalBorder;

                    @Override
                    public void dragEnter(DropTargetDragEvent dtde) {
                        normalBorder = component.getBorder();
                        component.setBorder(dragBorder);
                    }

                    @Override
                    public void dragExit(DropTargetEvent dte) {
                        component.setBorder(normalBorder);
                    }

                    @Override
                    public void drop(DropTargetDropEvent dtde) {
                        component.setBorder(normalBorder);
                    }
                });
            } catch (TooManyListenersException ex) {
                // If the drop target refuses another listener, drops still work; only the drag
                // border is skipped.
                log(out, "FileDrop: drag border not shown: "+ex.getMessage());
            }
        }
    }

    /**
     * With a null stream the message is dropped silently.
     */
    private static void log(PrintStream out, String message) {
        if (out != null)
            out.println(message);
    }
}

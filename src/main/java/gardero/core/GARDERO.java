/*
 * Runs a modal Swing SFTP browser that shows the local folder and the remote folder side by side
 * and moves files and folders between them. The constructor prompts for any missing host, user,
 * password or key file, then connects, authenticates and opens the SFTP channel. It fills both
 * lists through localLS and remoteLS, and finally attaches a drop target and shows the window.
 * Every button, double-click and Enter-key handler calls the shared SftpClient, which tracks both
 * the remote and the local working folder, and then relists the side it changed. Uploads and
 * downloads run on their own threads and take turns on a fair lock, because they share the
 * progress field and the client's current folders. After a cancelled or failed transfer, the
 * partial copy is deleted. All messages go through printMSG.
 */
package gardero.core;

import com.sshtools.j2ssh.SftpClient;
import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.TransferCancelledException;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolState;
import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.authentication.PublicKeyAuthenticationClient;
import com.sshtools.j2ssh.authentication.SshAuthenticationClient;
import com.sshtools.j2ssh.sftp.SftpFile;
import com.sshtools.j2ssh.transport.ConsoleKnownHostsKeyVerification;
import com.sshtools.j2ssh.transport.publickey.InvalidSshKeyException;
import com.sshtools.j2ssh.transport.publickey.SshPrivateKey;
import com.sshtools.j2ssh.transport.publickey.SshPrivateKeyFile;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.ListSelectionModel;

import gardero.DnD.FileDrop;

import msgdisp.core.MessageDisplayer;

import org.apache.commons.io.FileUtils;
import org.jdesktop.layout.GroupLayout;

/**
 * Construction does the whole session set-up and shows the window at the end. Any cancelled prompt
 * or connection failure disposes the dialog and returns early, so a caller gets back a disposed
 * dialog instead of an exception.
 */
public class GARDERO extends JDialog {
    
    /**
     * A simple Graphical SFTP client
     * This class make usage of the JAVA SSHTOOLS to give a OpenSSH sftp like
     * functions java API.
     */
    private SortedListModel localListModel;
    /**
     * Both models hold MyLocalFile or MyRemoteFile entries. localLS and remoteLS clear and refill
     * them on every refresh, so no entry outlives a relisting.
     */
    private SortedListModel remoteListModel;
    
    
    /**
     * Stays null if the constructor stops at a prompt before the connection step, which is why
     * disconnect checks it for null.
     */
    private SshClient ssh;
    /**
     * Assigned only after authentication completes. Besides the remote folder (cd/pwd), it also
     * holds the local working folder (lcd/lpwd) that localLS, local mkdir and transfers read.
     */
    private SftpClient client;
    /**
     * When true, both listings drop names that start with a dot. The parent entry ".." is still
     * shown on each side.
     */
    private boolean skipHiddenFiles = true;
    /**
     * The default file system. It is set right before the first localLS, which turns the client's
     * local folder into Path objects with it.
     */
    private FileSystem fs;
    /**
     * The progress object for the transfer now running. Each transfer replaces it, and the catch
     * blocks read it to close the progress window and to learn whether any bytes were written.
     */
    private GuiFileTransferProgress ftp;
    // Transfers take turns: they share the ftp field and the client's current folders.
    private final ReentrantLock transferLock = new ReentrantLock(true);
    
    /**
     * Message levels read by printMSG: ERR goes to the error channel, OUT to normal output, DEB to
     * debug, and GEN or any other value to the general channel.
     */
    public static final int ERR = 1;
    public static final int OUT = 2;
    public static final int DEB = 3;
    public static final int GEN = 4;
    
    /**
     * Authentication selectors for the private constructor. Any other value makes it report an
     * error and dispose the dialog before connecting.
     */
    public static final int PWDAUTH = 1;
    public static final int KEYAUTH = 2;
    /**
     * Set from the authentication client's method name once the client is built. It is only used
     * in a debug message.
     */
    private String authTypeString = "";
    
    /**
     * Optional message sink. When it is null, printMSG writes errors to System.err and everything
     * else to System.out.
     */
    private MessageDisplayer msgdisp = null;
    
    
    /**
     * Creates a new SFTP session using password authentication
     * 
     * @param parent A JDialog from which this class derives 
     * @param modal Dialog modality (true or false)
     * @param host The remote host
     * @param port The remote port (usually 22)
     * @param username The username on the remote host
     * @param password The related password
     * @param msgdisp A GUI for displaying messages
     */
    public GARDERO(JDialog parent, boolean modal, String host, int port, String username, String password, MessageDisplayer msgdisp) {
        // Password login: the key file and passphrase slots are passed as null.
        this(parent, modal, host, port, username, password,null, null, PWDAUTH, msgdisp);
    }
    
    /**
     * Creates a new SFTP session using publickey authentication method
     * 
     * @param parent A JDialog from which this class derives 
     * @param modal Dialog modality (true or false)
     * @param host The remote host
     * @param port The remote port (usually 22)
     * @param username The username on the remote host
     * @param userkey Local private keyfile to be used in private/public keys authentication
     * @param passphrase Related passphrase
     * @param msgdisp A GUI for displaying messages
     */
    public GARDERO(JDialog parent, boolean modal, String host, int port, String username, String userkey, String passphrase, MessageDisplayer msgdisp) {
        // Key login: the password slot is passed as null and the key path and passphrase are
        // passed on.
        this(parent, modal, host, port, username, null, userkey, passphrase, KEYAUTH, msgdisp);
    }
    
    /**
     * Creates a new SFTP session using password authentication and default SSH port
     * 
     * @param parent A JDialog from which this class derives
     * @param modal Dialog modality (true or false)
     * @param host The remote host
     * @param username The username on the remote host
     * @param password The related password
     * @param msgdisp A GUI for displaying messages
     */
    public GARDERO(JDialog parent, boolean modal, String host, String username, String password, MessageDisplayer msgdisp) {
        // Same as the password constructor with an explicit port, using port 22.
        this(parent, modal, host, 22, username, password,null, null, PWDAUTH, msgdisp);
    }
    
    /**
     * Creates a new SFTP session using public/private key authentication and the default SSH port
     * 
     * @param parent A JDialog from which this class derives
     * @param modal Dialog modality (true or false)
     * @param host The remote host
     * @param username The username on the remote host
     * @param userkey Local private keyfile to be used in private/public keys authentication
     * @param passphrase Related passphrase
     * @param msgdisp A GUI for displaying messages
     */
    public GARDERO(JDialog parent, boolean modal, String host, String username, String userkey, String passphrase, MessageDisplayer msgdisp) {
        // Same as the key constructor with an explicit port, using port 22.
        this(parent, modal, host, 22, username, null, userkey, passphrase, KEYAUTH, msgdisp);
    }
    
    /**
     * Creates an SFTP session
     * 
     * @param parent A JDialog from which this class derives
     * @param modal Dialog modality (true or false)
     * @param host The remote host
     * @param port The remote port (usually 22)
     * @param username The username on the remote host
     * @param password The related password
     * @param userkey  Local private keyfile to be used in private/public keys authentication
     * @param passphrase Related passphrase
     * @param authtype The authentication type (must be PWDAUTH for username/password or KEYAUTH for keyfile)
     * @param msgdisp A GUI for displaying messages
     */
    private GARDERO(JDialog parent, boolean modal, String host, int port, String username, String password, String userkey, String passphrase, int authtype, MessageDisplayer msgdisp) {
        // The parent dialog and modality must be set before any component exists, so this call
        // comes first.
        super(parent,modal);
        
        this.msgdisp = msgdisp;
        
        setTitle("GARDERO by J. Sample");
        
        // Creates every widget and wires the listeners. It must run before the list models and
        // selection modes below are set, because those calls use the list fields it assigns.
        initComponents();
        
        /*
        * Disabling apache commons logging stdout messages
        */
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");

        // The generated code installed placeholder "Item n" models. These sorted models replace
        // them, and the listing methods fill them.
        this.localListModel = new SortedListModel();
        this.remoteListModel = new SortedListModel();
        localList.setModel(localListModel);
        remoteList.setModel(remoteListModel);
        
        // Allow multiple selection
        localList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Multiple selection is what lets the delete, rename and transfer handlers loop over
        // getSelectedValuesList.
        remoteList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        /*
         * Host
         */
        if (host == null)
            host = "";
        // Re-prompts until the host is non-empty. A cancelled prompt returns null, which disposes
        // the dialog and ends the constructor before any connection is made.
        while (host.isEmpty()) {
            printMSG("Host name is empty!", GARDERO.DEB);
            host = JOptionPane.showInputDialog(null, "Host name or IP:", "", JOptionPane.PLAIN_MESSAGE);
            if (host == null) {
                this.dispose();
                return;
            }
        }
        
        /*
         * Username
         */
        if (username == null)
            username = "";
        // Same loop for the user name; the prompt's title shows the host already chosen.
        while (username.isEmpty()) {
            printMSG("User name is empty!", GARDERO.DEB);
            username = JOptionPane.showInputDialog(null, "User name:", "Host: "+host, JOptionPane.PLAIN_MESSAGE);
            if (username == null) {
                this.dispose();
                return;
            }
        }
        
        
        
        
        /*
         * Authentication
         */
        switch(authtype) {
            // Password mode: a null password is treated as empty, so the user is prompted.
            case GARDERO.PWDAUTH:
                // Password
                if (password == null)
                    password = "";
                
                // Loops until a non-empty password is entered; pressing OK with an empty field
                // asks again.
                while (password.isEmpty()) {
                    printMSG("Password is empty!", GARDERO.DEB);

                    JLabel label = new JLabel("Password:");
                    JPasswordField pf = new JPasswordField();
                    Object[] ob = {label, pf}; 

                    // The title reads user@host:port, for example "user@host:22". Any answer other
                    // than OK, including closing the dialog, disposes it and returns.
                    int returnVal = JOptionPane.showConfirmDialog(null, ob, username+"@"+host+":"+port, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
                    if(returnVal != JOptionPane.OK_OPTION) {
                        this.dispose();
                        return;
                    }
                    // JPasswordField hands back a char array, which is turned into the String the
                    // password client needs.
                    password = new String(pf.getPassword());
                }   break;
                
            case GARDERO.KEYAUTH: {
                // Keyfile
                if (userkey == null)
                    userkey = "";
                
                // Key mode: keeps showing a file chooser until a key path is set.
                while (userkey.isEmpty()) {
                    printMSG("Key file name is empty!", GARDERO.DEB);
                    //file chooser
                    JFileChooser fc = new JFileChooser();
                    fc.setDialogTitle("Choose your privatekey(ex. ~/.ssh/id_dsa)");
                    // Opens the chooser in a ".ssh" folder under its default folder. If that
                    // folder does not exist, the chooser falls back to a folder of its own
                    // choosing.
                    fc.setCurrentDirectory(new File(fc.getCurrentDirectory()+"/.ssh"));
                    int returnVal = fc.showOpenDialog(null);
                    fc.setFileHidingEnabled(true);
                    // Approve with a selected file stores its absolute path. Approve with no file
                    // only logs and loops. Any other result, such as cancel, disposes the dialog.
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        File fi = fc.getSelectedFile();
                        if (fi != null) {
                            printMSG("You choose "+fi.getAbsolutePath()+".", GARDERO.DEB);
                            userkey = fi.getAbsolutePath();
                        } else {
                            printMSG("You choose null. "+fc.toString(), GARDERO.ERR);
                        }
                    } else {
                        this.dispose();
                        return;
                    }
                    
                }

                break;
            }
            // Any authtype other than PWDAUTH or KEYAUTH stops here, before a connection is
            // opened.
            default:
                printMSG("No authentication method selected!", GARDERO.ERR);
                this.dispose();
                return;
                
        }
        
        // The client is created only after all credentials are gathered, so a cancelled prompt
        // never opens a socket.
        ssh = new SshClient();
        

        // Connect to the host
        try {
            
            // Opens the TCP connection and checks the server's host key with the library's console
            // known-hosts verifier.
            ssh.connect(host, port, new ConsoleKnownHostsKeyVerification());
            
        } catch (UnknownHostException ex) {
            printMSG("SFTP Client => Unknown Host: "+ex.getMessage(), GARDERO.ERR);
            this.disconnect();
            return;
        } catch (ConnectException ex) {
            printMSG("SFTP Client => Connect: "+ex.getMessage(), GARDERO.ERR);
            this.disconnect();
            return;
        } catch (NoRouteToHostException ex) {
            printMSG("SFTP Client => No Route To Host: "+ex.getMessage(), GARDERO.ERR);
            this.disconnect();
            return;
        } catch (IOException ex) {
            printMSG("SFTP Client => IOException: "+ex.getMessage(), GARDERO.ERR);
            this.disconnect();
            return;
        }

        // Filled by the switch below according to authtype and then handed to ssh.authenticate.
        SshAuthenticationClient authenticationClient = null;
        
        // Authenticate
        switch(authtype) {
            case PWDAUTH:
                // Password method: carries the user name and the password gathered above.
                authenticationClient  = new PasswordAuthenticationClient();
                authenticationClient .setUsername(username);
                ((PasswordAuthenticationClient)authenticationClient).setPassword(password);
                
                // Recorded for the debug log only.
                authTypeString = authenticationClient.getMethodName();
                printMSG("SFTP authentication method name: "+authTypeString+".", GARDERO.DEB);
                
                break;
                
            case KEYAUTH:
                // Public-key method: the private key is loaded from the chosen file and attached
                // to this client.
                authenticationClient  = new PublicKeyAuthenticationClient();
                authenticationClient .setUsername(username);
                SshPrivateKey key;

                try {
                    // Parses the key file. It is asked whether it is passphrase-protected before
                    // being turned into a usable key.
                    SshPrivateKeyFile kfile = SshPrivateKeyFile.parse(new File(userkey));
                    
                    // Reports, for example, "Private key file /path/key has been encrypted." when
                    // a passphrase is needed.
                    printMSG("Private key file "+userkey+" has "+(kfile.isPassphraseProtected()?"been ":"not been ")+"encrypted.", GARDERO.OUT);
                    
                    // If the private key is encrypted, ask the user for its passphrase
                    if (kfile.isPassphraseProtected()) {
                        if (passphrase == null)
                            passphrase = "";
    
                        // Prompts for the passphrase only while it is empty. A passphrase passed
                        // to the constructor is used as is, without a prompt.
                        while (passphrase.isEmpty()) {
                            JLabel label1 = new JLabel("keyfile: "+userkey);
                            JLabel label2 = new JLabel("Passphrase:");
                            JPasswordField pf = new JPasswordField();
                            Object[] ob = {label1, label2, pf}; 

                            // The title is user@host:port. Cancelling disposes the dialog,
                            // although the connection opened above stays as it is.
                            int returnVal = JOptionPane.showConfirmDialog(null, ob, username+"@"+host+":"+port, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
                            if(returnVal != JOptionPane.OK_OPTION) {
                                this.dispose();
                                return;
                            }
                            passphrase = new String(pf.getPassword());
                        }
                        // Decrypts the key with the passphrase, then attaches the key to the
                        // public-key client after the if/else.
                        key = kfile.toPrivateKey(passphrase);
                    } else {
                        // If the file is not encrypted then simply calling toPrivateKey()
                        // with a null value will be sufficient.
                        key = kfile.toPrivateKey(null);
                    }
                    ((PublicKeyAuthenticationClient)authenticationClient).setKey(key);
                    
                } catch (InvalidSshKeyException ex) {
                    // Each key-loading failure is reported with its own prefix. The method then
                    // disconnects, which disposes the dialog, and returns.
                    printMSG("SFTP Client => Invalid SSH Key: "+ex.getMessage(), GARDERO.ERR);
                    this.disconnect();
                    return;
                } catch (FileNotFoundException ex) {
                    printMSG("SFTP Client => Private Key File Not Found: "+ex.getMessage(), GARDERO.ERR);
                    this.disconnect();
                    return;
                } catch (IOException ex) {
                    printMSG("SFTP Client => Private Key File IOException: "+ex.getMessage(), GARDERO.ERR);
                    this.disconnect();
                    return;
                }
                
                authTypeString = authenticationClient.getMethodName();
                printMSG("SFTP authentication method name: "+authTypeString+".", GARDERO.DEB);
                
                break;
            default:
                printMSG("Selected authentication method is not supported.", GARDERO.ERR);
                this.disconnect();
        }
        
        try {
            // Only the COMPLETE state opens the SFTP channel. Any other state is turned into an
            // exception so that it reaches the generic catch below.
            int result = ssh.authenticate(authenticationClient );

            if(result == AuthenticationProtocolState.COMPLETE){

                // The SFTP channel is opened and fs is set before either listing, because localLS
                // needs both the client's local folder and fs, and remoteLS needs the client.
                client = ssh.openSftpClient();
                
                fs = FileSystems.getDefault();
                
                /*
                 * Initialize files and directories lists
                 */
                localLS();
                remoteLS();
            }else{
                // Caught by the catch (Exception) below, which logs it with the "(Authentication)"
                // prefix and disconnects.
                throw new Exception("Login failed.");
            }
        } catch (IOException ex) {
            // IOException is caught first so that channel-opening failures get their own message.
            // Every other failure falls to the generic handler.
            printMSG("SFTP Client => IOException during SFTP Client open: "+ex.getMessage(), GARDERO.ERR);
            this.disconnect();
            return;
        } catch (Exception ex) {
            printMSG("SFTP Client => Exception (Authentication): "+ex.getMessage(), GARDERO.ERR);
            this.disconnect();
            return;
        }
        
        
        // DnD
        new FileDrop(null, remoteList, null, new FileDrop.Listener()
        {   @Override
            public void filesDropped( final File[] files )
            {   for (int i = 0; i < files.length; i++) {
                    // The anonymous Runnable can only capture a final local variable, so the loop
                    // index is copied into one.
                    final int idx = i;
                    // Each dropped file uploads on its own thread; the uploads take turns on the
                    // transfer lock, as they share the ftp field and the client's current folders.
                    Runnable r = new Runnable() {//one upload thread per dropped file
                        public void run() {
                            try {
                                // Dropped files can come from any folder. Their canonical path is
                                // passed and DnD is set to true, so the upload uses the full path
                                // instead of a name relative to the client's local folder.
                                String path = files[idx].getCanonicalPath();
                                MyLocalFile mlf = new MyLocalFile(fs.getPath(path));
                                uploadFileOrDiretory(mlf, true);
                            } catch (IOException ex) {
                                printMSG("uploadFileOrDiretory IOException: "+ex.getMessage(), GARDERO.ERR);
                            }
                        }
                    };
                    Thread t = new Thread(r);
                    t.start();
                }
            }   // end filesDropped
        } );
        
        // The dialog is shown only after both lists are filled and the drop target is attached;
        // for a modal dialog this call blocks until the window closes.
        setVisible(true);
    }

    /**
     * Builder-generated layout: a local panel, a middle panel holding the two arrow buttons, and a
     * remote panel. Each list, path field and button forwards its event to one handler method
     * below.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        remotePanel = new javax.swing.JPanel();
        remotePathLabel = new javax.swing.JLabel();
        jScrollPane2 = new javax.swing.JScrollPane();
        remoteList = new javax.swing.JList();
        remotePathTextField = new javax.swing.JTextField();
        remoteMkDirButton = new javax.swing.JButton();
        remoteRenameButton = new javax.swing.JButton();
        remoteDeleteButton = new javax.swing.JButton();
        remoteRefreshButton = new javax.swing.JButton();
        remoteTotalSizeLabel = new javax.swing.JLabel();
        localPanel = new javax.swing.JPanel();
        localPathLabel = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        localList = new javax.swing.JList();
        localPathTextField = new javax.swing.JTextField();
        localMkDirButton = new javax.swing.JButton();
        localRenameButton = new javax.swing.JButton();
        localDeleteButton = new javax.swing.JButton();
        localRefreshButton = new javax.swing.JButton();
        localTotalSizeLabel = new javax.swing.JLabel();
        middlePanel = new javax.swing.JPanel();
        btnUpload = new javax.swing.JButton();
        btnDownload = new javax.swing.JButton();

        // Closing the window disposes the dialog instead of only hiding it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        remotePanel.setBackground(new java.awt.Color(0, 153, 0));
        remotePanel.setPreferredSize(new java.awt.Dimension(250, 300));

        remotePathLabel.setForeground(new java.awt.Color(255, 255, 255));
        remotePathLabel.setText("Remote:");

        // Placeholder model, replaced in the constructor by remoteListModel.
        remoteList.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        // Forwards clicks to remoteListMouseClicked, which acts only on double-clicks.
        remoteList.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                remoteListMouseClicked(evt);
            }
        });
        jScrollPane2.setViewportView(remoteList);

        // Forwards typed characters to the path handler, which reacts only to Enter.
        remotePathTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                remotePathTextFieldKeyTyped(evt);
            }
        });

        remoteMkDirButton.setText("MkDir");
        remoteMkDirButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                remoteMkDirButtonActionPerformed(evt);
            }
        });

        remoteRenameButton.setText("Rename");
        remoteRenameButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                remoteRenameButtonActionPerformed(evt);
            }
        });

        remoteDeleteButton.setText("Delete");
        remoteDeleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                remoteDeleteButtonActionPerformed(evt);
            }
        });

        remoteRefreshButton.setText("Refresh");
        remoteRefreshButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                remoteRefreshButtonActionPerformed(evt);
            }
        });

        remoteTotalSizeLabel.setForeground(new java.awt.Color(255, 255, 255));
        remoteTotalSizeLabel.setText("0 bytes");

        // The remote panel stacks, from top to bottom: the path label and field, a 190-pixel-high
        // list, the button row and the total-size label.
        GroupLayout remotePanelLayout = new GroupLayout(remotePanel);
        remotePanel.setLayout(remotePanelLayout);
        remotePanelLayout.setHorizontalGroup(
            remotePanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(remotePanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(remotePanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPane2)
                    .add(remotePanelLayout.createSequentialGroup()
                        .add(remoteMkDirButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(remoteRenameButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(remoteDeleteButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(remoteRefreshButton))
                    .add(remoteTotalSizeLabel)
                    .add(remotePanelLayout.createSequentialGroup()
                        .add(remotePathLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(remotePathTextField, GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE)))
                .addContainerGap())
        );
        remotePanelLayout.setVerticalGroup(
            remotePanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, remotePanelLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(remotePanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(remotePathLabel)
                    .add(remotePathTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPane2, GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(remotePanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(remotePanelLayout.createParallelGroup(GroupLayout.BASELINE)
                        .add(remoteDeleteButton)
                        .add(remoteRefreshButton))
                    .add(remotePanelLayout.createParallelGroup(GroupLayout.BASELINE)
                        .add(remoteMkDirButton)
                        .add(remoteRenameButton)))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(remoteTotalSizeLabel))
        );

        // The local panel mirrors the remote panel's layout on a different background colour.
        localPanel.setBackground(new java.awt.Color(0, 51, 153));
        localPanel.setPreferredSize(new java.awt.Dimension(250, 300));

        localPathLabel.setBackground(new java.awt.Color(255, 0, 51));
        localPathLabel.setForeground(new java.awt.Color(255, 255, 255));
        localPathLabel.setText("Local:");

        localList.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        localList.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                localListMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(localList);

        localPathTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                localPathTextFieldKeyTyped(evt);
            }
        });

        localMkDirButton.setText("MkDir");
        localMkDirButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                localMkDirButtonActionPerformed(evt);
            }
        });

        localRenameButton.setText("Rename");
        localRenameButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                localRenameButtonActionPerformed(evt);
            }
        });

        localDeleteButton.setText("Delete");
        localDeleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                localDeleteButtonActionPerformed(evt);
            }
        });

        localRefreshButton.setText("Refresh");
        localRefreshButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                localRefreshButtonActionPerformed(evt);
            }
        });

        localTotalSizeLabel.setForeground(new java.awt.Color(255, 255, 255));
        localTotalSizeLabel.setText("0 bytes");

        GroupLayout localPanelLayout = new GroupLayout(localPanel);
        localPanel.setLayout(localPanelLayout);
        localPanelLayout.setHorizontalGroup(
            localPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(localPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(localPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPane1)
                    .add(localPanelLayout.createSequentialGroup()
                        .add(localPathLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(localPathTextField, GroupLayout.DEFAULT_SIZE, 251, Short.MAX_VALUE))
                    .add(localPanelLayout.createSequentialGroup()
                        .add(localMkDirButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(localRenameButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(localDeleteButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(localRefreshButton))
                    .add(localTotalSizeLabel))
                .addContainerGap())
        );
        localPanelLayout.setVerticalGroup(
            localPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, localPanelLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(localPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(localPathLabel)
                    .add(localPathTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(localPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(localPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                        .add(localDeleteButton)
                        .add(localRefreshButton))
                    .add(localPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                        .add(localMkDirButton)
                        .add(localRenameButton)))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(localTotalSizeLabel))
        );

        btnUpload.setText("->");
        btnUpload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUploadActionPerformed(evt);
            }
        });

        btnDownload.setText("<-");
        btnDownload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDownloadActionPerformed(evt);
            }
        });

        GroupLayout middlePanelLayout = new GroupLayout(middlePanel);
        middlePanel.setLayout(middlePanelLayout);
        middlePanelLayout.setHorizontalGroup(
            middlePanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(middlePanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(middlePanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(btnUpload)
                    .add(btnDownload))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        middlePanelLayout.setVerticalGroup(
            middlePanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, middlePanelLayout.createSequentialGroup()
                .add(79, 79, 79)
                .add(btnUpload)
                .add(18, 18, 18)
                .add(btnDownload)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(localPanel, GroupLayout.DEFAULT_SIZE, 324, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(middlePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(remotePanel, GroupLayout.DEFAULT_SIZE, 324, Short.MAX_VALUE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING, false)
                    .add(localPanel, GroupLayout.DEFAULT_SIZE, 293, Short.MAX_VALUE)
                    .add(remotePanel, GroupLayout.DEFAULT_SIZE, 293, Short.MAX_VALUE)
                    .add(middlePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the dialog to its components' preferred sizes. The listing methods call pack again
        // after each refresh.
        pack();
    }// </editor-fold>                        

    /*
     * GUI for downloading file/folders
     */
    private void btnDownloadActionPerformed(ActionEvent evt) {
        // Runs the downloads on a separate thread so the window stays responsive. Each selected
        // entry is downloaded in turn, and downloadFileOrDiretory serializes the transfers with
        // the others through the transfer lock.
        Runnable r = new Runnable() {
            public void run() {
                final String type = "download";
                final String RL = "Remote";
                
                // The selection is read when the thread starts, so entries selected afterwards are
                // not part of this batch.
                List<MyRemoteFile> elems = remoteList.getSelectedValuesList();
                if (!elems.isEmpty()) {
                    for(MyRemoteFile selectedItem : elems) {
                        // ".." stays selectable in the list, but it is never transferred.
                        if (!selectedItem.getFileName().equals("..")) {
                            downloadFileOrDiretory(selectedItem);
                        } else {
                            printMSG(RL+" directory .. ignored!", GARDERO.DEB);
                        }
                    }
                } else {
                    printMSG("Please select a "+RL.toLowerCase()+" file to "+type+"!", GARDERO.ERR);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /*
     * GUI for deleting local files/folders
     */
    private void localDeleteButtonActionPerformed(ActionEvent evt) {
        // Deletes the selected local entries one by one on the event thread. The selection list
        // was captured up front, so the relisting after each deletion does not disturb the loop.
        final String RL = "Local";
        List<MyLocalFile> elems = localList.getSelectedValuesList();
        if (!elems.isEmpty()) {
            for(MyLocalFile selectedItem : elems) {
                if (!selectedItem.getFileName().equals("..")) {
                    // java.io.File.delete removes files and empty directories only. A non-empty
                    // folder returns false and is reported as not deleted.
                    if (selectedItem.getFile().delete()) {
                        printMSG(RL+" file "+selectedItem.getFileName()+" deleted", GARDERO.OUT);
                        localLS();
                    } else {
                        printMSG(RL+" file "+selectedItem.getFileName()+" could not be deleted", GARDERO.ERR);
                    }
                } else {
                    printMSG(RL+" directory .. ignored!", GARDERO.DEB);
                }
            }
        } else {
            printMSG("Please select a "+RL.toLowerCase()+" file to delete!", GARDERO.ERR);
        }
    }

    /*
     * GUI for deleting remote files/folders
     */
    private void remoteDeleteButtonActionPerformed(ActionEvent evt) {
        // Removes each selected entry by its name relative to the current remote folder. The
        // finally block relists after every attempt, whether it succeeded or failed.
        final String RL = "Remote";
        List<MyRemoteFile> elems = remoteList.getSelectedValuesList();
        if (!elems.isEmpty()) {
            for(MyRemoteFile selectedItem : elems) {
                if (!selectedItem.getFileName().equals("..")) {
                    try {
                        client.rm(selectedItem.getFileName());
                        printMSG(RL+" file "+selectedItem.getFileName()+" deleted", GARDERO.OUT);
                    } catch (IOException ex) {
                        printMSG(RL+" file "+selectedItem.getFileName()+" could not be deleted", GARDERO.ERR);
                    } finally {
                        remoteLS();
                    }
                } else {
                    printMSG(RL+" directory .. ignored!", GARDERO.DEB);
                }
            }
        } else {
            printMSG("Please select a "+RL.toLowerCase()+" file to delete!", GARDERO.ERR);
        }
    }

    /*
     * GUI for uploading file/folders
     */
    private void btnUploadActionPerformed(ActionEvent evt) {
        // Uploads each selected local entry on a separate thread. DnD is false, so each name is
        // resolved against the client's local working folder.
        Runnable r = new Runnable() {
            public void run() {
                final String type = "upload";
                final String RL = "Local";
                
                List<MyLocalFile> elems = localList.getSelectedValuesList();
                if (!elems.isEmpty()) {
                    for(MyLocalFile selectedItem : elems) {
                        if (!selectedItem.getFileName().equals("..")) {
                            uploadFileOrDiretory(selectedItem, false);
                        } else {
                            printMSG(RL+" directory .. ignored!", GARDERO.DEB);
                        }
                    }
                } else {
                    printMSG("Please select a "+RL.toLowerCase()+" file to "+type+"!", GARDERO.ERR);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /*
     * Double clic on a remote file/folder
     */
    private void remoteListMouseClicked(MouseEvent evt) {
        // Acts only on a double-click. A directory becomes the new remote folder; a regular file
        // only logs a debug message.
        if (evt.getClickCount() == 2) {
            // Double-click detected
            MyRemoteFile msf = (MyRemoteFile) remoteList.getSelectedValue();
            if (msf.getFile().isDirectory()) {
                try {
                    // directory ==> remote cd command
                    client.cd(msf.getFile().getAbsolutePath());
                } catch (IOException ex) {
                    printMSG("Remote cd command failure: "+ex.getMessage(), GARDERO.ERR);
                } finally {
                    remoteLS();
                }
            } else {
                    printMSG("Double click on a remote file : not implemented yet!", GARDERO.DEB);
            }
        }
    }

    /*
     *  Double clic on a local file/folder
     */
    private void localListMouseClicked(MouseEvent evt) {
        // Local counterpart of the remote double-click handler; it changes the client's local
        // working folder.
        if (evt.getClickCount() == 2) {
            // Double-click detected
            MyLocalFile mlf = (MyLocalFile) localList.getSelectedValue();
            if (mlf.getFile().isDirectory()) {
                try {
                    //directory ==> local cd command
                    client.lcd(mlf.getFile().getAbsolutePath());
                } catch (IOException ex) {
                    printMSG("Local cd command failure: "+ex.getMessage(), GARDERO.ERR);
                } finally {
                    localLS();
                }
            } else {
                    printMSG("Double click on a local file : not implemented yet!", GARDERO.DEB);
            }
        }
    }

    /**
     * Re-reads the remote folder and redraws the list, the path field and the size label.
     */
    private void remoteRefreshButtonActionPerformed(ActionEvent evt) {
        remoteLS();
    }

    /**
     * Re-reads the local folder the same way.
     */
    private void localRefreshButtonActionPerformed(ActionEvent evt) {
        localLS();
    }

    private void localPathTextFieldKeyTyped(KeyEvent evt) {
        // Enter arrives in keyTyped as the '\n' character; other keys are ignored.
        if (evt.getKeyChar() == '\n') {
            // Enter key pressed: push key event
            try {
                // The typed text may be absolute or relative. The folder is relisted even when lcd
                // fails, which also resets the path field to the actual folder.
                client.lcd(localPathTextField.getText());
            } catch (IOException ex) {
                printMSG("Local cd command failure: "+ex.getMessage(), GARDERO.ERR);
            } finally {
                localLS();
            }
        }
    }

    private void remotePathTextFieldKeyTyped(KeyEvent evt) {
        if (evt.getKeyChar() == '\n') {
            // Enter key pressed: push key event
            try {
                // Same as the local path handler, but for the remote folder.
                client.cd(remotePathTextField.getText());
            } catch (IOException ex) {
                printMSG("Remote cd command failure: "+ex.getMessage(), GARDERO.ERR);
            } finally {
                remoteLS();
            }
        }
    }

    /**
     * Asks for a name and creates it under the client's local folder. For example, lpwd "/home/u"
     * and name "docs" give "/home/u/docs".
     */
    private void localMkDirButtonActionPerformed(ActionEvent evt) {
        final String RL = "Local";
        String newDir = getNewDirName();

        if (newDir != null) {

            try {
                // Files.createDirectory throws an IOException if the target already exists or its
                // parent is missing. Both cases are reported and then relisted.
                Files.createDirectory(fs.getPath(client.lpwd()+"/"+newDir));
            } catch (IOException ex) {
                printMSG(RL+" directory "+newDir+" could not be created: "+ex.getMessage(), GARDERO.ERR);
            } finally {
                localLS();
            }
        } else {
            printMSG(RL+" directory could not be created", GARDERO.ERR);
        }
    }

    /**
     * Creates the directory relative to the current remote folder and relists whether it succeeded
     * or failed.
     */
    private void remoteMkDirButtonActionPerformed(ActionEvent evt) {
        final String RL = "Remote";
        String newDir = getNewDirName();
        
        if (newDir != null) {
            
            try {
                client.mkdir(newDir);
            } catch (IOException ex) {
                printMSG(RL+" directory "+newDir+" could not be created: "+ex.getMessage(), GARDERO.ERR);
            } finally {
                remoteLS();
            }
        } else {
            printMSG(RL+" directory could not be created", GARDERO.ERR);
        }
    }

    /**
     * Renames each selected local entry within its own parent folder, asking for a new name for
     * each one. Cancelling or entering an empty name skips only that entry.
     */
    private void localRenameButtonActionPerformed(ActionEvent evt) {
        final String RL = "Local";
        
        List<MyLocalFile> elems = localList.getSelectedValuesList();
        if (!elems.isEmpty()) {
            for(MyLocalFile selectedItem : elems) {
                if (!selectedItem.getFileName().equals("..")) {
                    String newName = getRenamedFileName(selectedItem.getFileName());
                    if (newName != null) {
                        try {
                            // Moves the entry to a sibling path: "/data/a.txt" renamed to "b.txt"
                            // becomes "/data/b.txt". Without copy options, Files.move throws if
                            // "/data/b.txt" already exists.
                            Path renamedPath = Files.move(fs.getPath(selectedItem.getFile().getAbsolutePath()), fs.getPath(selectedItem.getFile().getParent()+"/"+newName));
                            // The moved path is checked only to choose the wording of the message:
                            // file, directory, or neither.
                            if (renamedPath.toFile().isFile()) {
                                printMSG(RL+" file "+selectedItem.getFileName()+" has been renamed to "+newName, GARDERO.OUT);
                            } else if (renamedPath.toFile().isDirectory()) {
                                printMSG(RL+" directory "+selectedItem.getFileName()+" has been renamed to "+newName, GARDERO.OUT);
                            } else {
                                printMSG(RL+" file "+selectedItem.getFileName()+" is not a regular file or directory.", GARDERO.ERR);
                            }
                        } catch (IOException ex) {
                            printMSG(RL+" file "+selectedItem.getFileName()+" could not be renamed: "+ex.getMessage(), GARDERO.ERR);
                        } finally {
                            localLS();
                        }
                    } else {
                        printMSG(RL+" file "+selectedItem.getFileName()+" could not be renamed", GARDERO.ERR);
                    }
                } else {
                    printMSG(RL+" directory .. ignored!", GARDERO.DEB);
                }
            }
        } else {
            printMSG("Please select a "+RL.toLowerCase()+" file to rename!", GARDERO.ERR);
        }
    }

    /**
     * Renames each selected remote entry by name within the current remote folder.
     */
    private void remoteRenameButtonActionPerformed(ActionEvent evt) {
        final String RL = "Remote";
        
        List<MyRemoteFile> elems = remoteList.getSelectedValuesList();
        if (!elems.isEmpty()) {
            for(MyRemoteFile selectedItem : elems) {
                if (!selectedItem.getFileName().equals("..")) {
                    String newName = getRenamedFileName(selectedItem.getFileName());
                    if (newName != null) {
                        try {
                            client.rename(selectedItem.getFileName(), newName);
                            printMSG(RL+" file "+selectedItem.getFileName()+" has been renamed to "+newName, GARDERO.OUT);
                        } catch (IOException ex) {
                            // A failed remote rename is logged through java.util.logging, not
                            // through printMSG, so it does not reach the message displayer. The
                            // list is still refreshed.
                            Logger.getLogger(GARDERO.class.getName()).log(Level.SEVERE, null, ex);
                        } finally {
                            remoteLS();
                        }
                    } else {
                        printMSG(RL+" file "+selectedItem.getFileName()+" could not be renamed", GARDERO.ERR);
                    }
                } else {
                    printMSG(RL+" directory .. ignored!", GARDERO.DEB);
                }
            }
        } else {
            printMSG("Please select a "+RL.toLowerCase()+" file to rename!", GARDERO.ERR);
        }
    }

    /**
     * Rebuilds the remote list from the current remote folder, sums the sizes of regular files,
     * then updates the path field, the selection and the window size.
     */
    private void remoteLS() {
        
        /*
         *  Set up remote model
         */
        try {
            // The model is cleared before listing, so a failed listing leaves an empty list.
            remoteListModel.clear();
            List<SftpFile> li = client.ls();
            Iterator<SftpFile> i = li.iterator();
            // counter: sum of all file sizes
            long remoteTotalFileSize = 0;
            
            while (i.hasNext()) {
                SftpFile x = i.next();
                    // "." is always dropped. ".." is checked before the hidden-name test, so it is
                    // kept even though it starts with a dot.
                    if(!x.getFilename().equals(".")){
                        if (x.getFilename().equals("..")) {
                            // force parent folder symlink displayed
                            remoteListModel.add(new MyRemoteFile(x));
                        } else {
                            // is file = hidden ?
                            if (x.getFilename().startsWith("."))
                                if(skipHiddenFiles)
                                    // hidden and wanna skip ==> continue
                                    continue;

                            MyRemoteFile mrf = new MyRemoteFile(x);
                            remoteListModel.add(mrf);
                            // Only regular files add to the total; directories count as zero. For
                            // example, files of 1000 and 2048 bytes give 3048, which
                            // byteCountToDisplaySize shows as "2 KB" because it divides in whole
                            // units.
                            if (mrf.getFile().isFile()) {
                                // add the file size to the total
                                remoteTotalFileSize += mrf.getSize();
                            }
                        }
                    }
            }

            // Display remoteTotalFileSize using apache FileUtils
            remoteTotalSizeLabel.setText(FileUtils.byteCountToDisplaySize(remoteTotalFileSize));
        } catch(IOException ex) {
            // The exact message "Permission denied" sends the listing to the parent folder. Any
            // other I/O error is just reported, and the list stays empty.
            if (ex.getMessage().equals("Permission denied")) {
                // The denied folder is remembered so the recursive call below runs only if cd ".."
                // actually changed the folder.
                String deniedFolder = client.pwd();
                printMSG("Could not read remote folder \""+deniedFolder+"\": Permission denied.", GARDERO.ERR);
                try {
                    //try to avoid permission denies
                    client.cd("..");
                } catch (IOException ex1) {
                    printMSG("Remote cd command failure: "+ex1.getMessage(), GARDERO.ERR);
                } finally {
                    // Recursion stops once a readable ancestor lists, a non-permission error
                    // occurs, or the cd failed or left the folder unchanged (an unreadable root);
                    // a directory whose parent is also unreadable walks up one level per call.
                    if (!client.pwd().equals(deniedFolder))
                        remoteLS();//recall remote ls command after cd ..
                }
            } else
                printMSG("Remote ls command failure: "+ex.getMessage(), GARDERO.ERR);
        }

        /*
         * Update Path text field
         */
        remotePathTextField.setText(client.pwd());

        /*
         *  Select the first list element
         */
        remoteList.setSelectedIndex(0);

        /*
         * Resize window
         */
        pack();
        // pack resizes the dialog to the new content before it is repainted.
        repaint();
    }

    /**
     * Rebuilds the local list from the client's local working folder. If that folder cannot be
     * read, it moves up to the parent and tries again.
     */
    private void localLS() {
        // Test read
        Path pwd = fs.getPath(client.lpwd());
        // Used only for messages and to find the parent folder when the current folder cannot be
        // read.
        File folder = new File(client.lpwd());
        
        /*
         *  Set up local model
         */
        localListModel.clear();
        
        // check if path is readable
        if (pwd.toFile().canRead()) {
            // try-with-resources closes the directory stream even if building an entry throws.
            try (DirectoryStream<Path> listOfFiles = Files.newDirectoryStream(pwd)) {
                // counter: sum of all file sizes
                long localTotalFileSize = 0;

                // add the parent folder entry
                String pathToParent = (client.lpwd()+"/..").replaceAll("//", "/");
                // The parent entry is added before the loop and is never subject to the
                // hidden-name filter.
                localListModel.add(new MyLocalFile(fs.getPath(pathToParent)));

                if(listOfFiles != null) {
                    for (Path path : listOfFiles) {
                        // is file = hidden ?
                        if (path.getFileName().toString().startsWith("."))
                            if(skipHiddenFiles)
                                // hidden and wanna skip ==> continue
                                continue;
                        MyLocalFile mlf = new MyLocalFile(path);
                        localListModel.add(mlf);
                        // As on the remote side, only regular files add to the displayed total.
                        if (mlf.getFile().isFile())
                            // add the file size to the total
                            localTotalFileSize += mlf.getSize();
                    }

                    // display localTotalFileSize using apache FileUtils
                    if (localTotalFileSize >= 0)
                        localTotalSizeLabel.setText(FileUtils.byteCountToDisplaySize(localTotalFileSize));
                    else
                        localTotalSizeLabel.setText("");
                }
            } catch (IOException ex) {
                printMSG("Could not list local folder \""+folder+"\": "+ex.getMessage(), GARDERO.ERR);
            }
        } else {
            try {
                printMSG("Could not read local folder \""+folder+"\": Permission denied", GARDERO.ERR);
                // cd to parent folder
                client.lcd(folder.getParent());
                // to avoid not accessible paths
                localLS();
            } catch (IOException ex) {
                printMSG("Local cd command failure: "+ex.getMessage(), GARDERO.ERR);
            }
        }
            
        /*
         * Update Path text field
         */
        localPathTextField.setText(client.lpwd());

        /*
         *  Select the first list element
         */
        localList.setSelectedIndex(0);

        /*
         * Resize window
         */
        pack();
        repaint();
    }

    /**
     * Deletes what a cancelled or failed upload left on the server. It lists the remote folder
     * saved before the transfer started, not the current one, and takes the first entry whose name
     * matches the local file.
     */
    private void nonCompleteRemoteFileDelete(String pwd, MyLocalFile selectedItem) {
        MyRemoteFile mrf = null;
        
        try {
            // resquest remot file list
            List<SftpFile> li = client.ls(pwd);
            // search for MyLocalFile (selectedItem) => transfered partially
            for (SftpFile x : li) {
                // Matching is by bare name only, so the entry found is whatever has that name in
                // the saved folder.
                if (x.getFilename().equals(selectedItem.getFileName())) {
                    mrf = new MyRemoteFile(x);
                    break;
                }
            }
            if(mrf != null) { //file found
                // delete partial file version 
                mrf.getFile().delete();
                printMSG("Remote partial part of local file "+selectedItem.getFileName()+" was deleted!", GARDERO.DEB);
            }
        } catch (IOException ex1) {
            printMSG("Could not delete partial file: "+selectedItem.getFileName()+"("+ex1.getMessage()+")", GARDERO.ERR);
        }
    }
    
    /**
     * Deletes what a cancelled or failed download left locally, at the saved local folder plus the
     * remote entry's name. For example, "/home/u" and "a.bin" give "/home/u/a.bin".
     */
    private void nonCompleteLocalFileDelete(String lpwd, MyRemoteFile selectedItem) {
        // path of the local partial file
        String fileName = lpwd+"/"+selectedItem.getFileName();
        MyLocalFile mlf = new MyLocalFile(fs.getPath(fileName));
        if (mlf.getFile().exists()) {
            // java.io.File.delete removes only files and empty directories, so a partly copied
            // folder that still has content stays.
            mlf.getFile().delete();
            printMSG("Local partial part of remote file "+selectedItem.getFileName()+" was deleted!", GARDERO.DEB);
        }
    }

    /**
     * Sends a message to the displayer's channel for its level, or to the console when no
     * displayer was given.
     */
    private void printMSG(String MSG, int type) {
        switch(type) {
            case GARDERO.ERR:
                if (msgdisp != null)
                    msgdisp.printERR(MSG);
                else
                    System.err.println(MSG);
                break;
            case GARDERO.OUT:
                if (msgdisp != null)
                    msgdisp.printOUT(MSG);
                else
                    System.out.println(MSG);
                break;
            case GARDERO.DEB:
                if (msgdisp != null)
                    msgdisp.printDEB(MSG);
                else
                    System.out.println(MSG);
                break;
            // default is placed just before GEN, so any unknown level falls through to the general
            // channel.
            default:
            case GARDERO.GEN:
                if (msgdisp != null)
                    msgdisp.printGEN(MSG);
                else
                    System.out.println(MSG);
                break;
        }
    }

    /*
     * wrapps useful java ssh tools calls for quitting simple
     */
    public final void disconnect() {
        // ssh is null if the constructor stopped before creating it. The dialog is disposed in
        // every case, whether or not a connection was open.
        if (ssh != null)
            if (ssh.isConnected()) {
                ssh.disconnect();
                printMSG("SFTP Clent is now disconnected!", GARDERO.OUT);
            }
        this.dispose();
    }

    /**
     * Sends one local file or folder to the current remote folder. It holds the fair transfer lock
     * for the whole transfer, so concurrent uploads and downloads run one at a time, in arrival
     * order.
     */
    private void uploadFileOrDiretory(MyLocalFile selectedItem, boolean DnD) {
        final String type = "upload";
        final String RL = "Local";
        // The lock is taken before the try, so the finally block below unlocks only a lock this
        // thread actually holds.
        transferLock.lock();
        // save the actual remote folder ==> partial transfered files deletion purpose
        String pwd = client.pwd();             
        try {
            if (selectedItem.getFile().isFile()) {
                //Transfer progress    
                ftp = new GuiFileTransferProgress(type, msgdisp);

                // A dropped file is read from its full canonical path and stored under its bare
                // name. A selected file is passed by name and resolved against the client's local
                // folder. Either way it lands in the current remote folder.
                if (DnD)//drop done
                    client.put(selectedItem.getFile().getCanonicalPath(), selectedItem.getFileName(), ftp);
                else //file selection done
                    client.put(selectedItem.getFileName(), ftp);

                printMSG(RL+" file "+selectedItem.getFileName()+" has been "+type+"ed.", GARDERO.OUT);
                // Update remote list
                remoteLS();
            } else { //it's a folder
                //Transfer progress    
                ftp = new GuiFileTransferProgress(type, msgdisp);
                
                // set the transfer parameters                  
                boolean recurse = true;
                boolean sync = false;
                boolean commit = true;

                // Copies the folder recursively into the current remote folder, using the recurse,
                // sync and commit flags set just above. The source is the canonical path for a
                // drop, or the name relative to the local folder otherwise.
                if (DnD)//drop done
                    client.copyLocalDirectory(selectedItem.getFile().getCanonicalPath(), "", recurse, sync, commit, ftp);
                else //file selection done                  
                    client.copyLocalDirectory(selectedItem.getFileName(), "", recurse, sync, commit, ftp);

                printMSG(RL+" folder "+selectedItem.getFileName()+" has been "+type+"ed.", GARDERO.OUT);
                // Update remote list
                remoteLS();
            }
        } catch (TransferCancelledException ex) {
            // A cancelled upload always deletes the remote copy of the same name in the saved
            // folder.
            printMSG(RL+" file "+selectedItem.getFileName()+" "+type+" has been cancelled.", GARDERO.ERR);
            nonCompleteRemoteFileDelete(pwd, selectedItem);
        } catch (IOException ex) {
            // On an I/O failure, the progress window is closed. The remote copy is removed only if
            // the progress object reports that the transfer had started.
            printMSG("File "+type+" failure: "+ex.getMessage(), GARDERO.ERR);
            if (ftp != null)
                ftp.closeGUI();
            // Only a transfer that started has written to the remote file.
            if (ftp != null && ftp.isStarted())
                nonCompleteRemoteFileDelete(pwd, selectedItem);
        } finally {
            transferLock.unlock();
        }
    }

    /**
     * Fetches one remote file or folder into the client's local folder. It holds the same fair
     * lock as uploads, so only one transfer runs at a time.
     */
    private void downloadFileOrDiretory(MyRemoteFile selectedItem) {
        final String type = "download";
        final String RL = "Remote";
        transferLock.lock();
        // save the actual local folder ==> partial transfered files deletion purpose
        String lpwd = client.lpwd();
        // Records whether a local entry with the same name existed before the download. Failure
        // cleanup uses this so that a file already there is not deleted when nothing was written
        // to it.
        boolean existed = new File(lpwd, selectedItem.getFileName()).exists();
        try {
            if (selectedItem.getFile().isFile()) {
                //Transfer progress    
                ftp = new GuiFileTransferProgress(type, msgdisp);

                // Fetches the file by name from the current remote folder into the client's local
                // folder.
                client.get(selectedItem.getFileName(), ftp);

                printMSG(RL+" file "+selectedItem.getFileName()+" has been "+type+"ed.", GARDERO.OUT);
                // Update local list
                localLS();
            } else { //it's a folder
                //Transfer progress    
                ftp = new GuiFileTransferProgress(type, msgdisp);
                
                boolean recurse = true;
                boolean sync = false;
                boolean commit = true;

                // Copies the remote folder recursively into the local folder that was saved just
                // before the transfer.
                client.copyRemoteDirectory(selectedItem.getFileName(), lpwd, recurse, sync, commit, ftp);

                printMSG(RL+" folder "+selectedItem.getFileName()+" has been "+type+"ed.", GARDERO.OUT);
                // Update local list
                localLS();
            }
        } catch (TransferCancelledException ex) {
            printMSG(RL+" file "+selectedItem.getFileName()+" "+type+" has been cancelled.", GARDERO.ERR);
            // A cancelled download always deletes the local entry of the same name.
            nonCompleteLocalFileDelete(lpwd, selectedItem);
        } catch (IOException ex) {
            // On failure, the local entry is deleted if it is new, or if writing had started. For
            // example, an existing "a.txt" whose download fails before starting is kept, while a
            // newly created one is removed.
            printMSG("File "+type+" failure: "+ex.getMessage(), GARDERO.ERR);
            if (ftp != null)
                ftp.closeGUI();
            // Cleanup after a failed download deletes the local file of the same name only when
            // the transfer created it or started writing to it.
            if (!existed || (ftp != null && ftp.isStarted()))
                nonCompleteLocalFileDelete(lpwd, selectedItem);
        } finally {
            transferLock.unlock();
        }
    }

    /**
     * Asks for a new name, pre-filled with the current one. It returns the text, or null for both
     * cancel and an empty answer, and logs which case happened.
     */
    private String getRenamedFileName(String initVal) {
        String response = (String)JOptionPane.showInputDialog(
                        this,
                        "New file or directory name",
                        "Rename file or directory",
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        null,
                        initVal);
        
        if (response != null) {
            if (!response.equals("")) {
                printMSG("response: "+response, GARDERO.DEB);
                return response;
            } else {
                printMSG("Rename error: empty filename string!", GARDERO.ERR);
                return null;
            }
        } else {
                printMSG("Rename canceled by user.", GARDERO.ERR);
                return null;
        }
    }

    /**
     * Asks for a directory name relative to the current folder. It returns null on cancel or an
     * empty answer, and both mkdir handlers treat null as nothing to create.
     */
    private String getNewDirName() {
        String response = JOptionPane.showInputDialog(
                        this,
                        "Directory name",
                        "Make directory relative to current path",
                        JOptionPane.QUESTION_MESSAGE);
        if (response != null) {
            if (!response.equals("")) {
                printMSG("New directory name to be created: "+response, GARDERO.DEB);
                return response;
            } else {
                printMSG("Mkdir error: empty filename string!", GARDERO.ERR);
                return null;
            }
        } else {
                printMSG("Mkdir canceled by user.", GARDERO.ERR);
                return null;
        }
    }

    // Variables declaration - do not modify                     
    private javax.swing.JButton btnDownload;
    private javax.swing.JButton btnUpload;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JButton localDeleteButton;
    private javax.swing.JList localList;
    private javax.swing.JButton localMkDirButton;
    private javax.swing.JPanel localPanel;
    private javax.swing.JLabel localPathLabel;
    private javax.swing.JTextField localPathTextField;
    private javax.swing.JButton localRefreshButton;
    private javax.swing.JButton localRenameButton;
    private javax.swing.JLabel localTotalSizeLabel;
    private javax.swing.JPanel middlePanel;
    private javax.swing.JButton remoteDeleteButton;
    private javax.swing.JList remoteList;
    private javax.swing.JButton remoteMkDirButton;
    private javax.swing.JPanel remotePanel;
    private javax.swing.JLabel remotePathLabel;
    private javax.swing.JTextField remotePathTextField;
    private javax.swing.JButton remoteRefreshButton;
    private javax.swing.JButton remoteRenameButton;
    private javax.swing.JLabel remoteTotalSizeLabel;
    // End of variables declaration                   
}

package gardero.core;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Collections;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.sftp.server.SftpFileSystemAccessor;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemProxy;

/**
 * In-process SFTP server on 127.0.0.1 for tests and tries, serving one folder and offering only
 * the algorithms that J2SSH 0.2.9 speaks.
 */
public class TestSftpServer implements Closeable {

    private final SshServer sshd = SshServer.setUpDefaultServer();
    private final KeyPair hostKey;

    /** Port 0 takes a free port; authorizedKeys may be null (no public-key login). */
    public TestSftpServer(Path root, int port, String user, String password, Path authorizedKeys) throws IOException, GeneralSecurityException {
        // Fresh for every instance, so a saved known_hosts line matches only this server.
        hostKey = KeyUtils.generateKeyPair(KeyPairProvider.SSH_RSA, 2048);
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        // Only Diffie-Hellman group 1 with SHA-1 is offered for key exchange.
        sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, Collections.singletonList(BuiltinDHFactories.dhg1), ServerBuilder.DH2KEX));
        sshd.setCipherFactories(Arrays.asList(BuiltinCiphers.tripledescbc, BuiltinCiphers.blowfishcbc));
        sshd.setMacFactories(Arrays.asList(BuiltinMacs.hmacsha1, BuiltinMacs.hmacmd5));
        sshd.setSignatureFactories(Arrays.asList(BuiltinSignatures.rsa, BuiltinSignatures.dsa));
        sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        // Exact, case-sensitive match of both user and password; any other pair fails.
        sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        if (authorizedKeys != null)
            sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorizedKeys));
        // The SFTP root "/" maps to the given folder, so "/dir" is the folder's subfolder dir.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
        // J2SSH's copyLocalDirectory asks for "/dir/", which this server would resolve to "/dir/."
        SftpFileSystemAccessor accessor = new SftpFileSystemAccessor() {
            @Override
            public Path resolveLocalFilePath(SftpSubsystemProxy subsystem, Path rootDir, String remotePath) throws IOException {
                String path = remotePath;
                // Trailing slashes are trimmed while more than one character remains: "/dir/"
                // becomes "/dir", while "/" stays "/".
                while (path.length() > 1 && path.endsWith("/"))
                    path = path.substring(0, path.length() - 1);
                return SftpFileSystemAccessor.super.resolveLocalFilePath(subsystem, rootDir, path);
            }
        };
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory.Builder().withFileSystemAccessor(accessor).build()));
        sshd.start();
    }

    public int getPort() {
        // With port 0 this is the port the server actually bound when it started.
        return sshd.getPort();
    }

    /** The line that J2SSH's known_hosts needs to trust this server. */
    public String knownHostsLine() {
        return "127.0.0.1 "+PublicKeyEntry.toString(hostKey.getPublic());
    }

    @Override
    public void close() throws IOException {
        // true stops at once instead of waiting for open sessions to close.
        sshd.stop(true);
    }

    /** FOLDER PORT USER PASSWORD [AUTHORIZED_KEYS] */
    public static void main(String[] args) throws Exception {
        TestSftpServer server = new TestSftpServer(Paths.get(args[0]), Integer.parseInt(args[1]), args[2], args[3],
                args.length > 4 ? Paths.get(args[4]) : null);
        System.out.println("Serving "+args[0]+" on 127.0.0.1:"+server.getPort()+"; known_hosts line:");
        System.out.println(server.knownHostsLine());
        // Joining its own thread never returns, so the server runs until the process is killed.
        Thread.currentThread().join();
    }
}

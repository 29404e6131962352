/*
 * The constructor starts the server at once, turning setup or start failures into IOException, and
 * stop() ends it. Passwords are kept in clear text, and write permission is the only authority the
 * user is given. Before each MKD that has an argument, the ftplet creates the parent folders
 * through the session's file-system view, then lets the command go on.
 */
package backend;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stand-in for the maker's FTP server (part of backend.Backend): Apache FtpServer with one
 * user over a folder, passive mode on the loopback address. MKD also creates missing parent
 * folders, since the app makes a nested folder in one MKD.
 */
class FtpPart {

    private final FtpServer server;

    FtpPart(File root, String host, int port, String user, String password) throws IOException {
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress(host);
        lf.setPort(port);
        DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
        dc.setPassiveAddress(host);
        dc.setPassiveExternalAddress(host);
        lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
        sf.addListener("default", lf.createListener());

        PropertiesUserManagerFactory uf = new PropertiesUserManagerFactory();
        uf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager um = uf.createUserManager();
        BaseUser u = new BaseUser();
        u.setName(user);
        u.setPassword(password);
        u.setHomeDirectory(root.getAbsolutePath());
        List<Authority> auth = new ArrayList<>();
        auth.add(new WritePermission());
        u.setAuthorities(auth);
        try {
            um.save(u);
        } catch (FtpException e) {
            throw new IOException("Backend: cannot set up the FTP user", e);
        }
        sf.setUserManager(um);
        Map<String, Ftplet> ftplets = new HashMap<>();
        ftplets.put("mkdirs", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request)
                    throws FtpException, IOException {
                if ("MKD".equalsIgnoreCase(request.getCommand()) && request.hasArgument())
                    makeParents(session.getFileSystemView(), request.getArgument());
                return super.beforeCommand(session, request);
            }
        });
        sf.setFtplets(ftplets);
        server = sf.createServer();
        try {
            server.start();
        } catch (Exception e) {
            throw new IOException("Backend: cannot start FTP on " + host + ":" + port + " (" + e + ")", e);
        }
    }

    /** Creates every missing folder above the last one; MKD itself then makes the last. */
    private static void makeParents(FileSystemView view, String arg) throws FtpException {
        List<String> parts = new ArrayList<>();
        for (String s : arg.split("/")) if (!s.isEmpty()) parts.add(s);
        StringBuilder path = new StringBuilder(arg.startsWith("/") ? "/" : "");
        for (int i = 0; i < parts.size() - 1; i++) {
            path.append(parts.get(i)).append('/');
            FtpFile f = view.getFile(path.toString());
            if (!f.doesExist()) f.mkdir();
        }
    }

    void stop() {
        server.stop();
    }
}

/*
 * Uploads batches of local files to an FTP server and downloads single files from it, reporting
 * each stage to a listener as Chinese status text. One FTPClient is created per instance. Each
 * transfer opens it with openConnect (connect, login, parser, active or passive mode, binary type)
 * and ends with closeConnect, which logs out and drops the client. Uploads walk the list in pairs,
 * creating and entering a remote folder derived from each pair's local folder before storing the
 * files under their bare names. Downloads resume from the local file's length when it is shorter
 * than the remote one.
 */
package com.cynenix.mirhythm.connection.net.ftp;

import com.cynenix.mirhythm.bean.FtpInfosBean;
import com.cynenix.mirhythm.util.ConstValue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * 文件序列化传输
 */
public class FTPConnection {

    /**
     * 远程服务器ＩＰ
     */
    private String hostName;
    /**
     * 访问端口
     */
    private int serverPort;
    /**
     * 用户名
     */
    private String userName;
    /**
     * 登录密码
     */
    private String password;

    /**
     * 传输方式
     */
    private String transportMode;

    /**
     * ftp客户端
     */
    private FTPClient ftpClient;

    /**
     * The port is fixed at 21 whatever the bean holds; the single FTPClient made here is shared by
     * every later call until closeConnect sets it to null, so a new instance is needed for each
     * transfer that follows a successful close.
     */
    public FTPConnection(FtpInfosBean ftpInfosBean) {
        this.hostName = ftpInfosBean.getFtpip();
        this.serverPort = 21;
        this.userName = ftpInfosBean.getFtpuserid();
        this.password = ftpInfosBean.getFtppwd();
        this.transportMode = ftpInfosBean.getTransportMode();
        this.ftpClient = new FTPClient();
    }

    /**
     * 上传多个文件
     *
     * @param files
     * @param uploadProgressListener
     * @throws IOException
     */
    public void uploadMultiFile(LinkedList<File> files, UploadProgressListener uploadProgressListener) throws IOException {
        // 是否有事件文件
        boolean hasEvtFile = false;
        // Scans ahead for any .evt file, because its presence changes both the folder handling at
        // index 2 and how the final "all done" message is sent.
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            if(file.getName().endsWith(ConstValue.FILE_TYPE_EVT)){
                hasEvtFile = true;
                break;
            }
        }
        // An empty list is reported as a failure with a null file and returns before any
        // connection is opened.
        if (files.size() == 0) {
            uploadProgressListener.onUploadProgress("ftp文件上传失败", 0, null);
            return;
        }
        // A failed connection is reported through the listener and not thrown, so the loop below
        // still runs against the unconnected client.
        uploadBeforeOperate(uploadProgressListener);
        int size = files.size();
        File uploadFile = null;
        // The list is handled as consecutive pairs: indexes 0 and 1 form the first group, 2 and 3
        // the next, and so on.
        for (int index = 0; index < size; index++) {
            File file = files.get(index);
            // 文件夹下一个文件时创建远程文件夹（为了只创建一次）
            if (index % 2 == 0) {
                String absolutePath = file.getAbsolutePath();
                // Keeps the parent path with its trailing separator; for a root of /r/ and a file
                // /r/a/b/x.dat, path is /r/a/b/ and folder becomes a/b/.
                String path = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator) + 1);
                String folder = path.substring(ConstValue.MIRHYTHM_ROOT_PATH.length(), path.length());
                // When a .evt file exists, the folder is not created or entered again at index 2,
                // so the file there is stored in the folder chosen at index 0.
                if(hasEvtFile==false||index!=2) {
                    // 创建远程文件夹
                    ftpClient.makeDirectory(folder);
                    // 改变工作路径
                    ftpClient.changeWorkingDirectory(folder);
                }
            }
            // A false result (server refused the store) reports failure for this file and ends the
            // loop; the connection is still closed after the loop.
            boolean flag = uploadingSingle(file, uploadProgressListener);
            // 上传单个文件
            if (!flag) {
                uploadProgressListener.onUploadProgress("ftp文件上传失败", 0, file);
                break;
            }
            // 上传成功一组文件（.evt除外）
            if ((index + 1) % 2 == 0) {
                // Success is reported only when the second file of a pair is a .dat file, and "all
                // done" is sent here if that file is the last in the list.
                if(file .getName().endsWith(ConstValue.FILE_TYPE_DAT)){
                    uploadFile = file;
                    uploadProgressListener.onUploadProgress("ftp文件上传成功", 0, file);
                    // 所有文件上传结束
                    if(index == size-1){
                        uploadProgressListener.onUploadProgress("所有文件上传结束", 0, file);
                    }
                }            }
            // With a .evt file in the list, "all done" is also sent at the last index, carrying
            // the most recent .dat file, as long as at least one .dat pair succeeded.
            if(hasEvtFile==true&&index==size-1&&uploadFile!=null){
                uploadProgressListener.onUploadProgress("所有文件上传结束", 0, uploadFile);
            }
        }
        // Logs out and disconnects in every case that reaches this line, including after a failed
        // upload.
        uploadAfterOperate(uploadProgressListener);
    }

    /**
     * 上传单个文件
     *
     * @param singleFile             单个上传文件
     * @param uploadProgressListener ftp上传监听器
     * @return
     * @throws IOException
     */
    private boolean uploadingSingle(File singleFile, UploadProgressListener uploadProgressListener)
            throws IOException {
        boolean flag;
        String uploadFileName = singleFile.getName();
        // The progress stream wraps the buffered file stream so the listener hears about bytes as
        // storeFile reads them.
        BufferedInputStream buffIn = new BufferedInputStream(new FileInputStream(singleFile));
        ProgressInputStream progressInput = new ProgressInputStream(buffIn, uploadProgressListener,
                singleFile);
        // The remote name is the file's bare name, so it lands in whatever working directory the
        // pair loop last entered.
        flag = ftpClient.storeFile(uploadFileName, progressInput);
        // Closing the buffered stream also closes the FileInputStream under it.
        buffIn.close();
        return flag;
    }

    /**
     * 上传前的操作
     *
     * @param uploadProgressListener ftp上传监听器
     * @throws IOException
     */
    private void uploadBeforeOperate(UploadProgressListener uploadProgressListener)
            throws IOException {
        try {
            openConnect();
            uploadProgressListener.onUploadProgress("ftp连接成功", 0, null);
        } catch (IOException e) {
            e.printStackTrace();
            uploadProgressListener.onUploadProgress("ftp连接失败", 0, null);
            // The return leaves the transfer mode unset, since there is no connection to
            // configure.
            return;
        }
        // 设置流传输模式
        ftpClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
    }

    /**
     * 上传后的操作
     *
     * @param uploadProgressListener ftp上传监听器
     * @throws IOException
     */
    private void uploadAfterOperate(UploadProgressListener uploadProgressListener)
            throws IOException {
        // 退出登陆
        closeConnect();
        // Sent after closeConnect even if logout or disconnect failed, because closeConnect
        // catches its own IOException.
        uploadProgressListener.onUploadProgress("ftp断开连接", 0, null);
    }

    /**
     * @param remoteFileName 待下载文件名称
     * @param localDires     下载到当地那个路径下
     * @param fileName       文件名称
     */
    public void downloadSingleFile(String remoteFileName, String localDires, String fileName, DownLoadProgressListener downLoadProgressListener) throws Exception {
        //打开FTP服务
        try {
            // A failed connection is reported and the method returns without touching the local
            // folder or the server.
            openConnect();
            downLoadProgressListener.onDownLoadProgress("ftp连接成功", 0, 0);
        } catch (IOException e1) {
            e1.printStackTrace();
            downLoadProgressListener.onDownLoadProgress("ftp连接失败", 0, 0);
            return;
        }
        // localDires is later joined directly with fileName, so it must end with a path separator.
        File fileDirs = new File(localDires);
        //判断本地路径是否存在
        if (!fileDirs.exists()) {
            fileDirs.mkdirs();
        }
        // An empty listing (remote file absent) closes the connection and reports failure;
        // otherwise only the first entry's size is used.
        FTPFile[] files = ftpClient.listFiles(remoteFileName);
        if (files.length == 0) {
            closeConnect();
            downLoadProgressListener.onDownLoadProgress("ftp文件下载失败", 0, 0);
            return;
        }
        localDires = localDires + fileName;
        //文件大小
        long lRemoteSize = files[0].getSize();
        File localFile = new File(localDires);
        //如果本地文件存在
        if (localFile.exists()) {
            //判断本地文件大小是否不小于远程文件大小
            if (localFile.length() >= lRemoteSize) {
                //删除本地文件，重新下载
                localFile = new File(localDires);
                // A local file at least as long as the remote one is treated as stale and deleted,
                // so the download restarts from byte 0.
                localFile.delete();
            }
        }
        // step is 1% of the remote size, with a minimum of 1 so the division below never divides
        // by zero for files under 100 bytes.
        long step = Math.max(lRemoteSize / 100, 1);
        //进度
        long process = 0;
        //开始位置：本地已有的部分之后
        long currentSize = localFile.exists() ? localFile.length() : 0;
        // Opened in append mode so that data resumed from the restart offset lands after the bytes
        // already on disk; with 2000 of 5000 bytes local, the server sends from 2000.
        OutputStream out = new FileOutputStream(localFile, true);
        //告诉服务器断点续传的开始位置
        ftpClient.setRestartOffset(currentSize);
        //开始往本地文件中写入数据
        InputStream input = ftpClient.retrieveFileStream(remoteFileName);
        // Progress is measured from the resume offset, so a resumed file starts reporting at its
        // existing percentage.
        byte[] buffer = new byte[1024];
        int length = 0;
        //一边读一边写
        while ((length = input.read(buffer)) != -1) {
            out.write(buffer, 0, length);
            currentSize = currentSize + length;
            // Reports when the percentage changes to a multiple of 5; with a 100000-byte file,
            // step is 1000 and a report comes near each 5000 bytes, but a single read that skips
            // past a multiple of 5 sends none for it.
            if (currentSize / step != process) {
                process = currentSize / step;
                if (process % 5 == 0) {
                    //查看能被5整除的进度
                    downLoadProgressListener.onDownLoadProgress("ftp文件正在下载", currentSize, lRemoteSize);
                }
            }
        }
        // Both streams must be closed before completePendingCommand, which reads the server's
        // final reply for the transfer as commons-net requires after retrieveFileStream.
        out.flush();
        //关闭中间流
        out.close();
        //关闭输入流
        input.close();
        //通知服务器下载完成
        if (ftpClient.completePendingCommand()) {
            //文件下载成功
            downLoadProgressListener.onDownLoadProgress("ftp文件下载成功", 0, 0);
        } else {
            //文件下载失败
            downLoadProgressListener.onDownLoadProgress("ftp文件下载失败", 0, 0);
        }
        //退出登录
        closeConnect();
        downLoadProgressListener.onDownLoadProgress("ftp断开连接", 0, 0);
    }

    /**
     * @Description: 连接到服务器
     */
    public void openConnect() throws IOException {
        // 中文转码
        ftpClient.setControlEncoding("UTF-8");
        // Control encoding is set before connect so commands and file names use UTF-8 from the
        // first exchange.
        int reply; // 服务器响应值
        // 连接至服务器
        ftpClient.connect(hostName, serverPort);
        // 获取响应值
        reply = ftpClient.getReplyCode();
        // A non-2xx greeting disconnects and throws, so callers see an IOException instead of a
        // half-open client.
        if (!FTPReply.isPositiveCompletion(reply)) {
            // 断开连接
            ftpClient.disconnect();
            throw new IOException("connect fail: " + reply);
        }
        // 登录到服务器
        ftpClient.login(userName, password);
        // 获取响应值
        reply = ftpClient.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            // 断开连接
            ftpClient.disconnect();
            throw new IOException("connect fail: " + reply);
        } else {
            // 获取登录信息
            FTPClientConfig config = new FTPClientConfig(ftpClient.getSystemType().split(" ")[0]);
            // The parser is configured from the first word of the SYST reply, such as UNIX from
            // "UNIX Type: L8", with Chinese as the server language for date parsing.
            config.setServerLanguageCode("zh");
            ftpClient.configure(config);
            // Only the exact text "active" selects active mode; null or any other value uses
            // passive mode.
            if (transportMode != null) {
                if (transportMode.equals("active")) {
                    //主动模式
                    ftpClient.enterLocalActiveMode();
                } else {
                    //被动模式
                    ftpClient.enterLocalPassiveMode();
                }
            } else {
                //默认被动模式
                ftpClient.enterLocalPassiveMode();
            }
            // 二进制文件支持
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
        }
    }

    /**
     * @Description: 关闭数据连接
     */
    public void closeConnect() throws IOException {
        // After a successful close ftpClient is null, so a second call does nothing.
        if (ftpClient != null) {
            // Locks on the class, so closes from any instances are serialized with each other.
            synchronized (FTPConnection.class) {
                try {
                    // 登出Ftp服务器
                    ftpClient.logout();
                    // 断开Ftp连接
                    ftpClient.disconnect();
                    ftpClient = null;
                } catch (IOException e) {
                    // An IOException from logout or disconnect is printed and swallowed, leaving
                    // ftpClient non-null.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String toString() {
        // Lists every connection field, including the login credentials and the client's own
        // string form.
        return "FTPConnection{" +
                "hostName='" + hostName + '\'' +
                ", serverPort=" + serverPort +
                ", userName='" + userName + '\'' +
                ", password='" + password + '\'' +
                ", transportMode='" + transportMode + '\'' +
                ", ftpClient=" + ftpClient +
                '}';
    }

    /**
     * ftp上传监听器
     */
    public static interface UploadProgressListener {
        /**
         * 文件上传回调
         *
         * @param step 上传步骤
         * @param task 上传的总数量
         */
        void onUploadProgress(String step, long task, File file);
    }

    /**
     * ftp下载监听器
     */
    public static interface DownLoadProgressListener {
        /**
         * 文件下载回调
         *
         * @param step
         * @param task
         */
        void onDownLoadProgress(String step, long task, long total);
    }
}

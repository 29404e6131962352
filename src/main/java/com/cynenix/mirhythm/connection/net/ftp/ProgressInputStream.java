/*
 * Wraps an upload input stream and counts the bytes read through both read methods. Each time the
 * count enters a new step of about one hundredth of the file length, it calls the upload listener
 * once. The count, step and last reported step are instance fields, so one instance serves one
 * pass over one file.
 */
package com.cynenix.mirhythm.connection.net.ftp;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 上传用的输入流：每读完文件的一个百分点，就把已读字节数报给上传监听器
 * ("ftp文件正在上传"，已读字节数，文件)。
 */
public class ProgressInputStream extends FilterInputStream {

    private static final String STEP_UPLOADING = "ftp文件正在上传";

    private final FTPConnection.UploadProgressListener mListener;
    private final File mFile;
    private final long mStep;
    private long mReadBytes = 0;
    private long mProcess = 0;

    public ProgressInputStream(InputStream in, FTPConnection.UploadProgressListener listener, File file) {
        super(in);
        mListener = listener;
        mFile = file;
        // At least 1, so onRead never divides by zero: a 250-byte file gives a step of 2, and a
        // 50-byte file gives a step of 1.
        mStep = Math.max(file.length() / 100, 1);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            onRead(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int count = super.read(b, off, len);
        if (count > 0) {
            onRead(count);
        }
        return count;
    }

    private void onRead(int count) {
        mReadBytes += count;
        long process = mReadBytes / mStep;
        if (process != mProcess) {
            mProcess = process;
            if (mListener != null) {
                mListener.onUploadProgress(STEP_UPLOADING, mReadBytes, mFile);
            }
        }
    }
}

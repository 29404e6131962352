/*
 * Holds a server reply: code, message, type, time limit and FTP settings, which getFTP repackages
 * as an FtpInfosBean.
 */
package com.cynenix.mirhythm.bean;

/**
 * @Describe POST请求--GSON转实体类
 */

public class WSResponseBean {
    private int code;
    private String msg;
    private int type;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getType() {
        return type;
    }

    public String getTimeLimit() {
        return timeLimit;
    }

    private String timeLimit;

    /**
     * substring(1, length - 1) keeps the middle of the value, so a 5-character value keeps 3. A
     * null password throws NullPointerException, and one shorter than 2 characters throws
     * StringIndexOutOfBoundsException.
     */
    public FtpInfosBean getFTP() {
        // 去掉密码两端的字符
        return new FtpInfosBean(ftpuserid, ftppwd.substring(1, ftppwd.length() - 1), ftpip, transportMode);
    }

    private String ftpuserid;
    private String ftppwd;
    private String ftpip;
    private String transportMode;

    @Override
    public String toString() {
        return "WSResponseBean{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", type=" + type +
                ", timeLimit='" + timeLimit + '\'' +
                ", ftpuserid='" + ftpuserid + '\'' +
                ", ftppwd='" + ftppwd + '\'' +
                ", ftpip='" + ftpip + '\'' +
                ", transportMode='" + transportMode + '\'' +
                '}';
    }
}

/*
 * Read-only FTP connection settings: user id, password, host and transport mode, all set once in
 * the constructor. WSResponseBean.getFTP builds it with the password already trimmed, and toString
 * prints every field as given.
 */
package com.cynenix.mirhythm.bean;

public class FtpInfosBean {
    public String getTransportMode() {
        return transportMode;
    }

    /**
     * Values are stored as passed, with no null or format check.
     */
    public FtpInfosBean(String ftpuserid, String ftppwd, String ftpip, String transportMode) {
        this.ftpuserid = ftpuserid;
        this.ftppwd = ftppwd;
        this.ftpip = ftpip;
        this.transportMode = transportMode;
    }

    public String getFtpuserid() {
        return ftpuserid;
    }

    public String getFtppwd() {
        return ftppwd;
    }

    public String getFtpip() {
        return ftpip;
    }

    private String ftpuserid;
    private String ftppwd;
    private String ftpip;
    private String transportMode;

    @Override
    public String toString() {
        return "FtpInfosBean{" +
                "ftpuserid='" + ftpuserid + '\'' +
                ", ftppwd='" + ftppwd + '\'' +
                ", ftpip='" + ftpip + '\'' +
                ", transportMode='" + transportMode + '\'' +
                '}';
    }
}

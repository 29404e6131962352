/*
 * Mutable holder for the four values a WebService call needs, filled through setters and read back
 * through getters. Nothing is checked or defaulted, so any field not set stays null.
 */
package com.cynenix.mirhythm.connection.net.ws.connect;

import java.util.Map;

/**
 * WebService 连接配置：命名空间、服务地址、方法名和请求参数
 */
public class WSConfig {

    /** 命名空间 */
    private String nameSpace;
    /** 服务地址，如 http://ip:port/WebService.asmx */
    private String serverUrl;
    /** 调用的方法名 */
    private String methodName;
    /** 请求参数（按放入顺序发送） */
    private Map<String, String> requestParam;

    public String getNameSpace() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Map<String, String> getRequestParam() {
        return requestParam;
    }

    /**
     * Keeps the caller's map itself, not a copy, so its iteration follows insertion order only if
     * that map keeps it, as a LinkedHashMap does.
     */
    public void setRequestParam(Map<String, String> requestParam) {
        this.requestParam = requestParam;
    }
}

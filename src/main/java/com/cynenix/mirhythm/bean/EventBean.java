/*
 * Key and value pair with a completion flag; the two-argument constructor leaves isComplete false.
 */
package com.cynenix.mirhythm.bean;

/**
 * 描述EventBus上传数据格式
 */

public class EventBean {
    public EventBean(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public EventBean(String key, Object value, boolean isComplete) {
        this.key = key;
        this.value = value;
        this.isComplete = isComplete;
    }

    private String key;
    private Object value;
    /**
     * No field has a setter, so none can be reassigned after construction.
     */
    private boolean isComplete;


    @Override
    public String toString() {
        return "EventBean{" +
                "key='" + key + '\'' +
                ", value=" + value +
                ", isComplete=" + isComplete +
                '}';
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public boolean isComplete() {
        return isComplete;
    }
}

package cn.smssdk;

/**
 * Stand-in for the SMS verification SDK's EventHandler: receives the outcome of each request.
 */
public abstract class EventHandler {

    /**
     * @param event  SMSSDK.EVENT_*
     * @param result SMSSDK.RESULT_COMPLETE, or SMSSDK.RESULT_ERROR with a Throwable as data
     */
    public abstract void afterEvent(int event, int result, Object data);
}

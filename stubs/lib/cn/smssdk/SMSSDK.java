package cn.smssdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the SMS verification SDK: "sends" a 4-digit code by logging it (tag "SMSSDK"),
 * checks it on submit, and reports each outcome to the registered EventHandlers on the main
 * thread. An error's data is a Throwable whose message is JSON with "status" and "detail".
 */
public class SMSSDK {

    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;

    public static final int EVENT_GET_SUPPORTED_COUNTRIES = 1;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    private static final List<EventHandler> sHandlers = new ArrayList<EventHandler>();
    /** Last code sent, by "zone phone". */
    private static final Map<String, String> sCodes = new HashMap<String, String>();
    private static final SecureRandom sRandom = new SecureRandom();

    public static void registerEventHandler(EventHandler handler) {
        synchronized (sHandlers) {
            if (handler != null && !sHandlers.contains(handler)) {
                sHandlers.add(handler);
            }
        }
    }

    public static void unregisterEventHandler(EventHandler handler) {
        synchronized (sHandlers) {
            sHandlers.remove(handler);
        }
    }

    /**
     * Unlike the real SDK, which sends an SMS through its servers and rejects malformed numbers,
     * this stub accepts any zone and phone and only logs the code.
     */
    public static void getVerificationCode(String zone, String phone) {
        String code = String.format("%04d", sRandom.nextInt(10000));
        synchronized (sCodes) {
            sCodes.put(zone + " " + phone, code);
        }
        Log.i("SMSSDK", "verification code for +" + zone + " " + phone + ": " + code);
        dispatch(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
    }

    public static void submitVerificationCode(String zone, String phone, String code) {
        String sent;
        synchronized (sCodes) {
            sent = sCodes.get(zone + " " + phone);
        }
        if (sent != null && sent.equals(code)) {
            synchronized (sCodes) {
                sCodes.remove(zone + " " + phone);
            }
            dispatch(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, null);
        } else {
            dispatch(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR,
                    new Throwable("{\"status\":1,\"detail\":\"Wrong verification code\"}"));
        }
    }

    private static void dispatch(final int event, final int result, final Object data) {
        final List<EventHandler> handlers;
        synchronized (sHandlers) {
            handlers = new ArrayList<EventHandler>(sHandlers);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (EventHandler handler : handlers) {
                    handler.afterEvent(event, result, data);
                }
            }
        });
    }
}

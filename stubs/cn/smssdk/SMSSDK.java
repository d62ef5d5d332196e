// Stand-in for Mob's SMS SDK: there is no SMS gateway here. getVerificationCode makes a random
// 4-digit code for the number and "sends" it by writing it to the log (tag "SMSSDK"), and
// submitVerificationCode checks a code against the one last sent to that number. The SDK is
// served by no registry reachable here.
package cn.smssdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Results reach the registered handlers on one background thread, in the order of the calls, not
 * on the caller's thread. The log line of a sent code reads
 * "verification code for +COUNTRY PHONE: CODE", e.g. "verification code for +86 13800000000: 0427".
 */
public class SMSSDK {

    public static final int RESULT_COMPLETE = -1;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    private static final int RESULT_ERROR = 0;
    private static final String TAG = "SMSSDK";
    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<>();
    /** The last code sent to each "+country phone". */
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final Random random = new Random();
    private static final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SMSSDK");
        thread.setDaemon(true);
        return thread;
    });

    private SMSSDK() {
    }

    /** Logs the call: there is no gateway to sign in to. */
    public static void initSDK(Context context, String appKey, String appSecret) {
        Log.i(TAG, "initSDK: no SMS gateway here, codes are written to this log");
    }

    public static void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static void unregisterAllEventHandler() {
        handlers.clear();
    }

    /** Makes a new code for the number, logs it, and completes EVENT_GET_VERIFICATION_CODE. */
    public static void getVerificationCode(String country, String phone) {
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        codes.put(number(country, phone), code);
        Log.i(TAG, "verification code for " + number(country, phone) + ": " + code);
        dispatch(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, numberData(country, phone));
    }

    /**
     * Completes EVENT_SUBMIT_VERIFICATION_CODE when code is the one last sent to the number (which
     * then can't be used again); otherwise reports a failure with a Throwable.
     */
    public static void submitVerificationCode(String country, String phone, String code) {
        String sent = codes.get(number(country, phone));
        if (sent != null && code != null && sent.equals(code.trim())) {
            codes.remove(number(country, phone));
            dispatch(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, numberData(country, phone));
        } else {
            dispatch(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new IllegalArgumentException(
                    "wrong verification code for " + number(country, phone)));
        }
    }

    private static String number(String country, String phone) {
        return "+" + country + " " + phone;
    }

    private static Map<String, String> numberData(String country, String phone) {
        Map<String, String> data = new HashMap<>();
        data.put("country", country);
        data.put("phone", phone);
        return data;
    }

    private static void dispatch(final int event, final int result, final Object data) {
        events.execute(() -> {
            for (EventHandler handler : handlers) {
                handler.afterEvent(event, result, data);
            }
        });
    }
}

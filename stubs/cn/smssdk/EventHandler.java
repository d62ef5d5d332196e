// Stand-in for Mob's SMS SDK EventHandler; the SDK is served by no registry reachable here.
package cn.smssdk;

/** Told the outcome of each SMSSDK request; afterEvent may run on a background thread. */
public class EventHandler {

    /**
     * event is SMSSDK.EVENT_GET_VERIFICATION_CODE or EVENT_SUBMIT_VERIFICATION_CODE. With
     * result SMSSDK.RESULT_COMPLETE, data is non-null; with any other result it is a Throwable.
     */
    public void afterEvent(int event, int result, Object data) {
    }
}

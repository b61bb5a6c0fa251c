/**
 * Callback that receives a single integer event code.
 */
public interface Listener {
    void onEvent(int eventCode);
}

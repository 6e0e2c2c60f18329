package events;

/** Receives USB errors the A8 camera reports (reason, and the source that saw it if known). */
public interface UsbErrorListener {
    void onUsbError(String reason, String source);
}

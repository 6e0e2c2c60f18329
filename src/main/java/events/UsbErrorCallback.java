package events;

/** Holds the listener that UvcCamera reports USB errors to. */
public final class UsbErrorCallback {
    public final Object owner;

    public UsbErrorCallback(Object owner) {
        this.owner = owner;
    }
}

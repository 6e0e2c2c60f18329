/*
 * Immutable ten-field value snapshot with value-based equality: equals compares every field,
 * hashCode folds all of them in the constructor's parameter order, and toString prints them in
 * that same order. Two snapshots are equal only when every flag and both millisecond counts match
 * exactly.
 */
package app.talrero;

public final class WatchState {
    public final boolean firmwarePlayback;
    public final long msSinceLastAction;
    public final long msSinceLiveFrame;
    public final boolean phoneLive;
    public final boolean phonePlayback;
    public final boolean reregisteredThisStall;
    public final boolean usbReady;
    public final boolean visionPlayback;
    public final boolean wantsLive;
    public final boolean wantsUsb;

    /**
     * Parameter order differs from the field declaration order, so callers must pass arguments by
     * this signature; hashCode and toString both follow this order.
     */
    public WatchState(boolean wantsLive, boolean wantsUsb, boolean usbReady, boolean firmwarePlayback, boolean visionPlayback, boolean phoneLive, boolean phonePlayback, long msSinceLiveFrame, long msSinceLastAction, boolean reregisteredThisStall) {
        this.wantsLive = wantsLive;
        this.wantsUsb = wantsUsb;
        this.usbReady = usbReady;
        this.firmwarePlayback = firmwarePlayback;
        this.visionPlayback = visionPlayback;
        this.phoneLive = phoneLive;
        this.phonePlayback = phonePlayback;
        this.msSinceLiveFrame = msSinceLiveFrame;
        this.msSinceLastAction = msSinceLastAction;
        this.reregisteredThisStall = reregisteredThisStall;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test also covers null, so equals(null) returns false rather than
        // throwing.
        if (!(obj instanceof WatchState)) {
            return false;
        }
        WatchState watchState = (WatchState) obj;
        // The two elapsed-time fields are compared exactly, so snapshots taken even one
        // millisecond apart are not equal.
        return this.wantsLive == watchState.wantsLive && this.wantsUsb == watchState.wantsUsb && this.usbReady == watchState.usbReady && this.firmwarePlayback == watchState.firmwarePlayback && this.visionPlayback == watchState.visionPlayback && this.phoneLive == watchState.phoneLive && this.phonePlayback == watchState.phonePlayback && this.msSinceLiveFrame == watchState.msSinceLiveFrame && this.msSinceLastAction == watchState.msSinceLastAction && this.reregisteredThisStall == watchState.reregisteredThisStall;
    }

    @Override
    public final int hashCode() {
        // Builds the usual 31-based polynomial, and the last field is added without a final
        // multiply. Trace of the first two steps: wantsLive true gives 1231 * 31 = 38161, then
        // wantsUsb false gives (38161 + 1237) * 31 = 1221338. Int arithmetic wraps silently on
        // overflow, which is acceptable for a hash.
        return Boolean.hashCode(this.reregisteredThisStall) + hashStep(this.msSinceLastAction, hashStep(this.msSinceLiveFrame, hashStep(this.phonePlayback, hashStep(this.phoneLive, hashStep(this.visionPlayback, hashStep(this.firmwarePlayback, hashStep(this.usbReady, hashStep(this.wantsUsb, Boolean.hashCode(this.wantsLive) * 31, 31), 31), 31), 31), 31), 31), 31), 31);
    }

    /** One step of hashCode: (h + hash of the field) * multiplier. */
    private static int hashStep(long value, int h, int multiplier) {
        // Long.hashCode folds the high 32 bits into the low ones, so a small non-negative time
        // such as 2500 hashes to 2500.
        return (h + Long.hashCode(value)) * multiplier;
    }

    private static int hashStep(boolean value, int h, int multiplier) {
        // Boolean.hashCode yields 1231 for true and 1237 for false.
        return (h + Boolean.hashCode(value)) * multiplier;
    }

    @Override
    public final String toString() {
        // Output looks like "WatchState(wantsLive=true, wantsUsb=false, ...)" and lists every
        // field.
        StringBuilder sb = new StringBuilder();
        sb.append("WatchState(wantsLive=");
        sb.append(this.wantsLive);
        sb.append(", wantsUsb=");
        sb.append(this.wantsUsb);
        sb.append(", usbReady=");
        sb.append(this.usbReady);
        sb.append(", firmwarePlayback=");
        sb.append(this.firmwarePlayback);
        sb.append(", visionPlayback=");
        sb.append(this.visionPlayback);
        sb.append(", phoneLive=");
        sb.append(this.phoneLive);
        sb.append(", phonePlayback=");
        sb.append(this.phonePlayback);
        sb.append(", msSinceLiveFrame=");
        sb.append(this.msSinceLiveFrame);
        sb.append(", msSinceLastAction=");
        sb.append(this.msSinceLastAction);
        sb.append(", reregisteredThisStall=");
        sb.append(this.reregisteredThisStall);
        sb.append(")");
        return sb.toString();
    }
}

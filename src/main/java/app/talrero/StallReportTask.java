/*
 * Runnable that makes the controller close USB, with the reason "stuck_command" when kind is 0 and
 * "vision_stall" for every other kind value.
 */
package app.talrero;

public final class StallReportTask implements Runnable {
    public final int kind;
    public final TalreRoController watchdog;

    public StallReportTask(TalreRoController watchdog, int kind) {
        this.kind = kind;
        this.watchdog = watchdog;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.watchdog.closeUsb("stuck_command");
                return;
            default:
                this.watchdog.closeUsb("vision_stall");
                return;
        }
    }
}

/*
 * Holds a target streamer and an int argument so that running it later calls recoverSource with
 * that argument, whichever kind was given.
 */
package app.obralin;

public final class DeferredCall implements Runnable {
	public final int kind;
	public final ExtraCameraStreamer target;
	public final int argument;

	public DeferredCall(ExtraCameraStreamer target, int argument, int kind) {
		this.kind = kind;
		this.target = target;
		this.argument = argument;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				target.recoverSource(argument);
			}
			break;
			case 1: {
				target.recoverSource(argument);
			}
			break;
			default: {
				target.recoverSource(argument);
			}
			break;
		}
	}

	/**
	 * Second constructor, which sets kind to 0.
	 */
	public DeferredCall(ExtraCameraStreamer target, int argument, String label) {
		this.kind = 0;
		this.target = target;
		this.argument = argument;
	}
}

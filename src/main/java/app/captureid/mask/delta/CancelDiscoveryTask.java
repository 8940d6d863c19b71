package app.captureid.mask.delta;

/**
 * Lets cancelDiscovery be handed to a thread or handler as a Runnable.
 */
public final class CancelDiscoveryTask implements Runnable {

	public final Fable fable;

	public CancelDiscoveryTask(Fable fable) {
		this.fable = fable;
	}

	@Override
	public final void run() {
		fable.guard.cancelDiscovery();
	}

}

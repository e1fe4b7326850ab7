/**
 * Runs a background thread from construction that checks launchPending every 500 ms and hands
 * launchUrl to the midlet's platformRequest, swallowing all failures.
 */
public final class PlatformRequester implements Runnable {

	static boolean launchPending;
	static String launchUrl;

	public PlatformRequester() {
		new Thread(this).start();
	}

	public final void run() {
		while (true) {
			try {
				while (true) {
					if (launchPending) {
						try {
							// Cleared before the request, so a failing URL is not retried.
							launchPending = false;
							GameCanvas.midlet.platformRequest(launchUrl);
						} catch (Exception ex) {

						}
					}
					Thread.sleep(500);
				}
			} catch (Exception e) {

			}
		}
	}

}

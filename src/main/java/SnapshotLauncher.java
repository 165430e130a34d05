import javax.microedition.lcdui.Display;

/**
 * Snapshot launcher checks if the client supports snapshot (for creating images
 * from the cameras).
 */
public final class SnapshotLauncher {

	/** The snapshot canvas (viewfinder). */
	public CameraCanvas snapshotView;

	/** The owner chat canvas object. */
	public ChatCanvas owner;

	// ----------------------------------------------------------------------
	// PUBLIC ROUTINES
	// ----------------------------------------------------------------------

	/**
	 * Constructor
	 * 
	 * @param owningCanvas
	 *            the canvas that owns this object.
	 */
	public SnapshotLauncher(ChatCanvas owningCanvas) {
		// The owner is kept so the viewfinder created in launch can reach it through this object.
		owner = owningCanvas;
	}

	/**
	 * Launches the snapshot viewfinder - if the client is snapshot enabled.
	 * 
	 * @param display
	 *            the display used.
	 */
	public final void launch(Display display) {
		// On devices without snapshot support this does nothing, and the current screen stays
		// shown.
		if (isSnapshotSupported()) {
			snapshotView = new CameraCanvas(this);
			// Capture starts before the viewfinder becomes the current screen.
			snapshotView.startCapture();

			// change the display to this canvas
			display.setCurrent(snapshotView);
		}
	}

	// ----------------------------------------------------------------------
	// STATIC ROUTINES
	// ----------------------------------------------------------------------

	/**
	 * Determines whether the current device supports snapshot or not.
	 * 
	 * @return true if the client can support snapshot - false otherwise.
	 */
	public static boolean isSnapshotSupported() {
		// This Mobile Media API property lists the supported snapshot encodings. If it is null or
		// empty, the device cannot take snapshots.
		String encodings = System.getProperty("video.snapshot.encodings");
		if (encodings != null && encodings.length() > 0) {
			// supported, lets try
			return true;
		}
		return false;
	}
}

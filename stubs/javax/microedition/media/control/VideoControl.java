package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for the phone camera's MMAPI VideoControl, which MicroEmulator does not serve: the
 * members CameraCanvas calls. This host has no camera, so nothing implements it here.
 */
public interface VideoControl extends Control {

    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}

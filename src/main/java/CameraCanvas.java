/*
 * Shows a live camera viewfinder on this canvas and turns a key press or the Capture command into
 * a JPEG snapshot. startCapture must run first: it builds the Player and VideoControl that capture
 * and closePlayer use later. The snapshot is taken on a separate thread, which shares player,
 * videoControl, snapshotData and capturing with the UI thread; closePlayer is synchronized so that
 * both threads can call it. Every path ends in owner.owner.sendPhoto, with the JPEG bytes on
 * success or null after a cancel or a failed capture.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * This class is a Canvas subclass that shows the camera viewfinder and captures a JPEG snapshot.
 */
public final class CameraCanvas extends Canvas implements CommandListener {
    private SnapshotLauncher owner;
    private Player player;
    private VideoControl videoControl;
    private byte[] snapshotData = null;
    private boolean capturing = false;
    /**
     * Added only after the viewfinder has started, so a capture cannot begin without a
     * videoControl.
     */
    private Command captureCommand = new Command( "Capture", Command.OK, 0 );
    private Command cancelCommand  = new Command( "Cancel",  Command.BACK, 1 );

    public CameraCanvas( SnapshotLauncher owner ) {
        this.owner = owner;
        setCommandListener( this );
    }

    /**
     * Paints the canvas background white; the camera picture is drawn by the VideoControl, not
     * here.
     */
    public final void paint( Graphics g ) {
        g.setColor( 0xffffff );
        g.fillRect( 0, 0, getWidth(), getHeight() );
    }

    public final void startCapture() {
        try {
            // Removing both commands first leaves the screen without commands until setup either
            // succeeds or falls back to Cancel only.
            removeCommand( captureCommand );
            removeCommand( cancelCommand );

            // Tries the image-capture locator first; if it raises MediaException, the catch below
            // closes any half-built player and retries with the video-capture locator.
            player = Manager.createPlayer( "capture://image" );
            player.realize();

            videoControl = (VideoControl)player.getControl( "VideoControl" );
            // USE_DIRECT_VIDEO with this canvas makes the video render straight onto this Canvas.
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
        } catch (MediaException mediae) {
            try {
                if ( player != null ) {
                    player.close();
                }
                player = Manager.createPlayer( "capture://video" );
                player.realize();

                videoControl = (VideoControl)player.getControl( "VideoControl" );
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            } catch (Exception e) {
                // No viewfinder: Cancel leaves this screen.
                addCommand( cancelCommand );
                return;
            }
        } catch (IOException ioe) {
            addCommand( cancelCommand );
            return;
        }
        
        // Full-screen mode is optional; if it fails, the viewfinder keeps the size that
        // initDisplayMode gave it.
        try {
            videoControl.setDisplayFullScreen(true);
        } catch (MediaException me) {}
        
        videoControl.setVisible(true);
        
        addCommand( captureCommand );
        addCommand( cancelCommand );

        try {
            // If start fails, the trace is printed and both commands stay, so Capture can still be
            // chosen.
            player.start();
        } catch(MediaException mediae) {
            mediae.printStackTrace();
        }
    }

    private void captureSnapshotAsync() {
        // One capture at a time; a second press while it runs is ignored.
        if ( capturing ) {
            return;
        }
        capturing = true;
        // The snapshot runs on its own thread so that the blocking getSnapshot call does not stall
        // the event thread that delivered the key or command.
        new Thread() {
            public void run() {
                try {
                    // Tries 160x120 JPEG first, then 120x160, then the device default (null). Only
                    // a MediaException moves on to the next size; any other exception ends the
                    // attempts.
                    snapshotData =
                        videoControl.getSnapshot( "encoding=jpeg&width=160&height=120" );
                    owner.owner.sendPhoto( snapshotData );
                } catch (Exception e) {
                    if ( e instanceof MediaException ) {
                        try {
                            snapshotData =
                                videoControl.getSnapshot( "encoding=jpeg&width=120&height=160" );
                            owner.owner.sendPhoto( snapshotData );
                        } catch (Exception e2) {
                            if ( e2 instanceof MediaException ) {
                                try {
                                    snapshotData =
                                        videoControl.getSnapshot( null );
                                    owner.owner.sendPhoto( snapshotData );
                                } catch (Exception e3) {}
                            }
                        }
                    }
                } finally {
                    // The player is released whether or not a snapshot was taken.
                    closePlayer();
                    // A capture that failed still hands back null, so the chat screen returns.
                    if ( snapshotData == null ) {
                        owner.owner.sendPhoto( (byte[])null );
                    }
                }
            }
        }.start();
    }

    public final void keyPressed( int keyCode ) {
        if ( getGameAction( keyCode ) == FIRE ) {
            captureSnapshotAsync();
        }
    }

    // Cancel can run while the capture thread ends, so this closes the player once.
    private synchronized void closePlayer() {
        if ( player == null ) {
            return;
        }
        player.close();
        player = null;
        videoControl = null;
    }

    public final void commandAction( Command c, Displayable d ) {
        if ( c == captureCommand ) {
            captureSnapshotAsync();
        } else if ( c == cancelCommand ) {
            closePlayer();
            owner.owner.sendPhoto( (byte[])null );
        }
    }

};

/*
 * Turns a device key code into an action number, first by fixed key codes and the characters 0-9,
 * # and *, then by the canvas game action, and returns -1 when nothing matches.
 */
import javax.microedition.lcdui.Canvas;

/**
 * This class maps between keys and 'generic actions'
 */
public final class KeyMapper {
    /**
     * maps between keycodes and ChatController actions, -1 if the key is not mapped
     */
    public static int mapKeyCode(int keycode, Canvas canvas) {
        int new_key = -1;
        int game_action = 0;

        // the actual game action
        try {
            // Some key codes make getGameAction throw; the exception is swallowed and game_action
            // stays 0, which equals none of the Canvas game-action constants, so only the key-code
            // tests can map such a key.
            game_action = canvas.getGameAction(keycode);
        } catch (Exception e) {
        }

        // Key-code tests run before game-action tests, so a digit key such as '2' gives 9 even
        // where the device reports it as UP. Example: key code -6 whose game action is DOWN skips
        // this branch, matches no later code, and ends as 6 from the DOWN test.
        if (keycode == -6 && game_action != Canvas.DOWN
                || keycode == -21
                 || keycode == -1 && game_action != Canvas.UP)
        {
            new_key = 1;
        }
        else if (keycode == -7 || keycode == -22 || keycode == -14 || keycode == -4 && game_action != Canvas.RIGHT) {
            new_key = 2;
        } else if (keycode == -8) {
            new_key = 19;
        } //numbers
        else if (keycode == '0') {
            new_key = 7;
        } else if (keycode == '1') {
            new_key = 8;
        } else if (keycode == '2') {
            new_key = 9;
        } else if (keycode == '3') {
            new_key = 10;
        } else if (keycode == '4') {
            new_key = 11;
        } else if (keycode == '5') {
            new_key = 12;
        } else if (keycode == '6') {
            new_key = 13;
        } else if (keycode == '7') {
            new_key = 14;
        } else if (keycode == '8') {
            new_key = 15;
        } else if (keycode == '9') {
            new_key = 16;
        } else if (keycode == '#') {
            new_key = 18;
        } else if (keycode == '*') {
            new_key = 17;
        } else if (keycode == 0) {
            // Key code 0 gives the same result as the FIRE game action.
            new_key = 0;
        } else if (game_action == Canvas.UP) {
            new_key = 5;
        } else if (game_action == Canvas.DOWN) {
            new_key = 6;
        } else if (game_action == Canvas.FIRE) {
            new_key = 0;
        } else if (game_action == Canvas.LEFT) {
            new_key = 3;
        } else if (game_action == Canvas.RIGHT) {
            new_key = 4;
        }

        return new_key;
    }
}

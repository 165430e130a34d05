import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 1: the MIDlet starts with the splash and then shows the login form.
 */
public class StartTest {

    @Test
    public void splashLeadsToLoginForm() throws Exception {
        Chatbox chatbox = EmulatorHarness.start();
        assertNotNull("the MIDlet starts", chatbox);
        assertTrue(EmulatorHarness.waitFor(SplashCanvas.class, 100) != null
                || EmulatorHarness.waitFor(LoginCanvas.class, 100) != null);
        assertNotNull("the login form follows the splash", EmulatorHarness.waitFor(LoginCanvas.class, 15000));
    }
}

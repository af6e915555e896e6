/*
 * Starts the game on the headless emulator, sends the MIDlet its exit command, then waits for the
 * launcher to replace it, for its context to be gone and for the launcher's list to show.
 */
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.*;

/**
 * Exit ends the MIDlet for good, so it has an emulator of its own.
 */
public class ExitTest {

    @Test
    public void exitDestroysTheMidletAndTheLauncherTakesOver() {
        TetrisMidletTest.start();
        // Held so its context can still be looked up after it is no longer current.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        TetrisMidletTest.display().commandAction(TetrisMidletTest.command("exitCommand"),
                TetrisMidletTest.display().getCurrent());
        TetrisMidletTest.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        assertNull(MIDletBridge.getMIDletContext(midlet));
        TetrisMidletTest.waitFor("its list", () -> TetrisMidletTest.display().getCurrent() instanceof List);
    }
}

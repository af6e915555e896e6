/*
 * Starts the game and handles its menu commands. The first startApp builds the game canvas,
 * attaches Restart, About and Exit to it and Restart and Exit to the about screen, shows the game
 * and starts a thread that runs it. Restart stops the current canvas, clears the reference and
 * calls startApp again, which builds a fresh canvas and thread. About switches to the about
 * screen, which offers only Restart and Exit.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * A Tetris-like game for mobile phones.
 */
public class TetrisMidlet extends MIDlet implements CommandListener {

    private Command exitCommand = new Command("Exit", Command.EXIT, 1);

    private Command restartCommand = new Command("Restart", Command.ITEM, 1);

    private Command aboutCommand = new Command("About", Command.ITEM, 2);

    private Display display = Display.getDisplay(this);

    private Thread gameThread;

    private GameCanvas gameCanvas;

    private AboutCanvas aboutCanvas = new AboutCanvas();

    protected void startApp() throws MIDletStateChangeException {
    	// Called again when the platform resumes the MIDlet after pauseApp: the game goes on.
    	if (this.gameCanvas != null) {
    		return;
    	}
    	this.gameCanvas = new GameCanvas();
    	this.gameCanvas.addCommand(this.restartCommand);
    	this.gameCanvas.addCommand(this.aboutCommand);
    	this.gameCanvas.addCommand(this.exitCommand);
    	this.gameCanvas.setCommandListener(this);
    	this.aboutCanvas.addCommand(this.restartCommand);
    	this.aboutCanvas.addCommand(this.exitCommand);
    	this.aboutCanvas.setCommandListener(this);

    	this.display.setCurrent(this.gameCanvas);

    	this.gameThread = new Thread(this.gameCanvas);
    	// Passed to the canvas before start, so a hard drop can already interrupt this thread.
    	GameCanvas.setGameThread(this.gameThread);
    	this.gameThread.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public void commandAction(Command command, Displayable d) {
    	if (command == this.exitCommand) {
    		try {
    			this.destroyApp(true);
    		}
    		catch (MIDletStateChangeException e) {
    			// Ignore
    		}
    		// Tells the platform the MIDlet has ended; destroyApp is called first only to run its
    		// cleanup.
    		this.notifyDestroyed();
    	}
    	else if (command == this.restartCommand) {
    		// The old thread sees the stop flag after its current tick and exits without touching
    		// the screen layout.
    		this.gameCanvas.stop();
    		// Clearing the reference lets startApp pass its guard and build a new game.
    		this.gameCanvas = null;
    		try {
    			this.startApp();
    		}
    		catch (MIDletStateChangeException e) {
    			// Ignore
    		}
    	}
    	else if (command == this.aboutCommand) {
    		this.display.setCurrent(this.aboutCanvas);
    	}
    }
}

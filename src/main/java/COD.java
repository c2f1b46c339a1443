/*
 * Concrete game MIDlet: when the platform starts it, a single MissionCanvas is created on first
 * use, repainted and shown. Pausing forwards to that canvas, and quit goes through the base
 * class's exit path.
 */
import app.core.GameMidlet;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

public class COD extends GameMidlet {

    
    public COD(){
        title = "CallOfDuty";
        midletDisplay = Display.getDisplay(this);
    }
    // Override abstract method of GameMidlet
    public void showGame() throws MIDletStateChangeException {
        // Built only once, so a later start shows the same canvas, with its state kept.
        if (canvas == null) canvas = new MissionCanvas(this);
        canvas.repaint();
        midletDisplay.setCurrent(canvas);
    }
    public void pauseApp() {
        canvas.pauseGame();
    }
    public void quit() {
        exitApp();
    }
    MissionCanvas canvas;
    Display midletDisplay;
}

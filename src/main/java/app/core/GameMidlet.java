/*
 * Abstract base MIDlet that leaves the screen to show to subclasses. Each platform start runs the
 * subclass's showGame. Exiting runs destroyApp(true) and then notifyDestroyed. showError replaces
 * the current screen with a form holding an Exit command. Because this class is that form's
 * command listener, pressing Exit ends the app.
 */
package app.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements CommandListener {

    public static GameMidlet instance;
    protected boolean running = true;
    public String title;
    public Display display = Display.getDisplay(this);

    /**
     * Final, so subclasses set up their screen in showGame instead. The platform may call this
     * again after a pause, so showGame must cope with repeated calls.
     */
    protected final void startApp() throws MIDletStateChangeException {
        showGame();
    }

    protected abstract void showGame() throws MIDletStateChangeException;

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    public void exitApp() {
        shutdown();
    }

    private void shutdown() {
        // destroyApp runs first so any cleanup finishes before notifyDestroyed tells the platform
        // the MIDlet has ended.
        destroyApp(true);
        notifyDestroyed();
    }

    private void onInit() {}
    private void onPause() {}
    private void onResume() {}

    private void restartGame(String text) throws MIDletStateChangeException {
        showGame();
    }

    public void onMessage(String message) {}

    public void showError(String message) {
        // The message is the form's only item, shown as an unlabeled string.
        Form form = new Form("Fatal Error!", new Item[] { new StringItem(null, message) });
        form.addCommand(errorExitCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public void onNotify(String text,String anotherText) {}
    public void showMessage(String text, String anotherText) {}

    public void commandAction(Command command, Displayable displayable) {
        // Commands are compared by reference, so only these two instances exit the app. A
        // different Command with the same "Exit" label does not match.
        if (command == exitCommand || command == errorExitCommand) {
            exitApp();
        }
    }

    static final int LEVEL_1 = 1;
    static final int LEVEL_2 = 2;
    static final int LEVEL_3 = 3;

    private String text;
    public static final Command exitCommand = new Command("Exit", Command.EXIT, 1);
    public static final Command exitCommandCopy = new Command("Exit", Command.EXIT, 1);
    public static final Command errorExitCommand = new Command("Exit", Command.EXIT, 1);
}

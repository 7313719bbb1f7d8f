/*
 * MIDlet entry point: on first start it creates the game canvas and steps it through splash,
 * loading (where levels are reloaded) and menu modes. On destroy it releases the board, disposes
 * every registered sprite and signals the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class EgyptQuest extends MIDlet {

    protected BoxPuzzleCanvas screen;

    public EgyptQuest() {
        super();
    }

    public void startApp() {
        // Resumed after a pause: the game goes on where it was
        if(screen != null)
            return;
        screen = new BoxPuzzleCanvas(this);
        Display.getDisplay(this).setCurrent(screen);
        screen.setMode(BoxPuzzleCanvas.MODE_SPLASH);
        screen.repaint();
        try{
            // Blocks startApp for up to two seconds on the MIDlet's own monitor while splash mode
            // is shown.
            synchronized(this)
            {
                wait(2000);
            }
        }catch(InterruptedException e)
        {

        }
        screen.setMode(BoxPuzzleCanvas.MODE_LOADING);
        screen.repaint();
        screen.reloadLevels();
        screen.setMode(BoxPuzzleCanvas.MODE_MENU);
        screen.repaint();

    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if(screen != null)
            screen.releaseBoard();
        SpriteRegistry.getInstance().disposeAll();
        screen = null;
        notifyDestroyed();
    }
}

/*
 * Entry point for the game: startApp creates the single GameScreen on its first call and shows it
 * on every call, so a resume reuses the same screen, while quit ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet du jeu : crée l'écran de jeu et l'affiche
 */
public class StreetDance extends MIDlet {

    GameScreen gameScreen;

    protected void startApp() {
        if (gameScreen == null) {
            gameScreen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {}

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}

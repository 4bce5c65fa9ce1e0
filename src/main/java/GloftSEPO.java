import javax.microedition.midlet.MIDlet;

public class GloftSEPO extends MIDlet
{
    public GameScreen game = null;
    
    public static GloftSEPO instance;
    
    public static boolean paused = false;
    
    public GloftSEPO()
    {
        // The static instance is the MIDlet that the game canvas shows itself on and destroys.
        instance = this;
        game = new GameScreen();
    }
    
    public final void startApp()
    {
        game.onResume();
    }
    
    public final void pauseApp()
    {
        notifyPaused();
    }
    
    public final void destroyApp(boolean unconditional)
    {
        game = null;
        
        notifyDestroyed();
    }
}

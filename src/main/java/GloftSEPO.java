import javax.microedition.midlet.MIDlet;

public class GloftSEPO extends MIDlet
{
    public e game = null;
    
    public static GloftSEPO instance;
    
    public static boolean initialized = false;
    
    public GloftSEPO()
    {
        // The static instance is the MIDlet that destroyApp uses to call platformRequest.
        instance = this;
        game = new e();
    }
    
    public final void startApp()
    {
        game.a();
    }
    
    public final void pauseApp()
    {
        notifyPaused();
    }
    
    public final void destroyApp(boolean unconditional)
    {
        if(!unconditional)
        {
            try
            {
                e.a_5.closeRecordStore();
            }
            catch(Exception exception) { }
        }
        
        game = null;
        
        // Open the pending platform request, if any, before exiting
        if (a.d_3 != null)
        {
            try
            {
                instance.platformRequest(a.d_3);
                // Waits 500 ms after the platform request before notifyDestroyed ends the MIDlet;
                // any failure is ignored so the exit still goes ahead.
                Thread.sleep(500L);
            }
            catch(Exception exception) { }
        }
        
        notifyDestroyed();
    }
}

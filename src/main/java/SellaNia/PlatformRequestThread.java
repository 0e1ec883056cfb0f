/*
 * Asks the running MIDlet to open GameCanvas2.urlText on its own thread and ignores any exception
 * the request throws.
 */
package SellaNia;

class PlatformRequestThread extends Thread
{
  private final GameCanvas2 owner;
  
  PlatformRequestThread(GameCanvas2 canvas)
  {
    owner = canvas;
  }
  
  public final void run()
  {
    try
    {
      cMIDlet.instance.platformRequest(GameCanvas2.urlText);
    } catch (Exception exception)
    {}
  }
}

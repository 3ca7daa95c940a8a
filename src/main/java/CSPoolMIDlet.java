/*
 * Runs the MIDlet lifecycle around one PoolCanvas. startApp builds the canvas when none exists,
 * and startGame then shows and starts it. Pause, destroy and exit all stop the canvas through
 * pauseGame. The started flag and the game field together decide whether a call creates the
 * canvas, shows it, or leaves it alone.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CSPoolMIDlet
  extends MIDlet
{
  private PoolCanvas game;

  private boolean started;

  public boolean exitRequested;

  public CSPoolMIDlet()
  {
  }

  protected void startGame() throws MIDletStateChangeException
  {
    // initGame clears this flag, so only the first call through startApp gets past it.
    if (started)
    {
      return;
    }

    started = true;
    exitRequested = false;

    Display.getDisplay(this).setCurrent(game);

    // activate the game
    game.start();
  }

  public void pauseApp()
  {
  }

  public void pauseGame(boolean unconditional)
    throws MIDletStateChangeException
  {
    if (game != null)
    {
      game.stop();
    }
  }

  /**
   * Stops the canvas first, then asks the platform to destroy the MIDlet unless
   * AppGuard.blocksExit returns true.
   */
  final void exitGame()
  {
    pauseGameQuietly(false);
    notifyDestroyedIfDone();
  }

  /**
   * Loads /name_0.png up to /name_(count-1).png; for example, name ball with count 2 loads
   * /ball_0.png and /ball_1.png. An IOException ends the loop, so that slot and every later slot
   * stay null.
   */
  protected static Image[] loadImages(String imageName, int count)
  {
    Image[] ret = new Image[count];

    try
    {
      for (int i = 0; i < count; i++)
      {
        ret[i] = Image.createImage("/"+imageName+"_"+i+".png");
      }
    }
    catch (IOException e)
    {
      System.out.println("Image " + imageName + " could not be loaded.");
    }

    return ret;
  }

  /**
   * Returns null instead of throwing when the resource can't be read, so callers must check the
   * result.
   */
  protected static Image loadImage(String imageName)
  {
    try
    {
      return Image.createImage("/"+imageName+".png");
    }
    catch (IOException e)
    {
      System.out.println("Image " + imageName + " could not be loaded.");
    }

    return null;
  }

  public void initGame()
  {
    game = null;
    started = false;
    exitRequested = false;
    game = new PoolCanvas(this, Display.getDisplay(this));
  }

  protected final void startApp() throws MIDletStateChangeException
  {
    // When this check returns true, no canvas is created or shown.
    if (AppGuard.blocksStart(this))
    {
      return;
    }

    // A resume after pauseApp keeps the running canvas.
    if (game == null)
    {
      initGame();
    }
    startGame();
  }

  /**
   * The canvas is stopped before the guard check, so it stays stopped even when the thrown
   * exception refuses destruction.
   */
  protected final void destroyApp(boolean unconditional) 
    throws MIDletStateChangeException
  {
    pauseGame(unconditional);
    if (AppGuard.blocksDestroy(unconditional))
    {
      throw new MIDletStateChangeException();
    }
  }

  public final void pauseGameQuietly(boolean unconditional)
  {
    try
    {
      pauseGame(unconditional);
    }
    catch (MIDletStateChangeException ignore)
    {
    }
  }

  public final void notifyDestroyedIfDone()
  {
    if (AppGuard.blocksExit())
    {
      return;
    }
    notifyDestroyed();
  }
}

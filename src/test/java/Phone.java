import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: starts CSPoolMIDlet in MicroEmulator's headless host (record stores in files under
 * the test JVM's user.home), presses the canvas's keys, and reads what the game keeps private.
 */
final class Phone
{
  static final int UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, FIRE = Canvas.KEY_NUM5,
    RIGHT = Canvas.KEY_NUM6, DOWN = Canvas.KEY_NUM8, STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;

  static CSPoolMIDlet midlet;

  static PoolCanvas canvas;

  private Phone()
  {
  }

  /**
   * Starts the MIDlet as the host does; keepScores false first removes the record stores an
   * earlier run left.
   */
  static void start(boolean keepScores) throws Exception
  {
    if (!keepScores)
    {
      delete(new File(System.getProperty("user.home"), ".microemulator"));
    }
    Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "CSPoolMIDlet"});
    midlet = (CSPoolMIDlet) MIDletBridge.getCurrentMIDlet();
    canvas = (PoolCanvas) current();
  }

  private static void delete(File file)
  {
    File[] children = file.listFiles();
    for (int i = 0; children != null && i < children.length; i++)
    {
      delete(children[i]);
    }
    file.delete();
  }

  /**
   * Ends the game the way Quit does, if it still runs, and waits until its loop has ended the
   * MIDlet.
   */
  static void quit() throws Exception
  {
    Thread loop = midlet == null ? null : (Thread) get(canvas, "gameThread");
    if (loop != null)
    {
      midlet.exitRequested = true;
      loop.join(20000);
      assertTrue(!loop.isAlive());
    }
  }

  static Display display()
  {
    return Display.getDisplay(midlet);
  }

  static Displayable current()
  {
    return display().getCurrent();
  }

  /**
   * A fresh start, fire on the title, the name typed in the form, then OK as the soft key sends it.
   */
  static void toMenu(String name) throws Exception
  {
    start(false);
    waitFor(() -> state() == 3, 5000);
    press(FIRE);
    waitFor(() -> current() instanceof PlayerNameForm, 3000);
    enterName((PlayerNameForm) current(), name);
    waitFor(() -> state() == 4 && current() == canvas, 3000);
  }

  static void enterName(PlayerNameForm form, String name)
  {
    ((TextField) form.get(0)).setString(name);
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess()
      .commandAction((Command) get(form, "okCommand"), form);
  }

  /**
   * From the title to the racked table of a new game, through the Level screen.
   */
  static void toTable() throws Exception
  {
    toMenu("Ann");
    press(FIRE);
    waitFor(() -> state() == 5, 3000);
    waitFor(() -> state() == 6, 5000);
  }

  /**
   * Moves the menu down to the entry and fires it.
   */
  static void choose(int entry) throws Exception
  {
    OptionMenu menu = (OptionMenu) get(canvas, "menu");
    while (menu.selected != entry)
    {
      press(DOWN);
    }
    press(FIRE);
  }

  /**
   * A key press and release, then waits until a frame has taken it or a second has passed.
   */
  static void press(int key) throws Exception
  {
    canvas.keyPressed(key);
    canvas.keyReleased(key);
    long end = System.currentTimeMillis() + 1000;
    boolean[] pending = canvas.keysPending;
    while (System.currentTimeMillis() < end && (pending[4] || pending[5] || pending[6]))
    {
      Thread.sleep(5);
    }
    Thread.sleep(60);
  }

  static void waitFor(BooleanSupplier condition, long millis) throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
    {
      Thread.sleep(10);
    }
    assertTrue("timed out", condition.getAsBoolean());
  }

  static int state()
  {
    return (Integer) get(canvas, "state");
  }

  /**
   * The high-score rows as "name score, name score, ...".
   */
  static String rows(Object scores)
  {
    StringBuffer out = new StringBuffer();
    Vector entries = (Vector) get(scores, "entries");
    for (int i = 0; i < entries.size(); i++)
    {
      ScoreEntry entry = (ScoreEntry) entries.elementAt(i);
      out.append(i > 0 ? ", " : "").append(entry.name).append(' ').append(entry.score);
    }
    return out.toString();
  }

  static Ball ball(PoolCanvas table, int index)
  {
    return ((Ball[]) get(table, "balls"))[index];
  }

  /**
   * Moves the ball onto a pocket, between two frames; the next frame drops it.
   */
  static void pot(PoolCanvas table, int index)
  {
    synchronized (table)
    {
      Bounds pocket = table.pockets[1];
      ball(table, index).setPosition(pocket.left, pocket.top);
    }
  }

  /**
   * A canvas of the running MIDlet with its media loaded and a new game on the table, but no frame
   * loop: frame() paints it, so its rules run one frame at a time.
   */
  static PoolCanvas table() throws Exception
  {
    PoolCanvas table = new PoolCanvas(midlet, display());
    call(table, "initGame");
    call(table, "newGame", 1);
    set(table, "state", 6);
    return table;
  }

  static void frame(PoolCanvas table, long millis)
  {
    set(table, "frameDelta", millis);
    table.paint(Image.createImage(table.getWidth(), table.getHeight()).getGraphics());
  }

  static Object get(Object target, String name)
  {
    try
    {
      return field(target, name).get(target);
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalStateException(e);
    }
  }

  static void set(Object target, String name, Object value)
  {
    try
    {
      field(target, name).set(target, value);
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static Field field(Object target, String name)
  {
    for (Class c = target.getClass(); c != null; c = c.getSuperclass())
    {
      try
      {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      }
      catch (NoSuchFieldException e)
      {
      }
    }
    throw new IllegalArgumentException(name);
  }

  static Object call(Object target, String name, Object... args) throws Exception
  {
    for (Method m : target.getClass().getDeclaredMethods())
    {
      if (m.getName().equals(name) && m.getParameterCount() == args.length)
      {
        m.setAccessible(true);
        return m.invoke(target, args);
      }
    }
    throw new IllegalArgumentException(name);
  }
}

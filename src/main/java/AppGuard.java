/**
 * Decides whether CSPoolMIDlet may start, be destroyed or exit. The game names no reason to
 * refuse any of them, so each answer is false.
 */
public final class AppGuard
{
  private AppGuard()
  {
  }

  public static boolean blocksStart(CSPoolMIDlet midlet)
  {
    return false;
  }

  public static boolean blocksDestroy(boolean unconditional)
  {
    return false;
  }

  public static boolean blocksExit()
  {
    return false;
  }
}

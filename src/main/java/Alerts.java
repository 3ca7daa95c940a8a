/*
 * Shows a modal alert titled with text 4 and holding text 37, which stays up until the user
 * dismisses it.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

public final class Alerts
{
  private static String message =
    Strings.getText(37);

  private Alerts()
  {
  }

  public static void showMessage(Display disp)
  {
    Alert al = new Alert(Strings.getText(4));
    al.setTimeout(Alert.FOREVER);
    al.setString(message);
    disp.setCurrent(al);
  }
}

/*
 * Prints a line for each name in Host.BRIDGES for which Host.bridge returns a bridge on the
 * launched activity, and skips the names where it returns null.
 */
package bg.galtavan.shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts MainActivity from its launcher intent under Robolectric,
 * with the shell's origin setting taken from -Dshell.origin, and prints what it loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellLauncher {
  @Test
  public void start() {
    MainActivity activity = Host.launch(System.getProperty("shell.origin", BuildConfig.ORIGIN));
    System.out.println("WebView loaded: " + activity.web.getUrl());
    for (String name : Host.BRIDGES) {
      if (Host.bridge(activity, name) != null) System.out.println("Bridge installed: " + name);
    }
  }
}

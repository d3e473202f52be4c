import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Job 4: the options screen (8) from the main menu; its language and sound rows return to it, and
 * back then leaves it. The path from the pause menu needs a level: the play tests take it.
 */
public class OptionsTest {

  @Test
  public void languageAndSoundRowsReturnToOptionsAndBackLeavesThem() {
    Phone.toMainMenu();
    Phone.choose(2,8);
    Phone.choose(1,16);
    Phone.choose(2,8); // DEUTSCH
    assertEquals(2,Phone.get("language"));
    Phone.choose(0,15);
    Phone.choose(1,8); // sound off
    assertFalse((Boolean) Phone.get("soundEnabled"));
    Phone.press("3");
    Phone.waitFor("the main menu",5000,() -> Phone.menuReady()&&Phone.screenIndex()==0);
  }
}

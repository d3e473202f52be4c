/*
 * Starts a new phone and checks that the game's static canvas is what the phone shows. It then
 * waits for the splash state and its third splash (index 2) and answers the language and sound
 * prompts. restart() loads fresh game classes over the same in-memory store, so the saved record 2
 * takes the later start from the splashes straight to the sound prompt (15), with firstRun false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job 1: the first start of the game, then a later start. */
public class StartTest {

  @Test
  public void firstRunShowsSplashesThenLanguageSoundPromptAndMainMenuLaterStartsTheSoundPrompt() {
    Phone.start();
    assertSame(Phone.field(Phone.game("GameMidlet"),"game"),Phone.current());
    Phone.waitFor("the splash screens",10000,() -> Phone.state()==2);
    Phone.waitFor("the third splash",15000,() -> Phone.state()==2&&(Short) Phone.get("splashIndex")==2);
    Phone.waitFor("the language screen",15000,() -> Phone.menuReady()&&Phone.screenIndex()==16);
    // More than two colours means the screen is painted, not just in its menu state.
    Phone.waitFor("the language screen drawn",2000,() -> Phone.colours()>2);
    Phone.press("5");
    Phone.waitFor("the sound prompt",5000,() -> Phone.menuReady()&&Phone.screenIndex()==15);
    Phone.press("5");
    Phone.waitFor("the main menu",5000,() -> Phone.menuReady()&&Phone.screenIndex()==0);
    // The first run saved its progress (record 2), so a later start skips the language screen.
    assertNotNull("progress saved",Phone.record(2));
    Phone.restart();
    Phone.waitFor("the splash screens",10000,() -> Phone.state()==2);
    Phone.waitFor("the later start's first menu",20000,() -> Phone.menuReady());
    assertEquals("the sound prompt",15,Phone.screenIndex());
    assertFalse((Boolean) Phone.get("firstRun"));
    Phone.press("5");
    Phone.waitFor("the main menu",5000,() -> Phone.menuReady()&&Phone.screenIndex()==0);
  }
}

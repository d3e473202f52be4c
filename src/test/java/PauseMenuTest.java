import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Job 11: the pause menu (9) in play, opened when the phone hides the game (job 15: the platform's
 * pauseApp/startApp, on the same game thread) or by *: resume, objective (22), options (8, job 4's
 * path back to 9), restart and quit to the menu, each with confirmation.
 */
public class PauseMenuTest {

  @Test
  public void pauseMenuResumesShowsObjectiveAndOptionsRestartsAndQuits() throws Exception {
    Phone.toMainMenu();
    Phone.choose(0,21);
    Phone.press("5");
    toQuietPlay();
    Thread game=(Thread) Phone.field(Phone.game("GameMidlet"),"gameThread");
    MIDletAccess platform=MIDletBridge.getMIDletAccess();
    platform.pauseApp();
    Phone.sleep(300);
    platform.startApp();
    Phone.pauseMenu();
    assertSame(game,Phone.field(Phone.game("GameMidlet"),"gameThread"));
    Object player=Phone.get("player");
    int y=Phone.num(player,"posY");
    Phone.sleep(500);
    assertEquals("play stands still",y,Phone.num(player,"posY"));
    Phone.choose(0,-1); // RESUME
    Phone.waitFor("play",3000,() -> Phone.state()==4);
    Phone.press("*");
    Phone.pauseMenu();
    Phone.choose(1,22); // OBJECTIVE
    assertEquals("level 0's objective",13,((int[]) Phone.get("paragraphList"))[0]);
    Phone.press("5");
    Phone.pauseMenu();
    Phone.choose(2,8); // OPTIONS
    Phone.press("3");
    Phone.pauseMenu();
    Phone.choose(3,19); // RESTART
    Phone.choose(0,9); // no
    Phone.choose(3,19);
    Phone.choose(1,-1); // yes
    Phone.waitFor("level 0 again from its first hint",20000,() -> Phone.message(86));
    toQuietPlay();
    Phone.press("*");
    Phone.pauseMenu();
    Phone.choose(4,20); // QUIT
    Phone.choose(0,9); // no
    Phone.choose(4,20);
    Phone.choose(1,0); // yes: the main menu
    assertFalse((Boolean) Phone.get("inGame"));
  }

  /** Closes the first hints; after hint 94 play runs without messages until 6 is pressed. */
  private static void toQuietPlay() {
    while (true) {
      Phone.waitFor("a hint",20000,() -> Phone.state()==8);
      boolean last=Phone.message(94);
      Phone.closeMessage();
      if (last) break;
    }
    Phone.waitFor("play",3000,() -> Phone.state()==4);
  }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 10: the quick game's three modes. Level, variant and target rows offer only what is
 * unlocked (one each on a new phone); dogfight takes an enemy count (24), target hunt a target
 * (14), survival starts at once. Won games show the score (23), then the after-game menu (25).
 */
public class SkirmishTest {

  @Test
  public void dogfightTargetHuntAndSurvivalStartWithTheirChoicesAndWinsShowTheScore() {
    Phone.toMainMenu();
    Phone.choose(1,10); // QUICK GAME
    Phone.choose(0,12); // DOGFIGHT
    chooseOnlyOption(13); // level 01, the only one unlocked
    chooseOnlyOption(24); // variant 01
    Phone.press("6"); // two enemies
    Phone.press("5");
    inPlay(0);
    assertEquals(2,Phone.number("enemyCount"));
    assertEquals("enemy fighters",2,planes(4));
    Phone.play("both fighters shot down",60000,() -> Phone.message(110));
    Phone.closeMessage();
    Phone.waitFor("the score",10000,() -> Phone.menuReady()&&Phone.screenIndex()==23);
    assertTrue("two kills less the time",Phone.number("levelScore")>0);
    Phone.press("5");
    Phone.waitFor("the after-game menu",5000,() -> Phone.menuReady()&&Phone.screenIndex()==25);
    Phone.choose(1,0); // MAIN MENU
    Phone.choose(1,10);
    Phone.choose(2,12); // TARGET HUNT
    chooseOnlyOption(13);
    chooseOnlyOption(14);
    chooseOnlyOption(-1); // target 01: the ace of type 1
    inPlay(2);
    assertEquals(1,Phone.number("targetType"));
    assertEquals("the target ace",1,planes(1));
    Phone.play("the target shot down",60000,() -> Phone.message(110));
    Phone.closeMessage();
    Phone.waitFor("the score",10000,() -> Phone.menuReady()&&Phone.screenIndex()==23);
    Phone.press("5");
    Phone.waitFor("the after-game menu",5000,() -> Phone.menuReady()&&Phone.screenIndex()==25);
    Phone.choose(0,-1); // PLAY AGAIN
    inPlay(2);
    assertEquals("the target ace again",1,planes(1));
    Phone.press("*");
    Phone.waitFor("the pause menu",5000,() -> Phone.menuReady()&&Phone.screenIndex()==9);
    Phone.press("6");
    assertEquals("the objective is offered only in the campaign",2,Phone.selection());
    Phone.choose(4,20); // QUIT
    Phone.choose(1,0);
    Phone.choose(1,10);
    Phone.choose(1,12); // SURVIVAL
    chooseOnlyOption(13);
    chooseOnlyOption(-1);
    inPlay(1);
    assertEquals("three enemy fighters",3,planes(4));
    Phone.play("a fighter shot down",30000,() -> Phone.deaths()[4]>=1);
    Phone.waitFor("survival to bring the fighter back",2000,() -> planes(4)==3);
  }

  /** The row offers one option only: 6 keeps it; then it is confirmed. */
  private static void chooseOnlyOption(int next) {
    Phone.press("6");
    assertEquals("screen "+Phone.screenIndex()+" offers one option",0,Phone.selection());
    Phone.choose(0,next);
  }

  private static void inPlay(int mode) {
    Phone.waitFor("play",20000,() -> Phone.state()==4);
    assertEquals(mode,Phone.number("gameMode"));
    assertEquals(0,Phone.number("levelNumber"));
  }

  /** Planes of the type that are not dying (state 1) or dead (8). */
  private static long planes(int type) {
    return Phone.sprites("allSprites").stream().filter(s -> Phone.num(s,"unitType")==type
        &&Phone.num(s,"state")!=1&&Phone.num(s,"state")!=8).count();
  }
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 6: after a won level the progress is saved (record 2); a later start offers the saved
 * campaign (3) and continues it at the saved level with its score.
 */
public class ContinueTest {

  @Test
  public void aLaterStartContinuesTheCampaignAtTheSavedLevel() {
    Phone.toMainMenu();
    Phone.choose(0,21);
    Phone.press("5");
    Phone.play("level 0 complete",90000,() -> Phone.message(110));
    Phone.closeMessage();
    Phone.waitFor("the level score",10000,() -> Phone.menuReady()&&Phone.screenIndex()==23);
    int total=Phone.number("totalScore");
    Phone.restart();
    Phone.waitFor("the sound prompt",30000,() -> Phone.menuReady()&&Phone.screenIndex()==15);
    Phone.press("5");
    Phone.waitFor("the main menu",5000,() -> Phone.menuReady()&&Phone.screenIndex()==0);
    Phone.choose(0,3); // CAMPAIGN: saved campaign found
    Phone.choose(0,2); // CONTINUE
    assertEquals("continue is preselected",1,Phone.selection());
    Phone.choose(1,21);
    assertEquals("the briefing of level 1",1,Phone.number("campaignLevel"));
    Phone.press("5");
    Phone.waitFor("level 1 in play",20000,() -> Phone.state()==4||Phone.state()==8);
    assertEquals(1,Phone.number("levelNumber"));
    assertEquals(3,Phone.number("gameMode"));
    assertEquals("the saved score",total,Phone.number("totalScore"));
  }
}

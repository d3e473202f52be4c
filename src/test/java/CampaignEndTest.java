import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 8's campaign end: winning level 8 shows the unlock notice (5), the campaign end (4) and the
 * score (23), and the finished campaign's total goes to the high scores (17).
 */
public class CampaignEndTest {

  @Test
  public void winningTheLastLevelEndsTheCampaignWithTheHighScores() {
    // The progress of a phone that has won levels 0 to 7: level 8, eight levels, the options
    // unlocked on the way, 30000 points.
    Phone.continueCampaign(8,8,6,30000);
    assertEquals(8,Phone.number("campaignLevel"));
    Phone.press("5");
    Phone.play("level 8 complete",240000,() -> Phone.message(110));
    assertEquals("the ace of type 1",1,Phone.deaths()[1]);
    Phone.closeMessage();
    Phone.waitFor("the unlock notice",10000,() -> Phone.menuReady()&&Phone.screenIndex()==5);
    Phone.press("5");
    Phone.waitFor("the campaign end",5000,() -> Phone.menuReady()&&Phone.screenIndex()==4);
    Phone.press("5");
    Phone.waitFor("the level score",5000,() -> Phone.menuReady()&&Phone.screenIndex()==23);
    assertEquals(30000+Phone.number("levelScore"),Phone.number("totalScore"));
    Phone.press("5");
    Phone.waitFor("the initials entry",5000,() -> Phone.menuReady()&&Phone.screenIndex()==17);
  }
}

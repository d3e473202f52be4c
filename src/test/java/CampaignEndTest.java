import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Job 8's campaign end: winning level 8 shows the unlock notice (5), the campaign end (4) and the
 * score (23), and the finished campaign's total goes to the high scores (17).
 */
public class CampaignEndTest {

  @Test
  public void winningTheLastLevelEndsTheCampaignWithTheHighScores() throws IOException {
    Phone.toMainMenu();
    // The progress of a phone that has won levels 0 to 7: English, level 8, eight levels, the
    // options unlocked on the way, 30000 points, also the checkpoint total that level 8 starts from.
    ByteArrayOutputStream b=new ByteArrayOutputStream();
    DataOutputStream d=new DataOutputStream(b);
    d.write(new byte[] {0,8,8,6});
    d.writeInt(30000);
    d.writeInt(30000);
    Phone.setRecord(2,b.toByteArray());
    Phone.restart();
    Phone.waitFor("the sound prompt",30000,() -> Phone.menuReady()&&Phone.screenIndex()==15);
    Phone.press("5");
    Phone.waitFor("the main menu",5000,() -> Phone.menuReady()&&Phone.screenIndex()==0);
    Phone.choose(0,3);
    Phone.choose(0,2);
    Phone.choose(1,21);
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

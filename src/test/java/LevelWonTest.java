import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Job 8: a won campaign level shows the score (23), saves the progress (record 2) and leads to the
 * next briefing; the level that unlocks a quick-game level first shows the unlock notice (5). Also
 * job 2's level-complete jingle and job 7's bombs, which win level 1.
 */
public class LevelWonTest {

  @Test
  public void wonLevelsShowTheScoreSaveTheProgressAndBriefTheNextLevel() throws IOException {
    Phone.toMainMenu();
    Phone.choose(0,21);
    Phone.press("5");
    Phone.play("level 0 complete",90000,() -> Phone.message(110));
    Player jingle=(Player) Phone.get("musicPlayer");
    assertEquals("the level-complete jingle plays",Player.STARTED,jingle.getState());
    assertFalse("once",(Boolean) Phone.get("loopMusic"));
    Phone.closeMessage();
    Phone.waitFor("the level score",10000,() -> Phone.menuReady()&&Phone.screenIndex()==23);
    int score=Phone.number("levelScore");
    assertTrue("six drones less the time",score>0&&score<6000);
    assertEquals(score,Phone.number("totalScore"));
    assertProgress(1,1,score);
    Phone.press("5");
    Phone.waitFor("the next briefing",5000,() -> Phone.menuReady()&&Phone.screenIndex()==21);
    assertEquals(1,Phone.number("campaignLevel"));
    Phone.press("5");
    Phone.play("level 1 complete",120000,() -> Phone.message(110));
    assertTrue("five ground targets bombed",Phone.deaths()[6]+Phone.deaths()[11]>=5);
    Phone.closeMessage();
    Phone.waitFor("the unlock notice",10000,() -> Phone.menuReady()&&Phone.screenIndex()==5);
    assertProgress(2,2,score);
    Phone.press("5");
    Phone.waitFor("the level score",5000,() -> Phone.menuReady()&&Phone.screenIndex()==23);
    assertProgress(2,2,score+Phone.number("levelScore"));
    Phone.press("5");
    Phone.waitFor("the next briefing",5000,() -> Phone.menuReady()&&Phone.screenIndex()==21);
    assertEquals(2,Phone.number("campaignLevel"));
  }

  /** Record 2: language, campaign level, unlocked levels, unlocked options, total score. */
  private static void assertProgress(int campaignLevel,int unlockedLevels,int total) throws IOException {
    DataInputStream in=new DataInputStream(new ByteArrayInputStream(Phone.record(2)));
    byte[] head=new byte[4];
    in.readFully(head);
    assertArrayEquals(new byte[] {0,(byte) campaignLevel,(byte) unlockedLevels,1},head);
    assertEquals("total score",total,in.readInt());
  }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Job 9 with job 12's initials entry: survival ends only when the player is shot down, through the
 * same loss as a campaign level: the failed message (111) with the level-failed jingle, the level
 * score, and for a ranking total the initials entry (17), saved in the scores record (3) before
 * the table (1).
 */
public class LevelLostTest {

  @Test
  public void aLostLevelIsScoredAndARankingScoreTakesInitials() throws IOException {
    Phone.toMainMenu();
    Phone.choose(1,10); // QUICK GAME
    Phone.choose(1,12); // SURVIVAL
    Phone.press("6");
    Phone.choose(0,13);
    Phone.press("6");
    Phone.choose(0,-1);
    Phone.waitFor("play",20000,() -> Phone.state()==4);
    Phone.play("two fighters shot down",60000,() -> Phone.deaths()[4]>=2);
    Phone.hold("");
    Phone.waitFor("the player shot down",300000,() -> Phone.message(111));
    assertEquals(1,Phone.deaths()[0]);
    Player jingle=(Player) Phone.get("musicPlayer");
    assertEquals("the level-failed jingle plays",Player.STARTED,jingle.getState());
    assertFalse("once",(Boolean) Phone.get("loopMusic"));
    Phone.closeMessage();
    Phone.waitFor("the initials entry",10000,() -> Phone.menuReady()&&Phone.screenIndex()==17);
    int score=Phone.number("levelScore");
    assertTrue("two kills less the time",score>0&&score<4000);
    assertEquals(score,Phone.number("totalScore"));
    Phone.press("2"); // A -> B
    Phone.press("6");
    Phone.press("8"); // A -> 9
    Phone.press("5");
    Phone.waitFor("the table",5000,() -> Phone.menuReady()&&Phone.screenIndex()==1);
    DataInputStream in=new DataInputStream(new ByteArrayInputStream(Phone.record(3)));
    for (int row=0;row<3;row++) {
      in.readInt();
      in.readUTF();
    }
    assertEquals("ranked under the three default scores",score,in.readInt());
    assertEquals("B9A",in.readUTF());
  }
}

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Jobs 7 and 9 on level 3 (escort), squad mode 2: the enemy planes hunt the convoy (type 7), and
 * with the player keeping out of the fight they destroy four of its units, so the mission fails
 * (111) and its score follows.
 */
public class ConvoyLostTest {

  @Test
  public void theEnemyDestroysTheConvoyWhileThePlayerStaysOut() throws IOException {
    Phone.toMainMenu();
    // The progress of a phone that has won levels 0 to 2: English, level 3, 1000 points.
    ByteArrayOutputStream b=new ByteArrayOutputStream();
    DataOutputStream d=new DataOutputStream(b);
    d.write(new byte[] {0,3,2,1});
    d.writeInt(1000);
    d.writeInt(1000);
    Phone.setRecord(2,b.toByteArray());
    Phone.restart();
    Phone.waitFor("the sound prompt",30000,() -> Phone.menuReady()&&Phone.screenIndex()==15);
    Phone.press("5");
    Phone.waitFor("the main menu",5000,() -> Phone.menuReady()&&Phone.screenIndex()==0);
    Phone.choose(0,3);
    Phone.choose(0,2);
    Phone.choose(1,21);
    assertEquals(3,Phone.number("campaignLevel"));
    Phone.press("5");
    Phone.waitFor("play",20000,() -> Phone.state()==4);
    // Flies round a point beside the base, far from the convoy, until the mission fails.
    long end=System.currentTimeMillis()+600000;
    while (!Phone.message(111)&&System.currentTimeMillis()<end) {
      Object p=Phone.get("player");
      int dx=216-Phone.num(p,"posX");
      int dy=Phone.num(p,"posY")-560;
      int turn=Math.floorMod((int) Math.toDegrees(Math.atan2(dy,dx))-Phone.num(p,"angle")+180,360)-180;
      Phone.hold(turn>0?"4":"6");
      Phone.sleep(30);
    }
    Phone.hold("");
    assertEquals("the mission failed",true,Phone.message(111));
    assertEquals("four convoy units lost",4,Phone.deaths()[7]);
    assertEquals("the player still flies",0,Phone.deaths()[0]);
    Phone.closeMessage();
    Phone.waitFor("the score",10000,() -> Phone.menuReady()&&(Phone.screenIndex()==17||Phone.screenIndex()==1));
  }
}

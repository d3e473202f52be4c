import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Jobs 7 and 9 on level 3 (escort), squad mode 2: the enemy planes hunt the convoy (type 7), and
 * with the player keeping out of the fight they destroy four of its units, so the mission fails
 * (111) and its score follows.
 */
public class ConvoyLostTest {

  @Test
  public void theEnemyDestroysTheConvoyWhileThePlayerStaysOut() {
    // The progress of a phone that has won levels 0 to 2: level 3, 1000 points.
    Phone.continueCampaign(3,2,1,1000);
    assertEquals(3,Phone.number("campaignLevel"));
    Phone.press("5");
    Phone.waitFor("play",20000,() -> Phone.state()==4);
    // Two hunters' bombs 300 ms apart, timed here while play is paused: both land.
    Phone.press("*");
    Phone.pauseMenu();
    Class<?> soldier=Phone.game("Soldier");
    List<Object> hunters=Phone.sprites("allSprites").stream().filter(s -> Phone.num(s,"unitType")==4
        &&Phone.num(s,"bulletsLeft")>0).collect(Collectors.toList());
    Phone.invoke(hunters.get(0),"performAction",15,0L);
    Phone.invoke(soldier,"updateSlots",300L);
    Phone.invoke(hunters.get(1),"performAction",15,0L);
    assertEquals("two bombs falling",2,Phone.num(soldier,"activeCount"));
    for (int i=0;i<10;i++) Phone.invoke(soldier,"updateSlots",200L);
    assertEquals("both bombs landed",0,Phone.num(soldier,"activeCount"));
    Phone.choose(0,-1); // RESUME
    Phone.waitFor("play",3000,() -> Phone.state()==4);
    // Flies round a point beside the base, far from the convoy, until the mission fails.
    long end=System.currentTimeMillis()+600000;
    while (!Phone.message(111)&&System.currentTimeMillis()<end) {
      Phone.hold(Phone.turnTo(Phone.get("player"),216,560)>0?"4":"6");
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

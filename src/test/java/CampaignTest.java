import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Jobs 5 and 7: a new campaign shows the briefing (21), loads level 0 and starts play; the level is
 * then flown by keys: tutorial hints, turning, firing, a bomb, kills, the HUD and the edge markers,
 * the objective message and the return through the base zone that finishes it.
 */
public class CampaignTest {

  @Test
  public void newCampaignLoadsLevel0WhichIsFlownToTheReturnToBase() {
    Phone.toMainMenu();
    Phone.choose(0,21); // CAMPAIGN without saved progress starts a new game
    Phone.press("5");
    Phone.waitFor("level 0 in play",20000,() -> Phone.state()==4||Phone.state()==8);
    assertEquals(0,Phone.number("levelNumber"));
    assertEquals(3,Phone.number("gameMode"));
    assertEquals("map loaded",16,Phone.number("mapCols"));
    Object player=Phone.get("player");
    assertNotNull(player);
    for (int hint=86;hint<=93;hint++) {
      final int h=hint;
      Phone.waitFor("hint "+hint,5000,() -> Phone.message(h));
      Phone.closeMessage();
    }
    // Hints 94 to 97 ask for 6, 4, 2 and 8 in turn; each key brings the next hint.
    String keys="6428";
    for (int i=0;i<4;i++) {
      final int h=94+i;
      Phone.waitFor("hint "+h,5000,() -> Phone.message(h));
      Phone.closeMessage();
      Phone.hold(keys.substring(i,i+1));
      Phone.waitFor("hint "+(h+1)+" after key "+keys.charAt(i),10000,() -> Phone.message(h+1));
      Phone.hold("");
    }
    Phone.closeMessage(); // 98
    Phone.waitFor("hint 99",5000,() -> Phone.message(99));
    Phone.closeMessage();
    // The HUD icons and the red arrows for the drones out of sight.
    BufferedImage screen=Phone.screen();
    assertIcon(screen,"energyIcon",5,171-8);
    assertIcon(screen,"killsIcon",5,5);
    assertTrue("edge markers",Phone.colourCount(screen,0xff0000)>0);
    Object drone=Phone.sprites("allSprites").stream().filter(s -> Phone.num(s,"unitType")==9).findFirst().get();
    String dronePlace=place(drone);
    String place=place(player);
    Phone.press("3");
    assertEquals("a bomb dropped",9,Phone.num(player,"bulletsLeft"));
    Phone.sleep(500);
    assertNotEquals("the plane flies",place,place(player));
    assertNotEquals("the drone flies",dronePlace,place(drone));
    Phone.play("a drone shot down",30000,() -> Phone.deaths()[9]>=1);
    assertTrue("the kill scored",Phone.number("lightKills")>=1);
    // A drone within range keeps the evade (state 3) it starts, through the next frame's update.
    Phone.press("*");
    Phone.pauseMenu();
    Object evader=Phone.sprites("allSprites").stream().filter(s -> Phone.num(s,"unitType")==9
        &&Phone.num(s,"state")==0&&Phone.num(s,"cooldownTimer")>=2000).findFirst().get();
    Phone.invoke(evader,"performAction",17,0L);
    assertEquals("the evade starts",3,Phone.num(evader,"state"));
    Phone.invoke(evader,"update",20L);
    assertEquals("the evade goes on",3,Phone.num(evader,"state"));
    Phone.choose(0,-1); // RESUME
    Phone.waitFor("play",3000,() -> Phone.state()==4);
    Phone.play("the sixth drone and the objective message",60000,() -> Phone.message(107));
    assertEquals(6,Phone.deaths()[9]);
    assertEquals("six kills scored",6,Phone.number("lightKills"));
    Phone.play("the return through the base zone",30000,() -> Phone.message(110));
    assertEquals("the plane left the zone across its bottom edge",7,Phone.num(player,"state"));
  }

  private static String place(Object sprite) {
    return Phone.num(sprite,"posX")+","+Phone.num(sprite,"posY");
  }

  /** The screen shows the 8x8 HUD icon at (x, y): its centre pixel is the image's. */
  private static void assertIcon(BufferedImage screen,String icon,int x,int y) {
    int[] rgb=new int[1];
    ((Image) Phone.get(icon)).getRGB(rgb,0,1,4,4,1,1);
    assertEquals(icon,rgb[0]&0xffffff,screen.getRGB(x+4,y+4)&0xffffff);
  }
}

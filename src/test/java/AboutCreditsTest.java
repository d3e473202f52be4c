import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Job 13: the about screen (6) with the MIDlet-Version, and the credits (7). */
public class AboutCreditsTest {

  @Test
  public void aboutShowsTheVersionAndCreditsReturnToTheMenu() {
    Phone.toMainMenu();
    Phone.choose(4,6);
    assertEquals("MIDlet-Version of the manifest","1.0.0",Phone.get("versionText"));
    assertTrue("the version line drawn",ink(16,30,60,14)>0);
    Phone.press("5");
    Phone.waitFor("the main menu",5000,() -> Phone.menuReady()&&Phone.screenIndex()==0);
    Phone.choose(5,7);
    assertTrue("the credits drawn",ink(0,0,132,176)>0);
    Phone.press("5");
    Phone.waitFor("the main menu",5000,() -> Phone.menuReady()&&Phone.screenIndex()==0);
  }

  /** Black (text) pixels in the area, once the screen has been drawn. */
  private static int ink(int x,int y,int w,int h) {
    Phone.sleep(400);
    BufferedImage s=Phone.screen();
    int n=0;
    for (int j=y;j<y+h;j++) for (int i=x;i<x+w;i++) if ((s.getRGB(i,j)&0xffffff)==0) n++;
    return n;
  }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

/** Job 3: the language choice, its texts and its place in the saved progress. */
public class LanguageTest {

  @Test
  public void frenchRedrawsTheTextsAndIsSavedWithTheProgress() {
    Phone.start();
    Phone.waitFor("the language screen",30000,() -> Phone.menuReady()&&Phone.screenIndex()==16);
    Phone.press("6"); // FRANCAIS, under the English title
    Phone.waitFor("option 1",2000,() -> Phone.selection()==1);
    int[] english=pixels();
    Phone.choose(1,15);
    assertEquals(1,Phone.get("language"));
    assertEquals("language byte of the saved progress",1,Phone.record(2)[0]);
    Phone.choose(0,0);
    Phone.choose(2,8);
    Phone.choose(1,16); // the same screen and option, under the French title
    assertFalse("the language screen drawn in French",Arrays.equals(english,pixels()));
    // A later start reads the language back from the progress.
    Phone.restart();
    Phone.waitFor("the splash screens",10000,() -> Phone.state()==2);
    assertEquals(1,Phone.get("language"));
  }

  /** The screen's pixels once the frames after a change have been drawn. */
  private static int[] pixels() {
    Phone.sleep(500);
    BufferedImage s=Phone.screen();
    return s.getRGB(0,0,132,176,null,0,132);
  }
}

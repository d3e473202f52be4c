import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 2: sound on and off (actions 29/30) and the title music that follows it. */
public class SoundTest {

  @Test
  public void soundOnPlaysTheTitleMusicAndSoundOffStopsIt() {
    Phone.toMainMenu(); // the sound prompt answered "on"
    assertTrue((Boolean) Phone.get("soundEnabled"));
    assertEquals("title music playing",Player.STARTED,music().getState());
    Phone.choose(2,8);
    Phone.choose(0,15);
    Phone.choose(1,8); // off
    assertFalse((Boolean) Phone.get("soundEnabled"));
    assertNotEquals("title music stopped",Player.STARTED,music().getState());
    Phone.choose(0,15);
    Phone.choose(0,8); // on
    assertTrue((Boolean) Phone.get("soundEnabled"));
    assertEquals("title music playing again",Player.STARTED,music().getState());
  }

  private static Player music() {
    return (Player) Phone.get("musicPlayer");
  }
}

/*
 * Takes the game to the options screen, then calls MicroEmulator's pauseApp and startApp directly
 * and checks that the suspended flag turns on and then off. After the resume, the game thread must
 * be the same live Thread object, and exactly one thread may run GameCanvas.run. The options
 * screen must then take keys again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Job 15: the platform pauses and resumes the MIDlet in a menu, as MicroEmulator does when its
 * window is minimised and restored.
 */
public class PlatformPauseTest {

  @Test
  public void resumeReturnsToTheMenuWithTheSameGameThread() throws Exception {
    Phone.toMainMenu();
    Phone.choose(2,8);
    Thread game=(Thread) Phone.field(Phone.game("GameMidlet"),"gameThread");
    MIDletAccess platform=MIDletBridge.getMIDletAccess();
    platform.pauseApp();
    assertTrue("suspended",(Boolean) Phone.get("suspended"));
    Phone.sleep(500);
    platform.startApp();
    Phone.sleep(500);
    assertFalse("suspended after the resume",(Boolean) Phone.get("suspended"));
    assertSame(game,Phone.field(Phone.game("GameMidlet"),"gameThread"));
    assertTrue(game.isAlive());
    // Counts live threads with a GameCanvas.run frame in their stack, so a second game loop
    // started by the resume would make this 2.
    assertEquals("game threads",1,Thread.getAllStackTraces().values().stream().filter(s -> Arrays.stream(s)
        .anyMatch(f -> f.getClassName().equals("GameCanvas")&&f.getMethodName().equals("run"))).count());
    Phone.waitFor("the options screen again",5000,() -> Phone.menuReady()&&Phone.screenIndex()==8);
    Phone.press("3"); // the menu takes keys again
    Phone.waitFor("the main menu",5000,() -> Phone.menuReady()&&Phone.screenIndex()==0);
  }
}

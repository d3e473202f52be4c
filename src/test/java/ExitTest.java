/*
 * Drives the main menu's exit entry (screen 18) twice: answering no returns to the menu (screen
 * 0), and answering yes must end the game thread and leave MicroEmulator without a context for the
 * game's MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: exit with confirmation. */
public class ExitTest {

  @Test
  public void noReturnsToTheMenuAndYesEndsTheMidlet() throws InterruptedException {
    Phone.toMainMenu();
    Phone.choose(6,18);
    Phone.choose(0,0); // no
    Phone.choose(6,18);
    // The thread is fetched before yes is chosen, so the join below has it to wait on.
    Thread game=(Thread) Phone.field(Phone.game("GameMidlet"),"gameThread");
    Phone.choose(1,-1); // yes
    // join gives up after 5000 ms even if the thread still runs, so a slow exit fails the next
    // assertion.
    game.join(5000);
    assertFalse("the game thread ended",game.isAlive());
    assertNull("MicroEmulator destroyed the MIDlet",MIDletBridge.getMIDletContext((MIDlet) Phone.field(Phone.game("GameMidlet"),"instance")));
    assertFalse("the phone left the game",Phone.game("GameMidlet").isInstance(MIDletBridge.getCurrentMIDlet()));
  }
}

import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job 1: the first start of the game. */
public class StartTest {

  @Test
  public void firstRunShowsSplashesThenLanguageSoundPromptAndMainMenu() {
    Phone.start();
    assertSame(GameMidlet.game,Phone.current());
    Phone.waitFor("the splash screens",10000,() -> state()==2);
    Phone.waitFor("the third splash",15000,() -> state()==2&&(Short) Phone.field(GameCanvas.class,"splashIndex")==2);
    Phone.waitFor("the language screen",15000,() -> menuReady()&&screen()==16);
    Phone.waitFor("the language screen drawn",2000,() -> Phone.colours()>2);
    Phone.press("5");
    Phone.waitFor("the sound prompt",5000,() -> menuReady()&&screen()==15);
    Phone.press("5");
    Phone.waitFor("the main menu",5000,() -> menuReady()&&screen()==0);
  }

  static int state() {
    return (Integer) Phone.field(GameCanvas.class,"gameState");
  }

  static int screen() {
    return (Integer) Phone.field(GameCanvas.class,"screenIndex");
  }

  /** The menu screen is shown and takes keys. */
  static boolean menuReady() {
    return state()==7&&!(Boolean) Phone.field(GameCanvas.class,"ignoreKeys");
  }
}

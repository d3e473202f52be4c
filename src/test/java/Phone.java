import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test harness: runs the real GameMidlet in MicroEmulator's headless device (as its Headless class
 * does), with an in-memory record store and the MIDlet attributes of the jar's manifest. The game's
 * classes and files come from MicroEmulator's MIDlet class loader, as in its window, so tests reach
 * the game's statics through game(name). The game keeps its state in statics, so surefire gives
 * each test class a new JVM: call start() once per test class.
 */
public final class Phone {
  private static final NoUiDisplayComponent display=new NoUiDisplayComponent();
  private static Common emulator;
  /** The running game's GameCanvas class: restart() loads a fresh copy of the game's classes. */
  private static Class<?> canvas;

  /** Starts GameMidlet and waits until the phone shows its first Displayable. */
  public static void start() {
    EmulatorContext context=new EmulatorContext() {
      private final InputMethod inputMethod=new J2SEInputMethod();
      private final DeviceDisplay deviceDisplay=new J2SEDeviceDisplay(this);
      private final FontManager fontManager=new J2SEFontManager();
      public DisplayComponent getDisplayComponent() { return display; }
      public InputMethod getDeviceInputMethod() { return inputMethod; }
      public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
      public FontManager getDeviceFontManager() { return fontManager; }
      public InputStream getResourceAsStream(String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }
      public boolean platformRequest(String url) { return false; }
    };
    emulator=new Common(context);
    emulator.initParams(new ArrayList<String>(Arrays.asList("--rms","memory","--appclasspath","target/classes",
        "--propertiesjad","src/main/resources/META-INF/MANIFEST.MF","GameMidlet")),
        new DeviceEntry("Default device",null,DeviceImpl.DEFAULT_LOCATION,true,false),J2SEDevice.class);
    emulator.initMIDlet(true);
    Assert.assertNotNull("GameMidlet started",MIDletBridge.getCurrentMIDlet());
    try {
      canvas=Class.forName("GameCanvas",false,MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
    waitFor("the MIDlet's first Displayable",5000,() -> current()!=null);
  }

  /**
   * Starts the game again as a later start does on a phone: the running MIDlet is destroyed and a
   * fresh copy of the game's classes (new statics) starts with the same record store.
   */
  public static void restart() {
    try {
      Method create=Common.class.getDeclaredMethod("createMIDletClassLoader",boolean.class);
      create.setAccessible(true);
      ClassLoader fresh=(ClassLoader) create.invoke(emulator,true);
      canvas=fresh.loadClass("GameCanvas");
      Method start=Common.class.getDeclaredMethod("startMidlet",Class.class,MIDletAccess.class);
      start.setAccessible(true);
      Assert.assertNotNull("GameMidlet restarted",start.invoke(emulator,fresh.loadClass("GameMidlet"),MIDletBridge.getMIDletAccess()));
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    waitFor("the restarted MIDlet's Displayable",5000,() -> current()!=null&&current().getClass()==canvas);
  }

  /**
   * Starts the game on a phone whose campaign was saved in record 2: English, the campaign level,
   * unlocked levels and options, and total as the score and the checkpoint the level starts from.
   * Continues the saved campaign to the level's briefing (21).
   */
  public static void continueCampaign(int level,int levels,int options,int total) {
    toMainMenu();
    ByteArrayOutputStream b=new ByteArrayOutputStream();
    DataOutputStream d=new DataOutputStream(b);
    try {
      d.write(new byte[] {0,(byte) level,(byte) levels,(byte) options});
      d.writeInt(total);
      d.writeInt(total);
    } catch (IOException e) {
      throw new AssertionError(e);
    }
    setRecord(2,b.toByteArray());
    restart();
    waitFor("the sound prompt",30000,() -> menuReady()&&screenIndex()==15);
    press("5");
    waitFor("the main menu",5000,() -> menuReady()&&screenIndex()==0);
    choose(0,3);
    choose(0,2);
    choose(1,21);
  }

  /** Starts the game on a new phone and answers the first-run prompts (English, sound on). */
  public static void toMainMenu() {
    start();
    waitFor("the language screen",30000,() -> menuReady()&&screenIndex()==16);
    press("5");
    waitFor("the sound prompt",5000,() -> menuReady()&&screenIndex()==15);
    press("5");
    waitFor("the main menu",5000,() -> menuReady()&&screenIndex()==0);
  }

  /**
   * Turns the screen's option row to option n (key 6), confirms it (key 5) and waits for screen s
   * to take keys (s -1: no wait).
   */
  public static void choose(int n,int s) {
    for (int i=0;selection()!=n;i++) {
      Assert.assertTrue("option "+n+" of screen "+screenIndex(),i<12);
      press("6");
    }
    press("5");
    if (s>=0) waitFor("screen "+s,10000,() -> menuReady()&&screenIndex()==s);
  }

  /** The option the interactive row of the current screen shows. */
  public static int selection() {
    return ((short[][]) get("currentScreen"))[(Integer) get("rowIndex")][1];
  }

  /** The running game's copy of a game class. */
  public static Class<?> game(String name) {
    try {
      return Class.forName(name,false,canvas.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** A static of the running game's GameCanvas. */
  public static Object get(String name) {
    return field(canvas,name);
  }

  /** A numeric static of GameCanvas (byte, short, int or long) as an int. */
  public static int number(String name) {
    return ((Number) get(name)).intValue();
  }

  public static int state() {
    return (Integer) get("gameState");
  }

  public static int screenIndex() {
    return (Integer) get("screenIndex");
  }

  /** The menu screen is shown and takes keys. */
  public static boolean menuReady() {
    return state()==7&&!(Boolean) get("ignoreKeys");
  }

  /** Waits until the pause menu (9) takes keys. */
  public static void pauseMenu() {
    waitFor("the pause menu",5000,() -> menuReady()&&screenIndex()==9);
  }

  /** Record id of the game's record store; null while it holds no data. */
  public static byte[] record(int id) {
    return record(id,null);
  }

  /** Replaces record id of the game's record store, as a phone that played on would hold it. */
  public static void setRecord(int id,byte[] data) {
    record(id,data);
  }

  /** Reads record id of the game's store (the only one the phone holds), or writes data to it. */
  private static byte[] record(int id,byte[] data) {
    try {
      String[] names=RecordStore.listRecordStores();
      Assert.assertEquals("record stores",1,names.length);
      RecordStore store=RecordStore.openRecordStore(names[0],false);
      try {
        if (data==null) return store.getRecord(id);
        store.setRecord(id,data,0,data.length);
        return data;
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  public static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** The Displayable the phone shows now. */
  public static Displayable current() {
    return display().getCurrent();
  }

  /** How many pixels of the screen image have the colour 0xRRGGBB. */
  public static int colourCount(BufferedImage s,int rgb) {
    int n=0;
    for (int y=0;y<176;y++) for (int x=0;x<132;x++) if ((s.getRGB(x,y)&0xffffff)==rgb) n++;
    return n;
  }

  /** A field of a game object (a Soldier, a Ship, a SpriteList), looked up through its superclasses. */
  public static Object member(Object o,String name) {
    for (Class<?> c=o.getClass();c!=null;c=c.getSuperclass()) {
      try {
        Field f=c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        continue;
      } catch (ReflectiveOperationException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("no field "+name);
  }

  /**
   * Calls a game method by name on a game object, or a static one when o is a class. At most 15
   * calls of one method a run: after that the JDK defines an accessor class, and the MIDlet class
   * loader, its parent, cannot see the JDK's internal superclass.
   */
  public static Object invoke(Object o,String name,Object... args) {
    for (Class<?> c=o instanceof Class?(Class<?>) o:o.getClass();c!=null;c=c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (!m.getName().equals(name)||m.getParameterCount()!=args.length) continue;
        try {
          m.setAccessible(true);
          return m.invoke(o instanceof Class?null:o,args);
        } catch (ReflectiveOperationException e) {
          throw new AssertionError(e);
        }
      }
    }
    throw new AssertionError("no method "+name);
  }

  /** A numeric field of a game object, or a numeric static when o is a class. */
  public static int num(Object o,String name) {
    return ((Number) (o instanceof Class?field((Class<?>) o,name):member(o,name))).intValue();
  }

  /** The sprites of a SpriteList static of GameCanvas, such as allSprites or targetShips. */
  public static List<Object> sprites(String list) {
    Object l=get(list);
    Object[] items=(Object[]) member(l,"items");
    boolean[] used=(boolean[]) member(l,"used");
    ArrayList<Object> r=new ArrayList<Object>();
    for (int i=0;i<items.length;i++) if (used[i]&&items[i]!=null) r.add(items[i]);
    return r;
  }

  /** The death counters by unit type (Unit.collisionCounts) of the running game. */
  public static int[] deaths() {
    return (int[]) field(game("Unit"),"collisionCounts");
  }

  /** In play, the message box shows text id. */
  public static boolean message(int id) {
    return state()==8&&(Integer) get("messageId")==id;
  }

  /** Waits until the message box takes a key (700 ms) and closes it with 5. */
  public static void closeMessage() {
    int id=number("messageId");
    waitFor("message "+id+" to take keys",3000,() -> state()!=8||((Number) get("messageTimer")).longValue()<=0);
    press("5");
    waitFor("message "+id+" to close",3000,() -> !message(id));
  }

  private static String held="";

  /** Holds exactly these keys down (at most two, as the game takes), releasing the others. */
  public static void hold(String keys) {
    for (char c : held.toCharArray()) if (keys.indexOf(c)<0) display().keyReleased(c);
    for (char c : keys.toCharArray()) display().keyPressed(c);
    held=keys;
  }

  /**
   * Plays as a player looking at the screen, until done: closes messages with 5, turns (4/6)
   * toward the nearest enemy plane and fires (5) when it is ahead, flies over the nearest enemy
   * ground target and bombs it (3), and once the objective is complete flies into the base zone.
   * A plane that hangs on its tail is let past with the loop (9). After 20 s without a kill it
   * flies straight for 2 s, out of a turning circle that it shares with its target.
   */
  public static void play(String what,long timeoutMs,BooleanSupplier done) {
    long end=System.currentTimeMillis()+timeoutMs;
    long kill=System.currentTimeMillis();
    int kills=Arrays.stream(deaths()).sum();
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis()>end) {
        hold("");
        Assert.fail("timed out playing until "+what);
      }
      sleep(30);
      if (state()==8) {
        hold("");
        if (((Number) get("messageTimer")).longValue()<=0&&!done.getAsBoolean()) press("5");
        continue;
      }
      Object p=get("player");
      if (state()!=4||p==null) continue;
      Object plane=nearest(p,sprites("allSprites"),true);
      Object ground=nearest(p,sprites("targetShips"),false);
      Object to=null;
      String act="";
      if ((Boolean) get("objectiveShown")) {
        to=p.getClass(); // Soldier's base zone
      } else if (ground!=null&&num(p,"bulletsLeft")>0&&(plane==null||distance(p,ground)<distance(p,plane))) {
        to=ground;
        if (num(p,"posX")/16==num(ground,"posX")/16&&num(p,"posY")/16==num(ground,"posY")/16) act="3";
      } else if (plane!=null) {
        to=plane;
        act="5";
      }
      if (to==null) continue;
      int[] at=to instanceof Class?new int[] {(num(to,"minX")+num(to,"maxX"))/2,num(to,"maxY")}
          :new int[] {num(to,"posX"),num(to,"posY")};
      int dx=at[0]-num(p,"posX");
      int dy=at[1]-num(p,"posY");
      int turn=turnTo(p,at[0],at[1]);
      if (act.equals("5")&&Math.abs(turn)>18) act="";
      int now=Arrays.stream(deaths()).sum();
      if (now!=kills) {
        kills=now;
        kill=System.currentTimeMillis();
      }
      if (System.currentTimeMillis()-kill>20000) {
        turn=0;
        if (System.currentTimeMillis()-kill>22000) kill=System.currentTimeMillis();
      }
      if (Math.abs(turn)>90&&dx*dx+dy*dy<48*48) {
        turn=0; // too near to turn to: fly on
        if (to==plane&&(Boolean) member(plane,"attached")) act="9";
      }
      hold((turn>6?"4":turn<-6?"6":"")+act);
    }
    hold("");
  }

  /** Degrees from the player's heading to the point, -180..179; positive turns left (4). */
  public static int turnTo(Object player,int x,int y) {
    int dx=x-num(player,"posX");
    int dy=y-num(player,"posY");
    return Math.floorMod((int) Math.toDegrees(Math.atan2(-dy,dx))-num(player,"angle")+180,360)-180;
  }

  /** The nearest enemy plane (planes) or not yet hit ground target, or null. */
  private static Object nearest(Object player,List<Object> sprites,boolean planes) {
    Object best=null;
    for (Object s : sprites) {
      boolean plane=(Boolean) member(s,"isSoldier");
      if (s==player||plane!=planes||num(s,"team")==num(player,"team")) continue;
      if (plane?!(Boolean) member(s,"collidable"):(Boolean) member(s,"isActive")) continue;
      if (best==null||distance(player,s)<distance(player,best)) best=s;
    }
    return best;
  }

  private static int distance(Object a,Object b) {
    int dx=num(a,"posX")-num(b,"posX");
    int dy=num(a,"posY")-num(b,"posY");
    return dx*dx+dy*dy;
  }

  /**
   * Presses and releases each key, as the keypad sends them: '0'..'9' are 48..57, '*' is 42. A key
   * stays down until a whole game frame has run after the press (1 s at most), as a thumb does: the
   * game reads held keys once a frame, and a frame can be long.
   */
  public static void press(String keys) {
    for (int i=0;i<keys.length();i++) {
      display().keyPressed(keys.charAt(i));
      long end=System.currentTimeMillis()+1000;
      long frame=(Long) get("lastTimeStamp");
      for (int starts=0;starts<2&&System.currentTimeMillis()<end;sleep(5)) {
        if ((Long) get("lastTimeStamp")!=frame) {
          frame=(Long) get("lastTimeStamp");
          starts++;
        }
      }
      display().keyReleased(keys.charAt(i));
      sleep(100);
    }
  }

  /** Polls the condition every 20 ms; fails the test with the message after timeoutMs. */
  public static void waitFor(String what,long timeoutMs,BooleanSupplier condition) {
    long end=System.currentTimeMillis()+timeoutMs;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis()>end) Assert.fail("timed out waiting for "+what);
      sleep(20);
    }
  }

  /** A copy of what the current canvas shows on the phone's screen, in canvas coordinates. */
  public static BufferedImage screen() {
    J2SEMutableImage image=(J2SEMutableImage) display.getDisplayImage();
    if (image==null) return null;
    J2SEDeviceDisplay d=(J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    Rectangle r=d.getDisplayPaintable();
    Displayable c=current();
    BufferedImage copy=new BufferedImage(c.getWidth(),c.getHeight(),BufferedImage.TYPE_INT_RGB);
    copy.getGraphics().drawImage(image.getImage(),d.isFullScreenMode()?0:-r.x,d.isFullScreenMode()?0:-r.y,null);
    return copy;
  }

  /** The colour at (x, y) of the current screen, as 0xRRGGBB. */
  public static int pixel(int x,int y) {
    BufferedImage s=screen();
    return s==null?-1:s.getRGB(x,y)&0xffffff;
  }

  /** How many colours the game's 132x176 area of the screen shows: 1 for a blank screen. */
  public static int colours() {
    BufferedImage s=screen();
    HashSet<Integer> seen=new HashSet<Integer>();
    for (int y=0;s!=null&&y<176;y++) for (int x=0;x<132;x++) seen.add(s.getRGB(x,y));
    return seen.size();
  }

  /** A static field of a game class by reflection, for state that nothing public shows. */
  public static Object field(Class<?> owner,String name) {
    try {
      Field f=owner.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}

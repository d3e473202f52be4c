/*
 * Runs a small-screen action game as a single Canvas whose run loop measures elapsed time, pads
 * each frame to at least 65 ms, advances the gameState machine in updateGame and then repaints
 * synchronously through paintFrame. Images are assembled in memory as indexed PNG data from pixel
 * records, palette chunks and recolour tables, using the shared frameBuffer and pixelBuffer that
 * initBuffers sizes and releaseBuffers frees around each large load. Menus are data-driven screens
 * of typed rows from the "/i" resource, and four dispatch methods route drawing, entry, cursor
 * moves and confirmation by row type. During play the tile map is drawn into a wrap-around
 * offscreen buffer that scrolls incrementally and sprites are sorted into layer lists each frame.
 * Progress and high scores are kept in two records of a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Every field and nearly every method is static, so the object itself only supplies the Canvas
 * callbacks, the Runnable loop and the PlayerListener; the constructor stores it in instance,
 * which startPlayer registers on each music player.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  /**
   * Palette chunks read from "/e"; each chunk holds palette bytes followed by four trailing bytes
   * that buildImage copies unchanged after the palette when no recolouring is applied.
   */
  private static byte[][] resourceChunks;
  /**
   * Recolour tables read from "/f", indexed [group][frame]; frame 0 of a group lists source RGB
   * triples and each other frame lists the replacement triples at the same positions.
   */
  private static byte[][][] resourceFrames;
  /**
   * Scratch area where buildImage writes the whole encoded image; it is 861 bytes larger than
   * pixelBuffer to hold the framing around the pixel bytes.
   */
  private static byte[] frameBuffer;
  /**
   * Raw image record as read by loadImage or loadImages: byte 0 is width, byte 1 height, byte 2
   * the default palette chunk, and pixel indices start at offset 4 in row order, followed by eight
   * stored check bytes.
   */
  private static byte[] pixelBuffer;
  /**
   * Write cursor into frameBuffer, advanced by writeChunkInt and the direct byte stores in
   * buildImage.
   */
  private static int writePos;
  /**
   * Position of the current chunk's type field, so the CRC range covers type plus data, as PNG
   * requires.
   */
  private static int chunkStart;
  /**
   * CRC-32 lookup table, built lazily by initCrcTable and dropped by releaseBuffers.
   */
  private static int[] crcTable;
  /**
   * Header template copied to the start of every image; bytes 19 and 23 are overwritten with width
   * and height, so an image is at most 255 pixels on each side.
   */
  public static byte[] pngHeader={
    -119,80,78,71,13,10,26,10,0,0,0,13,73,72,68,82,0,0,0,0,0,0,0,0,8,3,0,0,0
  };
  /**
   * Appended after the last chunk of every image.
   */
  public static byte[] pngTrailer={
    0,0,0,0,73,69,78,68,-82,66,96,-126
  };
  /**
   * When the record's own chunk byte equals this value, buildImage uses that chunk and drops any
   * recolour list; -1 disables the check.
   */
  public static short transparentIndex=-1;
  /**
   * Map background colour, packed as 0xRRGGBB by loadMapDimensions and used by drawMap to clear
   * each strip.
   */
  private static int fillColor;
  private static Image offscreenImage;
  private static Graphics offscreenGraphics;
  private static short offscreenWidth;
  private static short offscreenHeight;
  /**
   * Position of the wrap seam inside the offscreen buffer, from 0 to offscreenWidth; buffer
   * content left of the seam belongs to the right-hand part of the view.
   */
  private static short tileOffsetX;
  private static short tileOffsetY;
  /**
   * When set, the next applyScroll discards incremental scrolling and repaints the whole offscreen
   * buffer.
   */
  private static boolean needsRedraw;
  /**
   * Pending scroll amount accumulated by addDrag and consumed, then zeroed, by applyScroll.
   */
  private static int dragX;
  private static int dragY;
  private static int tileSetCount;
  /**
   * Per tile image: [0] record index in resource 0, [1] flip code, [2] and [3] recolour group and
   * frame (255 in either means none); loadImages reads exactly these four.
   */
  private static short[][] tileIndexGrid;
  private static Image[] tileImages;
  /**
   * Per map tile: [0] base image index or 255 for none, [1] and [2] two counts read from the tile
   * set; rows from the second tile set follow those of the level set.
   */
  private static short[][] tileSources;
  /**
   * Per map tile, triples of overlay image index (255 skips), x offset and y offset, drawn over
   * the base image by drawTile.
   */
  private static short[][] tileAttributes;
  private static int tileTotal;
  private static int tileExtra;
  /**
   * Indexed [row][column]; only element 0, the tile index, is filled, and row 0 is the top of the
   * map after the flip in loadMapDimensions.
   */
  private static short[][][] mapCells;
  private static byte mapRows;
  private static byte mapCols;
  /**
   * Offset added to world coordinates to get screen coordinates, so it is the negative of the
   * world x shown at the view's left edge.
   */
  public static int scrollX;
  public static int scrollY;
  public static int viewX=0;
  public static int viewY=0;
  private static int viewWidth=132;
  private static int viewHeight=176;
  /**
   * Screen positions at which paintOffscreen draws the base copy of the offscreen buffer and the
   * copies one buffer width to the right and one height below.
   */
  private static int drawBaseX=0;
  private static int drawBaseY=0;
  private static int drawX=132;
  private static int drawY=176;
  /**
   * Palette chunk passed to buildImage for tile images; -1 makes each image use the chunk named in
   * its own record.
   */
  private static byte tilePalette=-1;
  /**
   * Character of each glyph slot; slots 0 to 9 always hold the digits, so a digit value can be
   * used directly as a glyph index.
   */
  private static char[] fontChars;
  private static int glyphFrame;
  private static int glyphCurrent;
  private static int glyphPrev;
  private static int glyphCount;
  private static int glyphTotal;
  /**
   * Per glyph: [0] advance width, [1] height, [2] and [3] x and y inside the font sheet, [4] how
   * far the glyph rises above the baseline.
   */
  private static byte[][] glyphMetrics;
  private static Image[] glyphImages;
  private static int lineHeight;
  private static int lineSpacing;
  /**
   * Progress bar position while a load runs; -1 hides the bar and stops stepMenu from counting.
   */
  private static int menuProgress=-1;
  private static int menuTotal=1;
  /**
   * Each row starts with a logical key followed by the device key codes that produce it;
   * keyPressed takes the first row that contains the code.
   */
  public static int[][] keyBindings;
  /**
   * Logical keys currently queued; at most two are held and duplicates are dropped by addKey.
   */
  private static int[] keyQueue=new int[2];
  private static int keyCount;
  /**
   * While set, key events only clear the queue, so loading and splash phases ignore input.
   */
  private static boolean ignoreKeys=false;
  private static boolean keyLocked=false;
  private static boolean keySkip=false;
  /**
   * Indexed [screen][row]; each row is [type, selected option, data shorts...], where the type
   * picks the handler in the dispatch methods.
   */
  private static short[][][] screens;
  /**
   * Top slot of scriptStack, a ring of eight screen indices used as the back history; -1 means
   * empty.
   */
  private static short scriptTop;
  private static short[] scriptStack;
  /**
   * Per screen, the target used by cancel: -1 pops the history, a lower value resumes the game,
   * anything else opens that screen.
   */
  private static short[] backTargets;
  private static short[][] currentScreen;
  private static int screenIndex;
  private static int rowIndex;
  private static boolean confirmEnabled;
  private static boolean backEnabled;
  /**
   * Row where the current scrollScript search started, so a full cycle of unselectable rows can be
   * detected; -1 outside a search.
   */
  private static int rowSearchStart=-1;
  private static Player musicPlayer;
  private static boolean loopMusic;
  private static boolean musicPlaying=false;
  private static long splashTimer=0L;
  private static Image splashImage=null;
  private static short splashIndex=-1;
  /**
   * Splash images shown in turn for 3.5 seconds each by updateSplash.
   */
  private static String[] splashPaths={"/v.png","/w.png","/u.png"};
  /**
   * Characters that loadLineText strips from a word's end and stores as a 1-based index in bits 10
   * to 13 of the packed word.
   */
  private static char[] punctuationChars={'.',',',';',':','?','!'};
  private static char charFirst;
  private static char charLast;
  /**
   * Indexed by text id; each entry is one packed word: bits 0 to 9 index lineBytes, bits 10 to 13
   * punctuation, bit 14 a single-character word and bit 15 a following newline.
   */
  private static short[][] lineGlyphs;
  private static int lineCount;
  /**
   * Distinct words as glyph index arrays, shared between all texts by encodeLine; lineCount is the
   * number in use.
   */
  private static byte[][] lineBytes;
  private static byte[] lineWidths;
  private static byte spaceWidth;
  private static byte[][] punctuationGlyphs;
  private static byte[] punctuationWidths;
  private static byte fontPage;
  private static byte[][] stringTable;
  private static boolean textDrawn;
  /**
   * Indexed by collision group of the tester and the tested sprite; canHitTable gates body tests
   * and canSeeTable gates range tests in collideLists.
   */
  private static boolean[][] canHitTable=new boolean[6][6];
  private static boolean[][] canSeeTable=new boolean[6][6];
  /**
   * Result buffer passed through checkHit, checkHitRange and applyHit so no array is allocated per
   * test.
   */
  private static short[] hitScratch=new short[1];
  /**
   * Indexed by row type; type 0 paragraph rows are skipped by scrollScript, every other type can
   * take the cursor.
   */
  private static byte[] selectableRows={0,1,1,1,1,1};
  /**
   * Campaign variant for each of the nine levels, copied to levelVariant when a campaign level
   * loads.
   */
  private static byte[] levelVariants={0,0,0,0,2,0,0,1,1};
  private static long messageTimer;
  private static int hintCount=0;
  public static short squadType=-1;
  private static boolean winPending;
  private static boolean losePending;
  /**
   * Per level-set tile, the index of the extra-set tile with the same base image, or -1; built by
   * buildTileReplacements.
   */
  private static short[] tileReplacements;
  /**
   * Overlay image indices that stop remapTile from replacing a tile; the final -1 is a terminator
   * that isBlockedTile does not compare.
   */
  private static short[] protectedTiles={33,34,44,60,61,68,85,84,86,87,89,77,79,80,94,95,96,-1};
  public static short[][][] levelSprites;
  private static int messageId;
  private static boolean messageOverHud;
  private static boolean tutorialActive;
  private static long tutorialTimer;
  private static int tutorialStep;
  private static int tutorialKey;
  /**
   * The chosen* fields hold menu selections; startLevelFromMenu and the campaign paths copy them
   * into gameMode, levelNumber and levelVariant.
   */
  private static byte chosenMode;
  public static int gameMode=3;
  private static byte chosenLevel;
  public static int levelNumber=0;
  private static byte chosenVariant;
  public static int levelVariant=0;
  /**
   * Group passed to loadSpriteEntries; 5 makes spawnFromEntry consume placed units without
   * spawning them, which every non-campaign mode uses.
   */
  private static int entryMode=5;
  /**
   * Target type for mode 2, indexed by the chosen count minus 3.
   */
  private static int[] targetTypes={1,2,3};
  private static int enemyCount;
  private static int extraEnemyType=-1;
  private static int targetType=-1;
  public static boolean objectiveShown;
  private static Image energyIcon;
  private static Image shieldIcon;
  private static Image fuelIcon;
  private static Image killsIcon;
  private static Image ammoIcon;
  private static int markerDirection;
  private static int hudBarHeight;
  /**
   * Milliseconds of level time, decreased toward 0 when countdown is set and increased otherwise.
   */
  private static long levelClock;
  private static long timeLimit;
  public static int heavyKills=0;
  public static int mediumKills=0;
  public static int lightKills=0;
  public static boolean showTimer;
  public static boolean countdown;
  private static int blinkTimer;
  private static boolean blinkHidden;
  public static boolean controlsLocked;
  /**
   * The player is kept at viewAnchorX/viewAnchorXDiv of the screen width and
   * viewAnchorY/viewAnchorYDiv of its height, here the centre.
   */
  private static int viewAnchorX=1;
  private static int viewAnchorXDiv=2;
  private static int viewAnchorY=1;
  private static int viewAnchorYDiv=2;
  public static Soldier player;
  public static int levelWidth;
  public static int levelHeight;
  /**
   * Four draw layers, painted in order 0 to 3 by drawSpriteLists and rebuilt from visible sprites
   * every frame.
   */
  private static SpriteList[] layerLists=new SpriteList[4];
  public static SpriteList allSprites;
  public static SpriteList visibleOthers;
  public static SpriteList visibleSoldiers;
  public static SpriteList visibleSprites;
  public static SpriteList offscreenSoldiers;
  public static SpriteList targetShips;
  private static Random random=new Random();
  public static GameCanvas instance;
  /**
   * Phase of the update loop: 1 startup, 2 splash, 3 level load, 5 first play frame, 4 play, 6
   * menu load, 7 menu, 8 message, 9 language reload, 10 exit.
   */
  private static int gameState;
  private static boolean inGame;
  private static boolean running=true;
  private static boolean repaintEnabled=true;
  private static long lastFrameTime;
  /**
   * Time taken at the start of the current loop pass in run; lastFrameTime is the time the
   * previous pass was charged up to.
   */
  private static long lastTimeStamp=System.currentTimeMillis();
  private static boolean suspended=false;
  private static boolean resumePending=false;
  private static Image menuBackground=null;
  private static Image backIconOn=null;
  private static Image backIconOff=null;
  private static Image leftArrowImage=null;
  private static Image rightArrowImage=null;
  private static boolean soundEnabled=false;
  private static boolean musicOn=false;
  private static int musicTrack=-1;
  private static boolean titleMusicLoaded=false;
  private static boolean resumeAfterRegain;
  private static byte unlockedLevels=1;
  private static byte unlockedOptions=1;
  private static byte chosenCount;
  /**
   * Next campaign level to play, 0 to 9, saved with the progress record; 9 means the campaign is
   * finished.
   */
  private static byte campaignLevel=0;
  /**
   * Set when a score screen was reached from a finished level, so leaving the table returns to the
   * summary screen instead of the main menu.
   */
  private static boolean returnToSummary=false;
  /**
   * True when no progress record existed at startup; it shortens the first text load and routes
   * through screen 16.
   */
  private static boolean firstRun;
  private static int language=0;
  private static boolean showIntro=true;
  public static int menuCursor=-1;
  public static int borderMargin=20;
  public static int selectedSlot;
  public static int levelScore;
  public static int totalScore;
  public static int checkpointScore;
  private static boolean pauseRequested=false;
  private static int startDelay=0;
  private static boolean startDelayActive=false;
  /**
   * Cosine of 0, 2, 4 ... 90 degrees scaled by 1000, 46 entries; cosDegrees folds all other angles
   * onto it.
   */
  private static short[] cosTable={1000,999,997,994,990,984,978,970,961,951,939,927,913,898,882,866,848,
    829,809,788,766,743,719,694,669,642,615,587,559,529,500,469,438,406,374,342,309,275,
    241,207,173,139,104,69,34,0};
  /**
   * Menu keys read by processKeys: 0 up, 1 down, 2 left, 3 right, 6 confirm, 7 cancel; codes 49 to
   * 56 are the Canvas KEY_NUM1 to KEY_NUM8 values.
   */
  private static int[][] menuKeyBindings={{2,52,-61},{3,54,-62},{0,50,-59},{1,56,-60},{6,49,-1,53,-26,53},
    {7,51,-4}};
  /**
   * Play keys: updatePlayer merges 1 and 2 into one direction, opens the pause menu on 21 and
   * passes every other value to player.performAction.
   */
  private static int[][] gameKeyBindings={{1,52,-61},{2,54,-62},{19,50,-59},{15,51},{17,55},{18,57},
    {25,56,-60},{16,49,53,-26,53},{21,42,-1,-4}};
  /**
   * Pairs of text id and the number of line steps to advance before the next text, read by
   * drawParagraph for the credits screen.
   */
  private static int[] creditsLines={35,0,48,0,53,1,36,0,49,0,55,1,37,0,51,0,46,1,42,0,52,1,41,0,56,
    1,40,0,58,1,38,0,57,0,47,1,43,0,50,0,54,0,62,1,39,0,60,0,45,0,44,1,33,0,50,0,
    45,0,54,0,62,1,34,0,52,0,44};
  /**
   * Which background is loaded: 0 the option-screen image, 1 the text-screen image, -1 none, which
   * makes the next text or option screen trigger a reload.
   */
  private static int screenStyle;
  public static boolean redraw;
  private static boolean textsLoaded=false;
  /**
   * Incremented by loadMenuBackground and used by drawScatter as a seed, so the scatter pattern is
   * fixed for one background image.
   */
  private static byte backgroundSeed;
  private static Image titleImage;
  private static Image tileSheet;
  private static int paragraphId=0;
  private static int optionTextId=0;
  private static int scrollOffset;
  private static int scrollStart;
  private static boolean textComplete;
  /**
   * Pairs of text id and line gap for drawParagraph, ended by -1 in the id or gap slot; built by
   * enterTextScreen and showLevelResult.
   */
  private static int[] paragraphList=new int[7];
  private static byte[] scoreDigits;
  private static byte versionGlyph;
  private static String versionText;
  /**
   * Indexed [rank][0 name line, 1 score line], each as glyph indices.
   */
  private static byte[][][] scoreRows;
  private static byte shownScoreRows;
  private static byte scoreRowCount;
  private static int initialsCursor;
  private static byte[] initials;
  private static byte cursorGlyph;
  private static byte glyphA;
  private static byte glyphZ;
  private static byte glyph0;
  private static byte glyph9;
  private static int optionCount;
  private static byte digitBase=0;
  private static String[] scoreNames;
  private static int[] scoreValues;
  private static int scoreRow=-1;
  private static boolean scoresLoaded=false;
  private static boolean deviceLost=false;

  /**
   * Standard reflected CRC-32 table; the null check makes it a one-time build until releaseBuffers
   * clears it.
   */
  private static final void initCrcTable() {
    if (crcTable != null) return;
    crcTable=new int[256];
    for (int n=0;n<256;n++) {
      int c=n;
      int x=8;
      while (--x>=0) {
        if ((c&1)!=0) c=0xedb88320^c>>>1;
        else c>>>=1;
      }
      crcTable[n]=c;
    }
  }

  /**
   * Format of "/e": a count byte, then for each chunk a big-endian length short and that many
   * bytes; the inner loop repeats read because one call may return fewer bytes than asked.
   */
  private static final void loadChunks() {
    if (resourceChunks!=null) return;
    try {
      DataInputStream s=new DataInputStream(Class.forName("GameMidlet").getResourceAsStream("/e"));
      resourceChunks=new byte[s.read()][];
      for (int a=0;a<resourceChunks.length;a++) {
        resourceChunks[a]=new byte[s.readShort()];
        int r=0;
        int p=resourceChunks[a].length;
        while ((r+=s.read(resourceChunks[a],r,p-r))<p) {}
      }
      s.close();
    } catch (Exception e) {}
  }

  /**
   * Format of "/f": a group count byte, then per group a frame count byte, a frame length byte and
   * the frames, all of that length.
   */
  private static final void loadFrames() {
    if (resourceFrames!=null) return;
    try {
      DataInputStream s=new DataInputStream(Class.forName("GameMidlet").getResourceAsStream("/f"));
      resourceFrames=new byte[s.read()][][];
      for (int a=0;a<resourceFrames.length;a++) {
        resourceFrames[a]=new byte[s.read()][];
        int rc=s.read();
        for (int i=0;i<resourceFrames[a].length;i++) {
          int r=0;
          int p=rc;
          resourceFrames[a][i]=new byte[p];
          while ((r+=s.read(resourceFrames[a][i],r,p-r))<p) {}
        }
      }
      s.close();
    } catch (Exception e) {}
  }

  /**
   * Returns a recoloured copy of a palette chunk without its four trailing bytes. Each entry of
   * pal names a group in its high byte and a frame in its low byte; every triple of the copy equal
   * to a triple of the group's frame 0 becomes the triple at the same position in that frame.
   * Entries apply in order on the same copy, so a colour written by one entry can be matched again
   * by a later one. Example: 0x0203 replaces frame-0 colours of group 2 with those of frame 3.
   */
  private static byte[] patchChunk(byte chunk,short[] pal) {
    byte[] out=new byte[resourceChunks[chunk].length-4];
    System.arraycopy(resourceChunks[chunk],0,out,0,out.length);
    for (int s=0;s<pal.length;s++) {
      int a=(pal[s]>>>8)&0xFF;
      int b=pal[s]&0xFF;
      byte[] src=resourceFrames[a][0];
      byte[] dst=resourceFrames[a][b];
      for (int q=0;q<src.length;q+=3) for (int w=0;w<out.length;w+=3) {
        if (out[w]==src[q]&&out[w+1]==src[q+1]&&out[w+2]==src[q+2]) System.arraycopy(dst,q,out,w,3);
      }
    }
    return out;
  }

  /**
   * Writes the low 32 bits of v big-endian at writePos, used for chunk lengths, types and
   * checksums.
   */
  private static final void writeChunkInt(long v) {
    frameBuffer[writePos++]=(byte)((v>>>24)&255);
    frameBuffer[writePos++]=(byte)((v>>>16)&255);
    frameBuffer[writePos++]=(byte)((v>>>8)&255);
    frameBuffer[writePos++]=(byte)(v&255);
  }

  /**
   * Standard CRC-32 over len bytes from off; the result is returned unsigned in a long so
   * writeChunkInt can write all 32 bits.
   */
  private static long crc32(byte[] buf,int off,int len) {
    int c=-1;
    while (--len>=0) c=crcTable[(c^buf[off++])&255]^c>>>8;
    return ~c&4294967295L;
  }

  // Builds an indexed PNG in memory (IHDR, PLTE, tRNS, stored IDAT) from the pixel buffer, applying the flip/rotation
  private static final Image buildImage(byte chunk,short[] pal,byte flip) {
    // Width and height come from the first two record bytes; chunk -1 takes the record's own
    // palette chunk from byte 2.
    int w=pixelBuffer[0]&255;
    int h=pixelBuffer[1]&255;
    if (chunk==-1) chunk=pixelBuffer[2];
    if (transparentIndex!=-1&&pixelBuffer[2]==transparentIndex) {
      chunk=pixelBuffer[2];
      pal=null;
    }
    int cc=0;
    int dc=0;
    // Flip codes 4, 5, 6, 16, 17 and 18 each have a bit of 0x14 set and are the quarter turns, so
    // the output width and height swap.
    if ((flip&0x14)!=0) {
      int t=w;
      w=h;
      h=t;
    }
    // Palette length without the four trailing bytes; it is the PLTE data length and also the
    // number of bytes patchChunk returns.
    int ic=resourceChunks[chunk].length-4;
    int hashE=0;
    System.arraycopy(pngHeader,0,frameBuffer,0,pngHeader.length);
    // Only the low byte of each dimension is written, matching the one-byte sizes in pixelBuffer.
    frameBuffer[19]=(byte)w;
    frameBuffer[23]=(byte)h;
    writePos=29;
    // CRC over the 17 bytes from offset 12, the type and data of the header chunk that ends at
    // offset 29.
    writeChunkInt(crc32(frameBuffer,12,17));
    writeChunkInt(ic);
    chunkStart=writePos;
    writeChunkInt(0x504c5445);
    // Unchanged palettes are copied with their four trailing bytes, which serve as the stored CRC
    // of the PLTE chunk.
    if (pal==null) {
      System.arraycopy(resourceChunks[chunk],0,frameBuffer,writePos,ic+4);
      writePos+=ic+4;
    } else {
      byte[] buf;
      int n=(buf=patchChunk(chunk,pal)).length;
      System.arraycopy(buf,0,frameBuffer,writePos,n);
      writePos+=n;
      writeChunkInt(crc32(frameBuffer,chunkStart,writePos-chunkStart));
    }
    // A one-byte transparency chunk whose value 0 makes palette entry 0 fully transparent and
    // leaves all other entries opaque.
    writeChunkInt(1);
    chunkStart=writePos;
    writeChunkInt(0x74524e53);
    frameBuffer[writePos++]=0;
    writeChunkInt(crc32(frameBuffer,chunkStart,writePos-chunkStart));
    // Each scanline is a filter byte plus w pixel bytes; for a 16 by 8 image sum is 17*8 = 136.
    int sum=(w+1)*h;
    // IDAT length is the scanlines plus 2 zlib header bytes, 5 stored-block header bytes and the
    // 4-byte Adler-32.
    writeChunkInt(sum+11);
    chunkStart=writePos;
    writeChunkInt(0x49444154);
    frameBuffer[writePos++]=(byte)0x78;
    frameBuffer[writePos++]=(byte)0xda;
    // One final stored deflate block, so no compression is done; its 16-bit length field limits
    // sum to 65535, which 256*255 stays below.
    frameBuffer[writePos++]=(byte)0x01;
    // Block length little-endian, followed by its ones' complement as the deflate stored format
    // requires.
    frameBuffer[writePos++]=(byte)(sum&255);
    frameBuffer[writePos++]=(byte)(sum>>>8&255);
    frameBuffer[writePos]=(byte)~frameBuffer[writePos-2];
    writePos++;
    frameBuffer[writePos]=(byte)~frameBuffer[writePos-2];
    writePos++;
    // Start of the scanlines, kept for the Adler-32 pass when pixels were rearranged.
    int ptr=writePos;
    // Unflipped rows are copied as stored, and the eight bytes after the pixels are copied as the
    // ready-made Adler-32 and IDAT CRC.
    if (flip==0) {
      int p=4;
      for (int y=0;y<h;y++) {
        frameBuffer[writePos++]=0;
        System.arraycopy(pixelBuffer,p,frameBuffer,writePos,w);
        writePos+=w;
        p+=w;
      }
      System.arraycopy(pixelBuffer,p,frameBuffer,writePos,8);
      writePos+=8;
    } else if (flip==2) {
      for (int y=0;y<h;y++) {
        int p=(y+1)*w-1+4;
        frameBuffer[writePos++]=0;
        for (int x=0;x<w;x++) frameBuffer[writePos++]=pixelBuffer[p--];
      }
    } else if (flip==1) {
      for (int y=0;y<h;y++) {
        int p=(h-y-1)*w+4;
        frameBuffer[writePos++]=0;
        System.arraycopy(pixelBuffer,p,frameBuffer,writePos,w);
        writePos+=w;
      }
    } else if (flip==4) {
      int p=(w-1)*h+4;
      for (int y=0;y<h;y++) {
        int q=p+y;
        frameBuffer[writePos++]=0;
        for (int x=0;x<w;x++) {
          frameBuffer[writePos++]=pixelBuffer[q];
          q-=h;
        }
      }
    } else if (flip==8||flip==3) {
      for (int y=0;y<h;y++) {
        int p=(h-y)*w-1+4;
        frameBuffer[writePos++]=0;
        for (int x=0;x<w;x++) frameBuffer[writePos++]=pixelBuffer[p--];
      }
    } else if (flip==16) {
      int p=h+4-1;
      for (int y=0;y<h;y++) {
        int q=p-y;
        frameBuffer[writePos++]=0;
        for (int x=0;x<w;x++) {
          frameBuffer[writePos++]=pixelBuffer[q];
          q+=h;
        }
      }
    } else if (flip==6||flip==17) {
      int p=h*w+4-1;
      for (int y=0;y<h;y++) {
        int q=p-y;
        frameBuffer[writePos++]=0;
        for (int x=0;x<w;x++) {
          frameBuffer[writePos++]=pixelBuffer[q];
          q-=h;
        }
      }
    } else if (flip==5||flip==18) {
      for (int y=0;y<h;y++) {
        int q=4+y;
        frameBuffer[writePos++]=0;
        for (int x=0;x<w;x++) {
          frameBuffer[writePos++]=pixelBuffer[q];
          q+=h;
        }
      }
    }
    // The stored check bytes match only the unflipped order, so any other flip recomputes Adler-32
    // over all sum bytes and then the IDAT CRC.
    if (flip!=0) {
      // Adler-32 of the rewritten scanlines
      int s1=1;
      int s2=0;
      for (int a=0;a<sum;a++) {
        s1+=frameBuffer[ptr+a]&255;
        s2+=s1;
        s1%=65521;
        s2%=65521;
      }
      writeChunkInt((s2<<16)|s1);
      writeChunkInt(crc32(frameBuffer,chunkStart,writePos-chunkStart));
    }
    // Trailer closes the image; createImage then decodes the assembled bytes from frameBuffer.
    System.arraycopy(pngTrailer,0,frameBuffer,writePos,pngTrailer.length);
    writePos+=pngTrailer.length;
    Image img=Image.createImage(frameBuffer,0,writePos);
    return img;
  }

  /**
   * Buffers are allocated only when null, so a different size takes effect only after
   * releaseBuffers; callers swap between 2350 and 300 this way around loads of large sheets such
   * as the font.
   */
  public static final void initBuffers(int size) {
    loadChunks();
    loadFrames();
    if (frameBuffer==null) frameBuffer=new byte[size+861];
    if (pixelBuffer==null) pixelBuffer=new byte[size];
    initCrcTable();
  }

  /**
   * Frees every decode buffer and table; any image load after this needs initBuffers first.
   */
  public static final void releaseBuffers() {
    resourceChunks=null;
    resourceFrames=null;
    frameBuffer=null;
    pixelBuffer=null;
    crcTable=null;
  }

  /**
   * The high byte of id names the resource file and the low byte a record in it; ids 1 to 9 get a
   * leading zero. Example: 25090 is 98*256+2, so record 2 of "/98". The file starts with one byte,
   * then a table of shorts holding absolute record offsets; cnt counts bytes already consumed so
   * the second skip lands on the offset. A read failure is swallowed and buildImage still runs on
   * whatever pixelBuffer holds.
   */
  public static final Image loadImage(short id,byte st,short[] pal,byte flip) {
    int i=(id>>>8)&255;
    int u=id&255;
    try {
      String sB;
      if (i>0&&i<10) sB="/0"+i+"";
      else sB="/"+i+"";
      DataInputStream d=new DataInputStream(Class.forName("GameMidlet").getResourceAsStream(sB));
      int cnt=(int)d.skip(1+u*2);
      short offset=d.readShort();
      cnt+=2;
      d.skip(offset-cnt);
      int s=0;
      int l=d.readShort();
      while ((s+=d.read(pixelBuffer,s,l-s))<l) {}
      d.close();
    } catch (Exception e) {
    }
    return buildImage(st,pal,flip);
  }

  /**
   * Loads each listed image into imgs that is not already set, reading records of one resource
   * file in a single forward pass. att[v][0] names the record, so list entries must come in
   * non-decreasing record order; consecutive entries with the same record reuse the bytes in
   * pixelBuffer. att[v][1] is the flip code and att[v][2..3] a recolour group and frame, used only
   * when pal is null and neither is 255. The table offset read after the first byte is absolute,
   * hence the skip of three less.
   */
  public static final Image[] loadImages(byte flag,Image[] imgs,short[] list,short[][] att,byte st,short[] pal) {
    try {
      String s;
      if (flag>0&&flag<10) s="/0"+flag+"";
      else s="/"+flag+"";
      DataInputStream d=new DataInputStream(Class.forName("GameMidlet").getResourceAsStream(s));
      d.skip(1);
      d.skip(-3+d.readShort());
      int idx=0;
      short ll=-1;
      for (short v : list) if (v!=-1&&imgs[v]==null) {
        short r=att[v][0];
        if (r!=ll) {
          ll=r;
          for (;idx!=r;idx++) {
            d.skip(d.readShort());
          }
          int s1=0;
          int q=d.readShort();
          while ((s1+=d.read(pixelBuffer,s1,q-s1))<q) {}
          idx++;
        }
        short r2=att[v][1];
        short[] usePal=pal;
        if (pal==null&&att[v][2]!=255&&att[v][3]!=255) {
          usePal=new short[1];
          usePal[0]=(short)((att[v][2]<<8)+att[v][3]);
        }
        imgs[v]=buildImage(st,usePal,(byte)r2);
      }
      d.close();
    } catch (Exception e) {
    }
    return imgs;
  }

  /**
   * Recreates the offscreen map buffer at the viewport size, so any map content is lost until the
   * next full redraw.
   */
  private static final void setViewport(int x,int y,int w,int h) {
    viewX=x;
    viewY=y;
    viewWidth=w;
    viewHeight=h;
    createOffscreen(viewWidth,viewHeight);
  }

  private static final void paintScroll(Graphics g) {
    paintOffscreen(g);
  }

  private static final void releaseOffscreenAndClear() {
    releaseOffscreen();
  }

  /**
   * Retries createImage until it returns without an Exception, blocking the caller meanwhile.
   */
  private static final void createOffscreen(int w,int h) {
    offscreenImage=null;
    while (offscreenImage==null) {
      try {
        offscreenImage=Image.createImage(w,h);
      } catch (Exception e) {
      }
    }
    offscreenGraphics=offscreenImage.getGraphics();
    offscreenWidth=(short)w;
    offscreenHeight=(short)h;
  }

  private static final void releaseOffscreen() {
    offscreenGraphics=null;
    offscreenImage=null;
    offscreenWidth=0;
    offscreenHeight=0;
  }

  /**
   * The buffer is rotated by the seam, so it is drawn at drawBaseX/drawBaseY and, when the seam is
   * not at the origin, again one buffer width to the right and one height below, with the viewport
   * clip keeping only the visible parts.
   */
  private static final void paintOffscreen(Graphics g) {
    short vX=tileOffsetX;
    short vY=tileOffsetY;
    int w=viewWidth;
    int h=viewHeight;
    g.setClip(viewX,viewY,w,h);
    int vW=vX+w;
    g.drawImage(offscreenImage,drawBaseX,drawBaseY,Graphics.TOP|Graphics.LEFT);
    if (tileOffsetX!=0||tileOffsetY!=0) {
      if (vW>offscreenWidth) g.drawImage(offscreenImage,drawX,drawBaseY,Graphics.TOP|Graphics.LEFT);
      if (vY+h>offscreenHeight) {
        g.drawImage(offscreenImage,drawBaseX,drawY,Graphics.TOP|Graphics.LEFT);
        if (vW>offscreenWidth) g.drawImage(offscreenImage,drawX,drawY,Graphics.TOP|Graphics.LEFT);
      }
    }
  }

  private static final void markRedraw() {
    needsRedraw=true;
  }

  /**
   * Full repaint of the offscreen buffer with the seam at the origin; used when needsRedraw is
   * set.
   */
  private static final void resetScroll() {
    tileOffsetX=0;
    tileOffsetY=0;
    drawBaseX=viewX;
    drawBaseY=viewY;
    drawX=drawBaseX+viewWidth;
    drawY=drawBaseY+viewHeight;
    drawMap(offscreenGraphics,0,0,offscreenWidth,offscreenHeight,0,0);
  }

  // Scrolls the wrap-around offscreen buffer and redraws only the uncovered strips
  private static final void scrollBy(int dX,int dY) {
    if (dX!=0) {
      if (tileOffsetX+dX>offscreenWidth) {
        dX=tileOffsetX+dX-offscreenWidth;
        scrollBy(offscreenWidth-tileOffsetX,0);
        tileOffsetX=0;
      } else if (tileOffsetX+dX<0) {
        dX+=tileOffsetX;
        scrollBy(-tileOffsetX,0);
        tileOffsetX=offscreenWidth;
      }
      int x=tileOffsetX;
      tileOffsetX+=dX;
      int x2;
      int dX2;
      int sX;
      if (dX<0) {
        x2=tileOffsetX;
        dX2=-dX;
        sX=tileOffsetX;
      } else {
        x2=x;
        dX2=dX;
        sX=-((offscreenWidth-tileOffsetX)%offscreenWidth);
      }
      // The map moves opposite to the seam, so scrollX changes by -dX.
      scrollX-=dX;
      drawMap(offscreenGraphics,x2,tileOffsetY,dX2,offscreenHeight-tileOffsetY,sX,tileOffsetY);
      if (tileOffsetY!=0) drawMap(offscreenGraphics,x2,0,dX2,tileOffsetY,sX,tileOffsetY-offscreenHeight);
    }
    if (dY!=0) {
      if (tileOffsetY+dY>offscreenHeight) {
        dY=tileOffsetY+dY-offscreenHeight;
        scrollBy(0,offscreenHeight-tileOffsetY);
        tileOffsetY=0;
      } else if (tileOffsetY+dY<0) {
        dY+=tileOffsetY;
        scrollBy(0,-tileOffsetY);
        tileOffsetY=offscreenHeight;
      }
      int y=tileOffsetY;
      tileOffsetY+=dY;
      int y2;
      int dY2;
      int sY;
      if (dY<0) {
        y2=tileOffsetY;
        dY2=-dY;
        sY=tileOffsetY;
      } else {
        y2=y;
        dY2=dY;
        sY=-((offscreenHeight-tileOffsetY)%offscreenHeight);
      }
      scrollY-=dY;
      drawMap(offscreenGraphics,tileOffsetX,y2,offscreenWidth-tileOffsetX,dY2,tileOffsetX,sY);
      if (tileOffsetX!=0) drawMap(offscreenGraphics,0,y2,tileOffsetX,dY2,tileOffsetX-offscreenWidth,sY);
    }
  }

  /**
   * Moves smaller than the buffer scroll incrementally; larger ones only update scrollX/scrollY
   * and request a full redraw. While a full redraw is already pending no strips are drawn, since
   * the repaint covers them. The base positions are recomputed so paintOffscreen lines up with the
   * moved seam.
   */
  private static final void applyScroll() {
    if (dragX!=0||dragY!=0) {
      if (!needsRedraw) {
        if (Math.abs(dragX*1)<offscreenWidth&&Math.abs(dragY*1)<offscreenHeight) scrollBy(dragX*1,dragY*1);
        else {
          scrollX-=dragX*1;
          scrollY-=dragY*1;
          markRedraw();
        }
        drawBaseX=viewX-tileOffsetX;
        drawBaseY=viewY-tileOffsetY;
        drawX=drawBaseX+viewWidth;
        drawY=drawBaseY+viewHeight;
      } else {
        scrollX-=dragX*1;
        scrollY-=dragY*1;
      }
      dragX=0;
      dragY=0;
    }
    if (needsRedraw) {
      needsRedraw=false;
      resetScrollBuffer();
    }
  }

  private static final void resetScrollBuffer() {
    resetScroll();
  }

  private static final void addDrag(int dX,int dY) {
    dragX+=dX;
    dragY+=dY;
  }

  /**
   * Each stream starts with its tile count; tileCounts receives those counts and the return value
   * is their sum. Rows of later streams follow earlier ones in tileSources and tileAttributes.
   * Only tile images referenced by some tile are loaded; the others are set to null. The arrays
   * are allocated only when null, so resetLevel must clear them before another level.
   */
  private static final int loadTileSets(DataInputStream[] streams,int[] setCounts,int[] tileCounts) {
    int numAtt=0;
    try {
      boolean[] used=new boolean[tileSetCount];
      if (tileCounts==null) tileCounts=new int[streams.length];
      for (int a=0;a<streams.length;a++) {
        tileCounts[a]=streams[a].readUnsignedByte();
        numAtt+=tileCounts[a];
      }
      if (tileSources==null) tileSources=new short[numAtt][];
      if (tileAttributes==null) tileAttributes=new short[numAtt][];
      int row=0;
      for (int a=0;a<streams.length;a++) {
        readTileSet(streams[a],setCounts[a],row,tileCounts[a],used);
        row+=tileCounts[a];
      }
      if (tileImages==null) tileImages=new Image[tileSetCount];
      int num=0;
      for (int a=0;a<tileSetCount;a++) {
        if (used[a]) num++;
        else tileImages[a]=null;
      }
      short[] list=new short[num];
      short idx=0;
      for (short c=0;c<tileSetCount;c++) {
        if (!used[c]) continue;
        list[idx]=c;
        idx++;
      }
      loadImages((byte)0,tileImages,list,tileIndexGrid,tilePalette,null);
    } catch (IOException e) {
    }
    return numAtt;
  }

  /**
   * Per tile: base image byte (255 none), two count bytes, an overlay count and that many triples;
   * each non-255 image index is marked used so loadTileSets loads it.
   */
  private static final void readTileSet(DataInputStream in,int num,int row,int size,boolean[] usedImages) {
    try {
      for (int a=row;a<row+size;a++) {
        short b1;
        if ((b1=(short)in.readUnsignedByte())!=255) usedImages[b1]=true;
        short b2=(short)in.readUnsignedByte();
        short b3=(short)in.readUnsignedByte();
        tileSources[a]=new short[3+b2+b3];
        tileSources[a][0]=b1;
        tileSources[a][1]=b2;
        tileSources[a][2]=b3;
        int att=in.readUnsignedByte();
        tileAttributes[a]=new short[att*3];
        for (int i=0;i<3*att;i+=3) {
          tileAttributes[a][i]=(short)in.readUnsignedByte();
          if (tileAttributes[a][i]!=255) usedImages[tileAttributes[a][i]]=true;
          tileAttributes[a][i+1]=(short)in.readUnsignedByte();
          tileAttributes[a][i+2]=(short)in.readUnsignedByte();
        }
      }
    } catch (IOException e) {
    }
  }

  private static final void clearTileSets() {
    tileImages=null;
    tileSources=null;
    tileAttributes=null;
  }

  /**
   * Draws the base image and then each overlay at its offset from the tile's top-left corner;
   * image index 255 is skipped in both places.
   */
  private static final void drawTile(int x,int y,int tile,int vX,int vY,int vW,int vH,Graphics g) {
    short[] atts;
    if ((atts=tileSources[tile])[0]!=255) g.drawImage(tileImages[atts[0]],x,y,Graphics.TOP|Graphics.LEFT);
    y+=12;
    y-=12;
    short[] at=tileAttributes[tile];
    for (int a=0;a<at.length;a+=3) {
      if (at[a]==255) continue;
      g.drawImage(tileImages[at[a]],x+at[a+1],y+at[a+2],Graphics.TOP|Graphics.LEFT);
    }
  }

  /**
   * Format of "/h": a skipped byte, the tile image count, then per image two bytes, a byte count c
   * with c/2 pairs of which the last fills [2] and [3], and a list of shorts read past. When c is
   * 0, [2] and [3] stay 0.
   */
  private static final void loadMapHeader() {
    try {
      DataInputStream dD=new DataInputStream(Class.forName("GameMidlet").getResourceAsStream("/h"));
      dD.readByte();
      tileSetCount=dD.readUnsignedByte();
      tileIndexGrid=new short[tileSetCount][4];
      short[][] super2=new short[tileSetCount][];
      for (int a=0;a<tileSetCount;a++) {
        tileIndexGrid[a][0]=(short)dD.readUnsignedByte();
        tileIndexGrid[a][1]=(short)dD.readUnsignedByte();
        byte c=dD.readByte();
        for (int b=0;b<c;b+=2) {
          tileIndexGrid[a][2]=(short)dD.readUnsignedByte();
          tileIndexGrid[a][3]=(short)dD.readUnsignedByte();
        }
        super2[a]=new short[dD.readShort()];
        for (int b=0;b<super2[a].length;b++) {
          super2[a][b]=dD.readShort();
        }
      }
      dD.close();
      System.gc();
    } catch (ClassNotFoundException g) {
    } catch (IOException e) {
    }
  }

  /**
   * Fills the given buffer rectangle with fillColor and draws the 16-pixel map cells that overlap
   * it; shiftX and shiftY shift map positions into buffer positions across the wrap seam.
   */
  private static final void drawMap(Graphics g,int vX,int vY,int vW,int vH,int shiftX,int shiftY) {
    // left and top lie one tile before the strip so tiles that start up to 16 pixels earlier but
    // overlap it are drawn.
    int lX=0;
    int rX=0;
    int left=vX-16;
    int top=vY-16;
    int right=vX+vW;
    int bottom=vY+vH;
    g.setColor(fillColor);
    g.setClip(vX,vY,vW,vH);
    g.fillRect(vX,vY,vW,vH);
    // Column a is drawn at shiftX + scrollX + 16*a, because x is advanced by 16 before each
    // column; startX starts one tile early for that reason.
    int startX=shiftX+scrollX-16;
    int startY=shiftY+scrollY-16;
    int startX2=0;
    int startY2=0;
    int endX=0;
    int endY=0;
    // Visible range: at most 10 columns and 13 rows from the first visible one, clamped to the
    // map. Example: scrollX -40 gives minCol 2 and column 2 at shiftX - 8.
    int minCol=-scrollX/16;
    int minRow=-scrollY/16;
    int maxCol=8+minCol+1;
    int maxRow=11+minRow+1;
    if (minCol<0) minCol=0;
    if (minRow<0) minRow=0;
    if (maxCol>=mapCols) maxCol=mapCols-1;
    if (maxRow>=mapRows) maxRow=mapRows-1;
    int x=startX+16*minCol;
    int y0=startY+16*minRow;
    for (int a=minCol;a<=maxCol;a++) {
      x+=16;
      int y=y0;
      for (int y2=minRow;y2<=maxRow;y2++) {
        y+=16;
        // Once a column starts past the right edge both loops end; a row past the bottom ends only
        // the current column.
        if (x>right) {
          y2=mapRows;
          a=mapCols;
        } else if (y>bottom) y2=mapRows;
        else if (x>=left&&y>=top) drawTile(x,y,mapCells[y2][a][0],vX,vY,vW,vH,g);
      }
    }
  }

  /**
   * Loads level a: its tile set "/6"+a plus the tile set "/6"+t when t is not -1, then the map
   * "/5"+a with dimensions, placed units for group m and the settings list. Example a=3, t=9 opens
   * "/63", "/69" and "/53". The stepMenu calls advance the loading bar 4 steps in total. The
   * second set's tile count goes to tileExtra for buildTileReplacements.
   */
  private static final void loadLevel(int a,int m,int t) {
    try {
      loadMapHeader();
      String s="/6"+a+"";
      DataInputStream dD=new DataInputStream(Class.forName("GameMidlet").getResourceAsStream(s));
      byte n=dD.readByte();
      DataInputStream dD2=null;
      DataInputStream[] data;
      int[] num;
      int[] super1;
      if (t!=-1) {
        s="/6"+t+"";
        dD2=new DataInputStream(Class.forName("GameMidlet").getResourceAsStream(s));
        byte n2=dD2.readByte();
        data=new DataInputStream[] {
          dD,dD2
        };
        num=new int[] {
          n,n2
        };
        super1=new int[2];
      } else {
        data=new DataInputStream[] {
          dD
        };
        num=new int[] {
          n
        };
        super1=new int[1];
      }
      tileTotal=loadTileSets(data,num,super1);
      stepMenu(1);
      tileExtra=t!=-1?super1[1]:0;
      dD.close();
      if (t!=-1) dD2.close();
      System.gc();
      String s2="/5"+a+"";
      DataInputStream dD3=new DataInputStream(Class.forName("GameMidlet").getResourceAsStream(s2));
      dD3.readByte();
      loadMapDimensions(dD3);
      stepMenu(1);
      loadSpriteEntries(dD3,m);
      stepMenu(2);
      short[] array=new short[dD3.readUnsignedByte()];
      for (int a2=0;a2<array.length;a2++) {
        array[a2]=dD3.readShort();
      }
      applyLevelSettings(array);
      dD3.close();
      System.gc();
      markRedraw();
    } catch (IOException r) {
    } catch (Exception e) {
    }
    System.gc();
  }

  /**
   * Clears map and tile data; loadTileSets only allocates arrays that are null, so this must run
   * before another level loads.
   */
  private static final void resetLevel() {
    mapRows=0;
    mapCols=0;
    fillColor=0;
    clearTileSets();
    tileIndexGrid=null;
    mapCells=null;
  }

  /**
   * Each entry is a short with the unit branch in its high byte and record in its low byte, then x
   * and y bytes, then branch-specific shorts read by spawnFromEntry.
   */
  private static final void loadSpriteEntries(DataInputStream data,int group) {
    try {
      int len=data.readUnsignedByte();
      for (int t=0;t<len;t++) {
        short b=data.readShort();
        spawnFromEntry((b>>8)&255,b&255,data.readByte(),data.readByte(),data,group);
      }
    } catch (IOException e) {
    }
  }

  /**
   * Cells are stored column by column from the bottom row up, two bytes each of which only the
   * first is kept; the row index is flipped so row 0 is the top. The three colour bytes pack into
   * fillColor as 0xRRGGBB.
   */
  private static final void loadMapDimensions(DataInputStream in) {
    try {
      mapCols=in.readByte();
      mapRows=in.readByte();
      fillColor=0;
      for (int a=0;a<3;a++) {
        fillColor<<=8;
        fillColor+=in.readByte()&255;
      }
      mapCells=new short[mapRows][mapCols][4];
      for (int i=0;i<mapCols;i++) for (int j=0;j<mapRows;j++) {
        mapCells[mapRows-j-1][i][0]=(short)in.readUnsignedByte();
        in.readByte();
      }
    } catch (IOException e) {
    }
  }

  private static final void initGlyphs() {
    glyphMetrics=new byte[glyphTotal][5];
    if (glyphImages==null) glyphImages=new Image[1];
  }

  /**
   * Loads the sheet once per slot and remembers its image id and palette so reloadGlyph can
   * rebuild it with another palette.
   */
  private static final void loadGlyph(int imageId,int palette,int slot) {
    if (glyphImages[slot]==null) {
      try {
        glyphImages[slot]=loadImage((short)imageId,(byte)palette,null,(byte)0);
        glyphCurrent=palette;
        glyphPrev=imageId;
      } catch (Exception e) {
        return;
      }
    }
  }

  /**
   * The count is stored one less than glyphTotal. Each entry is a character and five metric bytes;
   * charIndex puts digits into slots 0 to 9 and other characters into the next free slot in order
   * of first appearance.
   */
  private static final void loadFontGlyphs(int imageId,int palette,int slot,DataInputStream in) {
    try {
      glyphTotal=in.readShort()+1;
      initFont();
      for (int a=0;a<glyphTotal;a++) {
        char ind=in.readChar();
        int b=charIndex(ind);
        for (int c=0;c<5;c++) {
          glyphMetrics[b][c]=in.readByte();
        }
      }
    } catch (IOException e) {
    }
    loadGlyph(imageId,palette,slot);
  }

  /**
   * y is the baseline; the clip cuts the glyph's cell out of the shared sheet, drawn so that cell
   * lands at x and y - rise. Glyphs with zero width or height, such as a space, draw nothing.
   */
  private static final void drawGlyph(Graphics g,int index,int x,int y) {
    int y2=y-glyphMetrics[index][4];
    int w=glyphMetrics[index][0];
    int h=glyphMetrics[index][1];
    int x2=glyphMetrics[index][2]&255;
    int y3=glyphMetrics[index][3]&255;
    if (w==0||h==0) return;
    g.setClip(x,y2,w,h);
    try {
      g.drawImage(glyphImages[glyphFrame],x-x2,y2-y3,Graphics.TOP|Graphics.LEFT);
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Fonts with fewer than ten glyphs get no digit slots, and glyphCount then starts at 0.
   */
  private static final void initCharTable() {
    fontChars=new char[glyphTotal];
    if (glyphTotal<10) return;
    for (int b=0;b<10;b++) {
      fontChars[b]=(char)('0'+b);
    }
    glyphCount=10;
  }

  /**
   * Linear lookup; an unknown character is appended as a new slot, so callers must not pass more
   * distinct characters than fontChars holds.
   */
  private static final int charIndex(char c) {
    for (int a=0;a<glyphCount;a++) {
      if (fontChars[a]==c) return a;
    }
    fontChars[glyphCount]=c;
    glyphCount++;
    return glyphCount-1;
  }

  private static final void initFont() {
    if (glyphTotal==0) return;
    initGlyphs();
    initCharTable();
    glyphFrame=0;
    glyphCurrent=-1;
    glyphPrev=-1;
  }

  /**
   * Header: a skipped byte, the line height and the space advance; the space width is written into
   * the ' ' slot after the glyph table, adding the slot when the table lacks a space.
   */
  private static final void loadFont(String s,int imageId,int palette,int slot) {
    try {
      DataInputStream dD=new DataInputStream(Class.forName("GameMidlet").getResourceAsStream(s));
      dD.readByte();
      byte lH=dD.readByte();
      byte spW=dD.readByte();
      lineHeight=lH;
      loadFontGlyphs(imageId,palette,slot,dD);
      int b=charIndex(' ');
      glyphMetrics[b][0]=spW;
      dD.close();
    } catch (Exception e) {
    }
  }

  /**
   * Rebuilds the sheet in the given slot from the same image with another palette, unless that
   * palette is already loaded; the buffers must be large enough for the sheet.
   */
  private static final void reloadGlyph(int slot,int palette) {
    if (palette==glyphCurrent) return;
    try {
      glyphImages[slot]=null;
      loadGlyph(glyphPrev,palette,slot);
    } catch (Exception e) {
    }
  }

  /**
   * y is the top of the line; glyphs sit on the baseline lineHeight below and each advances its
   * width plus 2 pixels of spacing.
   */
  private static final void drawText(Graphics g,byte[] bytes,int x,int y) {
    int x2=x;
    int y2=y+lineHeight;
    int a=0;
    for (a=0;a<bytes.length;a++) {
      drawGlyph(g,bytes[a],x2,y2);
      x2+=glyphMetrics[bytes[a]][0]+2;
    }
    textDrawn=a==bytes.length;
  }

  /**
   * align uses the MIDP Graphics anchor bits: 64 and 32 move up by one line, 2 centres vertically,
   * 1 centres horizontally and 8 right-aligns. Example: 17, TOP|HCENTER, shifts x left by half the
   * text width.
   */
  private static final void drawTextAligned(Graphics g,byte[] bytes,int x,int y,int align) {
    int x2=x;
    int y2=y;
    if ((align&64)!=0) y2-=lineHeight;
    else if ((align&32)!=0) y2-=lineHeightTotal();
    else if ((align&2)!=0) y2=y2-(lineHeightTotal()>>1);
    if ((align&1)!=0) x2-=textWidth(bytes)>>1;
    else if ((align&8)!=0) x2-=textWidth(bytes);
    drawText(g,bytes,x2,y2);
  }

  /**
   * Builds glyph indices directly from decimal digits, which works because digits occupy glyph
   * slots 0 to 9. Example: 305 becomes {3,0,5}. Zero gives a single 0; a negative value gives an
   * empty array.
   */
  private static final void drawNumber(Graphics g,int n,int x,int y,int align) {
    byte[] text;
    if (n==0) {
      text=new byte[1];
      text[0]=0;
    } else {
      int b=0;
      int q=n;
      while (q>0) {
        b++;
        q/=10;
      }
      text=new byte[b];
      q=n;
      for (int a=b-1;a>=0;a--) {
        text[a]=(byte)(q%10);
        q/=10;
      }
    }
    drawTextAligned(g,text,x,y,align);
  }

  private static final void drawString(Graphics g,String text,int x,int y,int align) {
    byte[] bytes=encodeText(text);
    drawTextAligned(g,bytes,x,y,align);
  }

  /**
   * Sum of advance width plus 2 per glyph, the same spacing drawText uses; null counts as 0.
   */
  private static final int textWidth(byte[] bytes) {
    if (bytes==null) return 0;
    int len=bytes.length;
    int w=0;
    for (int a=0;a<len;a++) {
      w=w+glyphMetrics[bytes[a]][0]+2;
    }
    return w;
  }

  private static final int lineHeightTotal() {
    return lineHeight+lineSpacing;
  }

  /**
   * Returns null as soon as any character has no glyph slot, so callers get either a full encoding
   * or none.
   */
  private static byte[] encodeText(String s) {
    char[] chaArr=s.toCharArray();
    int len=chaArr.length;
    byte[] bytArr=new byte[len];
    for (int a=0;a<len;a++) {
      char q=chaArr[a];
      int b=0;
      for (b=0;b<glyphCount;b++) if (q==fontChars[b]) {
        bytArr[a]=(byte)(b&255);
        break;
      }
      if (b==glyphCount) return null;
    }
    return bytArr;
  }

  private static final String decodeText(byte[] b) {
    int len=b.length;
    char[] nChar=new char[len];
    for (int a=0;a<len;a++) {
      nChar[a]=fontChars[b[a]];
    }
    return new String(nChar);
  }

  /**
   * Two nulls or one null compare unequal; the loop ends early by setting c to -1 on the first
   * mismatch.
   */
  private static final boolean bytesEqual(byte[] a,byte[] b) {
    boolean f=false;
    if (a==null||b==null) return false;
    int len;
    if ((len=a.length)==b.length) {
      f=true;
      for (int c=len-1;c>=0;c--) if (a[c]!=b[c]) {
        f=false;
        c=-1;
      }
    }
    return f;
  }

  /**
   * Draws a of b filled; nothing when b is 0 or less. Unless style is 2 a black frame is drawn and
   * the fill area moves in by one. Horizontal bars grow left to right in a grey ramp; vertical
   * bars grow from the bottom in a red to yellow ramp. Example: h 10, a 50, b 100: after the frame
   * h is 8, so 4 rows from y2+8 up to y2+5 are filled.
   */
  private static final void drawBar(Graphics g,boolean horizontal,int a,int b,int x,int y,int w,int h,short style) {
    if (b<=0) return;
    int w2=w;
    int h2=h;
    int x2=x;
    int y2=y;
    g.setStrokeStyle(Graphics.SOLID);
    if (style!=2) {
      g.setColor(0);
      g.drawRect(x,y,w,h);
      x2++;
      y2++;
      w--;
      h--;
      x=x2;
      y=y2;
      w2=w;
      h2=h;
    }
    if (horizontal) {
      w--;
      w2=a*w/b;
      if (w2>w) w2=w;
    } else {
      h--;
      h2=a*h/b;
      if (h2>h) h2=h;
      y=y2+h-h2;
    }
    if (horizontal) {
      for (int c=0;c<w2/1;c++) {
        int r=255*c*1/w;
        int gr=255*c*1/w;
        int bl=255*c*1/w;
        g.setColor(r,gr,bl);
        g.fillRect(x+c*1,y,1,h2);
      }
    } else for (int c=0;c<h2/1;c++) {
      int gr=255*c*1/h;
      g.setColor(255,gr,0);
      g.fillRect(x2,y2+h-c*1,w2,1);
    }
  }

  private static final void setMenu(int total) {
    menuTotal=total;
    menuProgress=0;
    repaintGame();
  }

  private static final boolean advanceMenu() {
    return stepMenu(1);
  }

  /**
   * Advances the loading bar and repaints synchronously, so progress shows while updateGame is
   * still busy; returns true once the total is reached, which also hides the bar.
   */
  public static final boolean stepMenu(int amount) {
    boolean menuComplete=false;
    if (menuProgress!=-1) {
      menuProgress+=amount;
      repaintGame();
      if (menuProgress>=menuTotal) {
        menuProgress=-1;
        menuComplete=true;
      }
    }
    return menuComplete;
  }

  private static final void drawMenuBar(Graphics g) {
    if (menuProgress!=-1) drawBar(g,true,menuProgress,menuTotal,22,86,88,5,(short)1);
  }

  /**
   * Full queue or a key already queued leaves the queue unchanged.
   */
  private static final void addKey(int k) {
    if (keyCount>=2) return;
    boolean found=false;
    for (int a=0;a<keyCount&&!found;a++) {
      if (keyQueue[a]==k) found=true;
    }
    if (!found) {
      keyQueue[keyCount]=k;
      keyCount++;
    }
  }

  /**
   * Removes every copy of k, shifting later keys down; a-- re-checks the index that received the
   * shifted key.
   */
  private static final void removeKey(int k) {
    for (int a=0;a<keyCount;a++) {
      if (keyQueue[a]==k) {
        int rem=keyCount-1-a;
        System.arraycopy(keyQueue,a+1,keyQueue,a,rem);
        if (keyCount>0) keyCount--;
        a--;
      }
    }
  }

  /**
   * keySkip and keyLocked each swallow exactly one press and then clear themselves; while
   * ignoreKeys is set a press empties the queue instead.
   */
  public final void keyPressed(int keyCode) {
    if (keySkip) {
      keySkip=false;
      return;
    }
    if (keyLocked) {
      keyLocked=false;
      return;
    }
    if (ignoreKeys) {
      clearKeys();
      return;
    }
    boolean found=false;
    int mKey=-1;
    if (keyBindings==null) return;
    int a;
    for (a=0;a<keyBindings.length;a++) {
      for (int b=1;b<keyBindings[a].length;b++) {
        if (keyCode==keyBindings[a][b]) {
          found=true;
          mKey=keyBindings[a][0];
          break;
        }
      }
      if (found==true) break;
    }
    if (mKey!=-1) addKey(mKey);
  }

  /**
   * A release removes the logical key even if keySkip or keyLocked swallowed its press; removeKey
   * ignores keys that are not queued.
   */
  public final void keyReleased(int keyCode) {
    if (ignoreKeys) {
      clearKeys();
      return;
    }
    boolean found=false;
    int mKey=-1;
    if (keyBindings==null) return;
    for (int a=0;a<keyBindings.length&&!found;a++) for (int b=1;b<keyBindings[a].length;b++) if (keyCode==keyBindings[a][b]) {
      found=true;
      mKey=keyBindings[a][0];
      break;
    }
    if (mKey!=-1) removeKey(mKey);
  }

  private static final void clearKeys() {
    keyCount=0;
    keyCount=0;
  }

  private static final void setKeyBindings(int[][] first) {
    keyBindings=first;
  }

  // Moves to the next selectable row of the current screen in the given direction
  private static final void scrollScript(int direction) {
    // Example: rows of types {0,1,0} with rowIndex -1 and direction 1 move to row 0, which is a
    // paragraph, then recurse to row 1. After a full cycle without a selectable row the direction
    // becomes 0, and the next call returns at once, leaving rowIndex on the starting row.
    if (rowSearchStart==-1) rowSearchStart=rowIndex;
    rowIndex+=direction;
    rowIndex%=currentScreen.length;
    if (rowIndex<0) rowIndex+=currentScreen.length;
    if (selectableRows[currentScreen[rowIndex][0]]==0) {
      if (rowSearchStart==rowIndex) {
        if (direction==0) {
          rowSearchStart=-1;
          return;
        }
        direction=0;
      }
      scrollScript(direction);
    }
    rowSearchStart=-1;
  }

  /**
   * Format: screen count; per screen a back target and row count; per row its type, a data length
   * and that many shorts. Row element 1 is reserved for the selected option and starts at 0. The
   * history ring is reset to empty.
   */
  private static final void loadScripts(String s) {
    try {
      DataInputStream dataIn=new DataInputStream(Class.forName("GameMidlet").getResourceAsStream(s));
      short count=dataIn.readShort();
      screens=new short[count][][];
      backTargets=new short[count];
      scriptTop=-1;
      scriptStack=new short[8];
      for (int a=0;a<8;a++) scriptStack[a]=-1;
      for (int a=0;a<count;a++) {
        backTargets[a]=dataIn.readShort();
        short rows=dataIn.readShort();
        screens[a]=new short[rows][];
        for (int x=0;x<rows;x++) {
          short size=dataIn.readShort();
          short len=dataIn.readShort();
          screens[a][x]=new short[len+2];
          screens[a][x][0]=size;
          screens[a][x][1]=0;
          for (int c=2;c<len+2;c++) {
            screens[a][x][c]=dataIn.readShort();
          }
        }
      }
      dataIn.close();
    } catch (Exception e) {
    }
  }

  private static final void updateScripts(long elapsed) {
    processKeys();
  }

  private static final void drawScripts(Graphics g) {
    drawScreenBackground(g);
    for (int a=0;a<currentScreen.length;a++) dispatchDraw(g,currentScreen[a]);
  }

  // Opens a screen; -1 goes back through the history, other negative values return to the game
  private static final void runScript(int index) {
    if (index<0) {
      if (index!=-1) {
        gameState=4;
        return;
      }
      if (scriptTop<0) return;
      scriptStack[scriptTop]=-1;
      if (scriptTop==0) scriptTop=7;
      else scriptTop--;
      if (scriptStack[scriptTop]==-1) {
        scriptTop=-1;
        return;
      }
      index=scriptStack[scriptTop];
    } else {
      if (index==0) scriptTop=0;
      else if (++scriptTop==scriptStack.length) scriptTop=0;
      scriptStack[scriptTop]=(short)index;
    }
    currentScreen=screens[index];
    screenIndex=index;
    for (int a=0;a<currentScreen.length;a++) {
      rowIndex=a;
      dispatchUpdate(currentScreen[a]);
    }
    rowIndex=-1;
    scrollScript(1);
  }

  /**
   * Any confirm or cancel empties the queue since the screen may change under it; the queue is
   * cleared after every pass, so each press acts in one update only.
   */
  private static final void processKeys() {
    for (int a=0;a<keyCount;a++) {
      int q=keyQueue[a];
      if (q==0) moveCursor(0,-1);
      if (q==1) moveCursor(0,1);
      if (q==2) moveCursor(-1,0);
      if (q==3) moveCursor(1,0);
      if (q==6) {
        confirmKey();
        keyCount=0;
      }
      if (q==7) {
        cancelKey();
        keyCount=0;
      }
    }
    keyCount=0;
  }

  private static final void moveCursor(int xD,int yD) {
    dispatchTrigger(currentScreen[rowIndex],xD,yD);
    System.gc();
  }

  private static final void confirmKey() {
    if (confirmEnabled) dispatchAction(currentScreen[rowIndex]);
    System.gc();
  }

  /**
   * A back target below -1 also empties the history before returning to play.
   */
  private static final void cancelKey() {
    if (!backEnabled) return;
    if (backTargets[screenIndex]<-1) {
      scriptTop=-1;
      resetFlow();
    } else runScript(backTargets[screenIndex]);
    System.gc();
  }

  /**
   * Lists the stores first so a missing store returns null instead of being created. Null is also
   * returned for a missing or empty record and on any error; record 2 holds progress and record 3
   * scores.
   */
  private static final ByteArrayInputStream readRecord(int index) {
    ByteArrayInputStream bA=null;
    String[] rSN=null;
    try {
      rSN=RecordStore.listRecordStores();
    } catch (Exception e) {
    }
    if (rSN==null) return bA;
    RecordStore rS=null;
    byte[] loadedRecord=null;
    try {
      for (int a=0;a<rSN.length;a++) {
        if (rSN[a].compareTo("RedBaronRMS")!=0) continue;
        rS=RecordStore.openRecordStore("RedBaronRMS",false);
        loadedRecord=rS.getRecord(index);
        if (loadedRecord!=null) bA=new ByteArrayInputStream(loadedRecord);
        rS.closeRecordStore();
        return bA;
      }
      return bA;
    } catch (Exception e) {
      return bA;
    }
  }

  /**
   * A new store gets four empty records so that ids 1 to 4 exist and setRecord can address any of
   * them. Returns false on any failure, after trying to close the store.
   */
  private static final boolean writeRecord(int index,ByteArrayOutputStream data) {
    boolean saved=false;
    RecordStore rS=null;
    byte[] saveRecord=null;
    try {
      saveRecord=data.toByteArray();
      rS=RecordStore.openRecordStore("RedBaronRMS",true);
      if (rS.getNextRecordID()==1) {
        rS.addRecord(null,0,0);
        rS.addRecord(null,0,0);
        rS.addRecord(null,0,0);
        rS.addRecord(null,0,0);
      }
      rS.setRecord(index,saveRecord,0,saveRecord.length);
      rS.closeRecordStore();
      saved=true;
    } catch (Exception e) {
      try {
        rS.closeRecordStore();
      } catch (Exception e2) {
      }
    }
    return saved;
  }

  private static final void playMusic(String s) {
    playMusicLoop(s,true);
  }

  private static final void playMusicLoop(String path,boolean loop) {
    startPlayer(path,"audio/midi",loop);
  }

  private static final void closePlayer() {
    try {
      musicPlayer.close();
      musicPlayer=null;
    } catch (Exception e) {
    }
  }

  /**
   * 400 is Player.STARTED; a player not yet started is prefetched, set to loop forever when
   * loopMusic is set, and started. A player already playing is stopped first, and musicPlaying
   * ends true either way.
   */
  private static final void resumePlayer() {
    if (musicPlayer!=null) {
      if (musicPlaying) pausePlayer();
      if (musicPlayer.getState()!=400) {
        prefetchPlayer();
        if (loopMusic) musicPlayer.setLoopCount(-1);
        try {
          musicPlayer.start();
        } catch (Exception e) {
        }
      }
      musicPlaying=true;
    }
  }

  private static final void pausePlayer() {
    try {
      if (musicPlayer!=null) musicPlayer.stop();
    } catch (Exception e) {
    }
    musicPlaying=false;
  }

  /**
   * Creates a player for a jar resource, waits by yielding until it reports REALIZED, sets the
   * volume to 50 of 0 to 100 and registers instance for events. Any failure is swallowed and may
   * leave musicPlayer partly set up.
   */
  private static final void startPlayer(String path,String contentType,boolean loop) {
    try {
      loopMusic=loop;
      InputStream stream=Class.forName("GameMidlet").getResourceAsStream(path);
      musicPlayer=Manager.createPlayer(stream,contentType);
      musicPlayer.realize();
      while (musicPlayer.getState()!=Player.REALIZED) {
        Thread.currentThread();
        Thread.yield();
      }
      VolumeControl volume=(VolumeControl)musicPlayer.getControl("VolumeControl");
      volume.setLevel(50);
      musicPlayer.addPlayerListener(instance);
    } catch (Exception e) {
    }
  }

  /**
   * 300 is Player.PREFETCHED; the loop yields until prefetch has finished. A failed prefetch
   * returns at once.
   */
  private static final void prefetchPlayer() {
    if (musicPlayer.getState()==300) return;
    try {
      musicPlayer.prefetch();
    } catch (Exception e) {
      return;
    }
    while (musicPlayer.getState()!=300) {
      Thread.currentThread();
      Thread.yield();
    }
  }

  /**
   * The first call shows splash 0 at once because splashIndex starts at -1; later ones advance
   * every 3500 ms. An image that fails to load is skipped by recursing with a full interval.
   * Returns true only on the call after the last splash, which also resets the index for a later
   * run.
   */
  private static final boolean updateSplash(long elapsed) {
    boolean down=false;
    splashTimer+=elapsed;
    if (splashTimer>=3500||splashIndex==-1) {
      splashTimer=0;
      splashIndex++;
      if (splashIndex<splashPaths.length) {
        splashImage=null;
        try {
          splashImage=Image.createImage(splashPaths[splashIndex]);
        } catch (Exception e) {
        }
        if (splashImage==null) return updateSplash(3500);
      } else {
        splashIndex=-1;
        splashImage=null;
        down=true;
      }
    }
    return down;
  }

  /**
   * The rgb table holds one background colour per splash image, three components each, indexed by
   * splashIndex.
   */
  private static final void drawSplash(Graphics g) {
    if (splashIndex<0) return;
    g.setClip(0,0,132,176);
    int[] rgb={
      250,250,250,250,250,250,4,36,56
    };
    g.setColor(rgb[splashIndex*3+0],rgb[splashIndex*3+1],rgb[splashIndex*3+2]);
    g.fillRect(0,0,132,176);
    g.drawImage(splashImage,66,88,Graphics.HCENTER|Graphics.VCENTER);
  }

  /**
   * Must run after a font is loaded, since it encodes the space and punctuation with it; it resets
   * the word table, so every text must be loaded again afterwards.
   */
  private static final void initTextTables() {
    byte[] space=encodeText(" ");
    spaceWidth=(byte)textWidth(space);
    lineBytes=new byte[869][];
    lineWidths=new byte[869];
    punctuationWidths=new byte[punctuationChars.length];
    punctuationGlyphs=new byte[punctuationChars.length][];
    lineCount=0;
    for (int a=0;a<punctuationWidths.length;a++) {
      String aa=""+punctuationChars[a];
      punctuationGlyphs[a]=encodeText(aa);
    }
    rebuildWidths();
    lineGlyphs=new short[133][];
  }

  /**
   * Returns the 1-based index of the last matching punctuation character, or -1, so 0 is free to
   * mean no punctuation in a packed word.
   */
  private static final int punctuationIndex(char fontChar) {
    int a;
    int die=-1;
    for (a=0;a<punctuationChars.length;a++) {
      if (punctuationChars[a]==fontChar) die=a+1;
    }
    return die;
  }

  /**
   * Maps a one-character word to its offset from charFirst, or -1 when the word is longer or the
   * character lies outside the range.
   */
  private static final int singleCharIndex(String s) {
    int a=-1;
    if (s.length()==1) {
      char fit=s.charAt(0);
      a=fit-charFirst;
      if (fit<0||fit>charLast-charFirst) a=-1;
    }
    return a;
  }

  /**
   * Returns the index of an equal word already stored, otherwise appends b; the index must fit the
   * 10 bits of a packed word.
   */
  private static final int encodeLine(byte[] b) {
    int index=-1;
    for (int a=0;a<lineCount;a++) if (bytesEqual(b,lineBytes[a])) {
      index=a;
      break;
    }
    if (index==-1) {
      index=lineCount;
      lineCount++;
      lineBytes[index]=b;
    }
    return index;
  }

  private static final String readUtfOrNull(DataInputStream r) {
    String b=null;
    try {
      b=r.readUTF();
    } catch (IOException e) {
    }
    return b;
  }

  /**
   * Splits into words, each keeping its trailing space or newline; the last piece is the
   * remainder. Example: "GO NOW\nOK" gives "GO ", "NOW\n" and "OK". The array is sized from
   * delimiter counts found after index 0, and 9999999 stands for not found so the smaller of the
   * two positions can be taken.
   */
  private static String[] splitLines(String fullStr) {
    int len=0;
    int a=0;
    while (a!=-1) {
      a=fullStr.indexOf(" ",a+1);
      len++;
    }
    a=0;
    while (a!=-1) {
      a=fullStr.indexOf("\n",a+1);
      len++;
    }
    len--;
    if (len==0) len++;
    String[] straS=new String[len];
    a=0;
    int b=0;
    while (b<straS.length) {
      int p=fullStr.indexOf("\n",a);
      int s=fullStr.indexOf(" ",a);
      if (p==-1) p=9999999;
      if (s==-1) s=9999999;
      int l=s;
      if (p<s) l=p;
      l++;
      if (l==10000000) straS[b]=fullStr.substring(a);
      else {
        straS[b]=fullStr.substring(a,l);
        a=l;
      }
      b++;
    }
    return straS;
  }

  /**
   * Index 0 means no punctuation and has width 0; other indexes are 1-based.
   */
  private static final int punctuationWidth(int index) {
    byte q=0;
    if (index!=0) q=punctuationWidths[index-1];
    return q;
  }

  /**
   * A word's width is its glyphs, its trailing punctuation and one space; bit 14 marks the
   * single-character form, and other words are measured whenever their cached width is 0.
   */
  private static final int lineGlyphWidth(short l) {
    int a=l&1023;
    int b=lineWidths[a];
    if ((l&0x4000)!=0) {
      byte[] bytApp=lineBytesFor(a);
      b=textWidth(bytApp)+punctuationWidth((l&0x3c00)>>10);
      b=b+spaceWidth;
    } else if (b==0) {
      b=textWidth(lineBytes[a])+punctuationWidth((l&0x3c00)>>10);
      b=b+spaceWidth;
    }
    return b;
  }

  /**
   * Clears the cached word widths and measures each punctuation mark with the current font, so it
   * must run again after a font change.
   */
  private static final void rebuildWidths() {
    for (int a=0;a<lineWidths.length;a++) {
      lineWidths[a]=0;
    }
    for (int a=0;a<punctuationWidths.length;a++) punctuationWidths[a]=(byte)textWidth(punctuationGlyphs[a]);
  }

  /**
   * "/l" holds a count byte and that many UTF strings, each stored as glyph indices; a string with
   * a missing glyph is stored as null.
   */
  private static final void loadStrings() {
    try {
      DataInputStream dD=new DataInputStream(Class.forName("GameMidlet").getResourceAsStream("/l"));
      stringTable=new byte[dD.readByte()][];
      for (int a=0;a<stringTable.length;a++) {
        stringTable[a]=encodeText(readUtfOrNull(dD));
      }
      dD.close();
    } catch (Exception e) {
    }
  }

  // Reads a block of texts and stores each word as a packed glyph-line reference with punctuation flags
  private static final void loadLineText(int a) {
    // "/m" starts with one offset short per font page, each relative to the byte after it; the
    // page starts with one such offset per block. A block holds the first text id and a text
    // count.
    try {
      DataInputStream dD=new DataInputStream(Class.forName("GameMidlet").getResourceAsStream("/m"));
      dD.skip(2*fontPage);
      dD.skip(dD.readShort());
      dD.skip(2*a);
      dD.skip(dD.readShort());
      short len=0;
      int n=0;
      try {
        n=dD.readShort();
        len=dD.readShort();
      } catch (IOException e) {
      }
      for (int c=0;c<len;c++) {
        String b=readUtfOrNull(dD);
        String[] split=splitLines(b);
        for (int aA=0;aA<split.length;aA++) lineGlyphs[n]=new short[split.length];
        for (int aA=0;aA<split.length;aA++) {
          String line=split[aA];
          int flags=0;
          // A word ending in a newline gets bit 15; the last word of a text has no delimiter, so
          // only one character is dropped from its end.
          if (line.charAt(line.length()-1)=='\n') flags=0|0x8000;
          int sub=2;
          if (aA==split.length-1) sub=1;
          int index;
          String store;
          // Punctuation just before the delimiter goes into bits 10 to 13 and is cut off. Example:
          // "HELLO, " keeps "HELLO" with index 2 for the comma, and a final "WORLD." keeps "WORLD"
          // with index 1.
          if ((index=punctuationIndex(line.charAt(line.length()-sub)))!=-1) {
            flags|=(index<<10)&0x3c00;
            store=line.substring(0,line.length()-sub);
          } else {
            store=line.substring(0,line.length()-(sub-1));
          }
          int b1;
          int line1;
          if ((b1=singleCharIndex(store))!=-1) line1=(b1|0x4000);
          else line1=(flags|encodeLine(encodeText(store)));
          lineGlyphs[n][aA]=(short)(line1&65535);
        }
        n++;
      }
      dD.close();
      System.gc();
    } catch (Exception e) {
    }
  }

  private static final void setFontPage(int a) {
    fontPage=(byte)a;
  }

  /**
   * Greedy wrap: when a word would pass wrapWidth a new line starts and the same word is measured
   * again on it. Returns the number of lines, at least 1.
   */
  private static final int countLines(int a,int wrapWidth) {
    int ln=1;
    int width=0;
    int val=0;
    while (val<lineGlyphs[a].length) {
      width+=lineGlyphWidth(lineGlyphs[a][val]);
      if (width>wrapWidth) {
        ln++;
        width=0;
      } else val++;
    }
    return ln;
  }

  private static final void drawLine(Graphics g,int a,int xPos,int yPos,int align) {
    drawLineAligned(g,a,0,lineGlyphs[a].length,xPos,yPos,align);
  }

  /**
   * Draws words start to end-1 of text a; for centre or right alignment the total width of that
   * range shifts the start and drawing is then done left-aligned from the top.
   */
  private static final void drawLineAligned(Graphics g,int a,int start,int end,int xPos,int yPos,int align) {
    short[] theLine=lineGlyphs[a];
    int n=xPos;
    int align2=align;
    if ((align&1)!=0) {
      int x=0;
      for (int w=start;w<end;w++) x+=lineGlyphWidth(theLine[w]);
      n-=x>>1;
      align2&=~1;
    } else if ((align&8)!=0) {
      int x=0;
      for (int w=start;w<end;w++) x+=lineGlyphWidth(theLine[w]);
      n-=x;
      align2&=~8;
    }
    int align3=align2|16;
    for (int v=start;v<end;v++) {
      short id=(short)(theLine[v]&1023);
      if ((theLine[v]&0x4000)!=0) drawTextAligned(g,lineBytesFor(id),n,yPos,align3);
      else if (lineBytes[id]!=null) drawTextAligned(g,lineBytes[id],n,yPos,align3);
      // Advances by the word plus a space; punctuation is drawn so it ends at that point and then
      // another space width is added.
      n+=lineGlyphWidth(id);
      short ind;
      if ((ind=(short)((theLine[v]&0x3c00)>>10))!=0) {
        drawTextAligned(g,punctuationGlyphs[ind-1],n-punctuationWidth(ind),yPos,align3);
        n+=spaceWidth;
      }
    }
  }

  /**
   * skipLines lines are scrolled off above y and skipped; height is the height available. Returns
   * false when text remained below the area and true when all of it fit.
   */
  private static final boolean drawWrapped(Graphics g,int a,int x,int y,int wrapWidth,int height,int skipLines,int align) {
    // Lines above y, from scrolling, are measured and skipped but not drawn; each line takes the
    // line height plus spacing plus 2.
    short[] theLine=lineGlyphs[a];
    int n=x;
    int y2=y-skipLines*lineHeightTotal();
    int step=lineHeightTotal()+2;
    if ((align&1)!=0) n+=wrapWidth>>1;
    else if ((align&8)!=0) n+=wrapWidth;
    int val=0;
    int width=0;
    int str=0;
    while (val<theLine.length) {
      if ((width+=lineGlyphWidth(theLine[val]))>wrapWidth) {
        if (y2>=y) drawLineAligned(g,a,str,val,n,y2,align);
        str=val;
        width=0;
        // Stops when the following line would not fully fit in the area.
        if ((y2+=step)+step>=y+height) return false;
        continue;
      }
      val++;
    }
    if (val!=str&&y2>=y) drawLineAligned(g,a,str,val,n,y2,align);
    return true;
  }

  /**
   * lines holds pairs of text id and the extra line steps before the next text, ended by -1 in
   * either slot. Returns false when text continues below the area; otherwise it returns textDrawn,
   * which drawText sets after drawing any word, so true means everything fit and something was
   * drawn.
   */
  private static final boolean drawParagraph(Graphics g,int[] lines,int x,int y,int wrapWidth,int height,int skipLines,int align) {
    textDrawn=false;
    int n=x;
    int step=lineHeightTotal()+2;
    int y2=y-skipLines*lineHeightTotal();
    if ((align&1)!=0) n+=wrapWidth>>1;
    else if ((align&8)!=0) n+=wrapWidth;
    for (int v=0;v<lines.length&&lines[v]!=-1;v+=2) {
      int str=0;
      int width=0;
      int val=0;
      short[] theLine=lineGlyphs[lines[v]];
      if (v>0) {
        if (lines[v-1]==-1) return true;
        y2+=step*lines[v-1];
      }
      if (y2>=y+height) return false;
      while (val<theLine.length) {
        if ((width+=lineGlyphWidth(theLine[val]))>wrapWidth) {
          if (y2>=y) drawLineAligned(g,lines[v],str,val,n,y2,align);
          str=val;
          width=0;
          if ((y2+=step)>=y+height) return false;
          continue;
        }
        val++;
      }
      if (val!=str&&y2>=y&&lines[v]!=-1) {
        drawLineAligned(g,lines[v],str,val,n,y2,align);
        if ((y2+=step)>=y+height) {
          if (v+1!=lines.length&&lines[v+1]!=-1) return false;
          return textDrawn;
        }
      }
    }
    return textDrawn;
  }

  /**
   * Tests every collidable sprite of sprites against every other collidable one in others. Range
   * checks use bounds entry 0 only, when its first value is 1, with the visibility table entry for
   * its group.
   */
  private static final void collideLists(SpriteList sprites,SpriteList others) {
    // Uses count and the list cursor instead of an iterator; both lists keep their own cursor, so
    // others is reset for each tester.
    int spriteCount=sprites.count();
    int otherCount=others.count();
    sprites.resetCursor();
    for (int a=1;a<=spriteCount;a++) {
      Unit sprite=sprites.next();
      if (!sprite.collidable) continue;
      others.resetCursor();
      for (int b=1;b<=otherCount;b++) {
        Unit someSprite=others.next();
        if (someSprite==sprite||!someSprite.collidable) continue;
        if (canHitTable[sprite.collisionGroup][someSprite.collisionGroup]&&checkHit(sprite,someSprite,hitScratch)) applyHit(sprite,someSprite,0,hitScratch);
        for (int c=0;c<1;c++) {
          if (someSprite.bounds[c][0]==1&&canSeeTable[sprite.collisionGroup][someSprite.bounds[c][1]]&&checkHitRange(sprite,someSprite,(short)c,hitScratch)) applyHit(sprite,someSprite,c+1,hitScratch);
        }
      }
    }
  }

  /**
   * Row types: 0 paragraph, 1 option selector, 2 scrolling text, 3 initials entry, 4 score table,
   * 5 count selector; the three other dispatch methods use the same numbering.
   */
  private static final void dispatchDraw(Graphics g,short[] row) {
    switch (row[0]) {
    case 0:
      drawParagraphRow(g,row);
      break;
    case 1:
      drawOptionRow(g,row);
      break;
    case 2:
      drawTextScreen(g,row);
      break;
    case 3:
      drawInitials(g,row);
      break;
    case 4:
      drawScoreTable(g,row);
      break;
    case 5:
      drawCountRow(g,row);
      break;
    }
  }

  private static final void dispatchUpdate(short[] row) {
    switch (row[0]) {
    case 0:
      enterParagraphRow(row);
      break;
    case 1:
      enterOptionRow(row);
      break;
    case 2:
      enterTextScreen(row);
      break;
    case 3:
      enterInitials(row);
      break;
    case 4:
      enterScoreTable(row);
      break;
    case 5:
      enterCountRow(row);
      break;
    }
  }

  private static final void dispatchAction(short[] row) {
    switch (row[0]) {
    case 0:
      break;
    case 1:
      confirmOptionRow(row);
      break;
    case 2:
      confirmTextScreen(row);
      break;
    case 3:
      saveScore(row);
      break;
    case 4:
      leaveScoreTable(row);
      break;
    case 5:
      confirmCountRow(row);
      break;
    }
  }

  private static final void dispatchTrigger(short[] row,int xDelta,int yDelta) {
    switch (row[0]) {
    case 0:
      break;
    case 1:
      changeOptionRow(row,xDelta,yDelta);
      break;
    case 2:
      scrollTextScreen(row,xDelta,yDelta);
      break;
    case 3:
      changeInitials(row,xDelta,yDelta);
      break;
    case 4:
      scrollScoreTable(row,xDelta,yDelta);
      break;
    case 5:
      changeCountRow(row,xDelta,yDelta);
      break;
    }
  }

  /**
   * Action codes stored in option rows; 36 and unknown codes do nothing.
   */
  private static final void runAction(int a) {
    switch (a) {
    case 0:
      restartLevel();
      break;
    case 1:
      continueGame();
      break;
    case 2:
      startNewGame();
      break;
    case 3:
      selectCount(5);
      break;
    case 4:
      selectCount(4);
      break;
    case 5:
      selectCount(3);
      break;
    case 6:
      selectVariant(0);
      break;
    case 7:
      selectVariant(1);
      break;
    case 8:
      selectVariant(2);
      break;
    case 9:
      selectLevel(0);
      break;
    case 10:
      selectLevel(1);
      break;
    case 11:
      selectLevel(2);
      break;
    case 12:
      selectLevel(3);
      break;
    case 13:
      selectLevel(4);
      break;
    case 14:
      selectLevel(5);
      break;
    case 15:
      selectLevel(6);
      break;
    case 16:
      selectLevel(7);
      break;
    case 17:
      selectLevel(8);
      break;
    case 18:
      selectMode(0);
      break;
    case 19:
      selectMode(1);
      break;
    case 20:
      selectMode(2);
      break;
    case 21:
      confirmExit(true);
      break;
    case 22:
      confirmExit(false);
      break;
    case 23:
      confirmRestart(true);
      break;
    case 24:
      confirmRestart(false);
      break;
    case 25:
      confirmQuitToMenu(true);
      break;
    case 26:
      confirmQuitToMenu(false);
      break;
    case 27:
      resumeGame();
      break;
    case 28:
      resumeOrStart();
      break;
    case 29:
      setSound(true);
      break;
    case 30:
      setSound(false);
      break;
    case 31:
      selectLanguage(0);
      break;
    case 32:
      selectLanguage(1);
      break;
    case 33:
      selectLanguage(2);
      break;
    case 34:
      selectLanguage(3);
      break;
    case 35:
      selectLanguage(4);
      break;
    case 36:
      break;
    }
  }

  /**
   * Each campaign level has its own goal over counters kept by Unit, indexed by type; levels 4 and
   * 7 also need the countdown to be under one second.
   */
  private static final boolean isCampaignWon() {
    boolean done=false;
    switch (levelNumber) {
    case 0:
      if (Unit.collisionCounts[9]>=6) done=true;
      break;
    case 1:
      if (Unit.collisionCounts[6]+Unit.collisionCounts[11]>=5) done=true;
      break;
    case 2:
      if (Unit.collisionCounts[3]>=1) done=true;
      break;
    case 3:
      if (Unit.bounceCounts[7]>=1) done=true;
      break;
    case 4:
      if (levelClock/1000<=0&&Unit.collisionCounts[10]<=3) done=true;
      break;
    case 5:
      if (Unit.collisionCounts[2]>=1&&Unit.collisionCounts[11]+Unit.collisionCounts[6]>=13) done=true;
      break;
    case 6:
      if (Unit.collisionCounts[8]>=1) done=true;
      break;
    case 7:
      if (levelClock/1000<=0) done=true;
      break;
    case 8:
      if (Unit.collisionCounts[1]>=1) done=true;
      break;
    }
    return done;
  }

  /**
   * Level 3 is lost when counter 0 reaches 1 or counter 7 reaches 4; level 4 when counter 0
   * reaches 1 or counter 10 reaches 4 with at least one second left; level 6 when counter 0
   * reaches 1 or bounce counter 8 does; every other level when counter 0 reaches 1.
   */
  private static final boolean isCampaignLost() {
    boolean done=false;
    switch (levelNumber) {
    case 3:
      if (Unit.collisionCounts[0]<1&&Unit.collisionCounts[7]<4) break;
      done=true;
      break;
    case 4:
      if (Unit.collisionCounts[0]<1&&(levelClock/1000<=0||Unit.collisionCounts[10]<4)) break;
      done=true;
      break;
    case 6:
      if (Unit.collisionCounts[0]<1&&Unit.bounceCounts[8]<1) break;
      done=true;
      break;
    default:
      if (Unit.collisionCounts[0]>=1) done=true;
      break;
    }
    return done;
  }

  /**
   * Mode 0 needs enemyCount of counter 4 and mode 2 one of the chosen target type; other modes
   * never win through this check.
   */
  private static final boolean isSkirmishWon() {
    boolean done=false;
    switch (gameMode) {
    case 0:
      if (Unit.collisionCounts[4]>=enemyCount) done=true;
      break;
    case 2:
      if (Unit.collisionCounts[targetType]>=1) done=true;
      break;
    }
    return done;
  }

  private static final boolean isSkirmishLost() {
    boolean done=false;
    if (Unit.collisionCounts[0]>=1) done=true;
    return done;
  }

  private static final void updateGame(long elapsed) {
    // resumePending is set after the canvas is shown again; unless still starting up, music
    // resumes and this update uses 0 elapsed so the time away does not advance the game.
    if (resumePending) {
      if (gameState!=1) {
        onDeviceAvailable();
        resumePending=false;
        elapsed=0L;
      }
      if (gameState==7) redraw=true;
    }
    switch (gameState) {
    case 1:
      // Startup order: progress first for the language, then the font sheet with large buffers,
      // then small buffers for the text tables, strings and HUD icons, then sprite lists, scripts
      // and screen 15, ending in the splash state.
      ignoreKeys=true;
      inGame=false;
      loadProgress();
      initBuffers(2350);
      loadFont("/g",25344,7,0);
      releaseBuffers();
      System.gc();
      initBuffers(300);
      initTextTables();
      setFontPage(language);
      loadStrings();
      loadHudImages();
      setViewport(0,0,132,176);
      Soldier.enemies=new SpriteList(40);
      offscreenSoldiers=new SpriteList(10);
      visibleOthers=new SpriteList(40);
      visibleSoldiers=new SpriteList(10);
      visibleSprites=new SpriteList(50);
      targetShips=new SpriteList(25);
      for (int a=0;a<4;a++) layerLists[a]=new SpriteList(40);
      backEnabled=true;
      confirmEnabled=true;
      showIntro=true;
      loadScripts("/i");
      runScript(15);
      System.gc();
      setKeyBindings(menuKeyBindings);
      gameState=2;
      return;
    case 2:
      ignoreKeys=true;
      if (updateSplash(elapsed)) {
        gameState=6;
        return;
      }
      break;
    // Level load; the bar has 9 steps, five from advanceMenu and four from stepMenu inside
    // loadLevel.
    case 3:
      if (!isPaused(elapsed)) {
        try {
          pauseMusic();
          stopMusic();
        } catch (Exception e) {
        }
        setMenu(9);
        rightArrowImage=null;
        leftArrowImage=null;
        backIconOff=null;
        backIconOn=null;
        menuBackground=null;
        titleImage=null;
        tileSheet=null;
        System.gc();
        ignoreKeys=true;
        inGame=false;
        // Modes 0 and 2 run without a timer; mode 1 also fixes the enemy count at 3, replacing the
        // chosen count; the campaign timer comes from the level settings.
        switch (gameMode) {
        case 0:
        case 2:
          timeLimit=0L;
          showTimer=false;
          countdown=false;
          break;
        case 1:
          enemyCount=3;
          timeLimit=0L;
          showTimer=false;
          countdown=false;
          break;
        }
        if (gameMode!=3) entryMode=5;
        else entryMode=0;
        objectiveShown=false;
        winPending=false;
        losePending=false;
        lightKills=0;
        heavyKills=0;
        mediumKills=0;
        controlsLocked=false;
        player=null;
        tilePalette=-1;
        Soldier.maxChaseRange=-1;
        tutorialActive=false;
        tutorialStep=0;
        hintCount=0;
        tutorialKey=-1;
        try {
          // "/d" holds sprite records; the first count shorts after a two-short prefix of each
          // record become Unit.sequences, and spawnSoldier and spawnShip read the fields after
          // them.
          DataInputStream st=new DataInputStream(Class.forName("GameMidlet").getResourceAsStream("/d"));
          levelSprites=Unit.readSequences(st);
          st.close();
          System.gc();
        } catch (Exception e) {
        }
        advanceMenu();
        Unit.sequences=new short[levelSprites.length][][];
        for (int a=0;a<levelSprites.length;a++) {
          Unit.sequences[a]=new short[levelSprites[a].length][];
          for (int b=0;b<levelSprites[a].length;b++) {
            short count=levelSprites[a][b][0];
            Unit.sequences[a][b]=new short[count];
            System.arraycopy(levelSprites[a][b],2,Unit.sequences[a][b],0,count);
          }
        }
        // Its record decides whether it becomes player; the steps below require player to be set.
        spawnSoldier(1,16,80);
        Unit.pool.remove(Unit.placeholder=Ship.spawn(257));
        if (levelNumber==7||gameMode!=3) Soldier.dirty=true;
        advanceMenu();
        // Each variant picks a tile palette: variant 1 chunk 2, variant 2 chunk 4, otherwise chunk
        // 3.
        if (gameMode==3) levelVariant=levelVariants[levelNumber];
        switch (levelVariant) {
        case 1:
          tilePalette=2;
          break;
        case 2:
          tilePalette=4;
          break;
        default:
          tilePalette=3;
          break;
        }
        loadLevel(levelNumber,entryMode,9);
        // Map size in pixels, 16 per cell; updateView and spawnRandom keep within it.
        levelWidth=mapCols*16;
        levelHeight=mapRows*16;
        initSlotAnims();
        buildTileReplacements();
        if (gameMode==3) {
          tutorialActive=true;
          tutorialTimer=0L;
        }
        // The font sheet is rebuilt with the variant's palette, which needs the large buffers;
        // small buffers are restored afterwards for later loads.
        releaseBuffers();
        initBuffers(2350);
        if (levelVariant==1) reloadGlyphAt(0,5);
        else reloadGlyphAt(0,7);
        releaseBuffers();
        initBuffers(300);
        player.state=7;
        // Starts at a third of its base speed; example: base 60 gives 19 with integer division.
        player.cruiseSpeed=player.baseSpeed*33/100;
        player.collidable=false;
        player.slowing=true;
        player.savedBounce=player.bounces;
        player.dodging=true;
        player.bounces=false;
        player.engaged=true;
        levelClock=timeLimit;
        switch (gameMode) {
        case 0:
        case 1:
        case 2:
          spawnRandom();
          break;
        }
        advanceMenu();
        // Records are only needed while spawning, so they are freed here.
        levelSprites=null;
        Unit.sequences=null;
        allSprites=Unit.getPool();
        setKeyBindings(gameKeyBindings);
        centerView(player.spawnPoint[0],player.spawnPoint[1]);
        int spriteCount=allSprites.count();
        if (gameMode==3) {
          // In squad mode 2 the enemies list gets the player's team ships of squadType, or of any
          // type when it is -1, and opposing soldiers without a command look for their nearest
          // target once.
          if (Soldier.squadMode==2) {
            Soldier.enemies.clear();
            allSprites.resetCursor();
            for (int b=1;b<=spriteCount;b++) {
              Unit s;
              if ((s=allSprites.next()).isShip&&s.team==player.team&&(squadType==-1||s.unitType==squadType)) Soldier.enemies.add(s);
            }
            allSprites.resetCursor();
            for (int b=1;b<=spriteCount;b++) {
              Unit s;
              if ((s=allSprites.next()).isSoldier&&s.team!=player.team&&((Soldier)s).role!=0&&!((Soldier)s).hasCommand
                  &&s.state!=11) {
                ((Soldier)s).findNearestTarget();
              }
            }
          }
          if (Soldier.squadMode==1) {
            Unit leader=Soldier.findCommander(1);
            for (Unit s=allSprites.first();leader!=null&&s!=null;s=allSprites.next()) {
              if (s.isSoldier&&s.team==leader.team&&((Soldier)s).role!=0) ((Soldier)s).setTarget(leader);
            }
          }
        }
        advanceMenu();
        // Sorting every sprite into its layer here gives the first frame something to draw before
        // the visible-only rebuild in state 4.
        allSprites.resetCursor();
        for (int a=1;a<=spriteCount;a++) {
          Unit s=allSprites.next();
          layerLists[s.layer].add(s);
        }
        canSeeTable[1][1]=true;
        canSeeTable[1][2]=true;
        canSeeTable[2][3]=true;
        inGame=true;
        advanceMenu();
        gameState=5;
      }
      return;
    // The first play frame falls through to state 4 with zero elapsed and starts a 1.5-second
    // delay during which game time does not advance.
    case 5:
      gameState=4;
      elapsed=0L;
      startDelayActive=true;
    case 4:
      {
        // A pause requested by onHide opens the pause menu here on the update thread.
        if (pauseRequested) {
          openPauseMenu();
          pauseRequested=false;
        }
        boolean paused=isPaused(elapsed);
        if (startDelayActive) {
          startDelay=(int)(startDelay+elapsed);
          if (startDelay>1500) {
            startDelay=0;
            startDelayActive=false;
          } else elapsed=0L;
        }
        if (paused) elapsed=0L;
        ignoreKeys=paused;
        // The countdown stops at 0; otherwise the clock counts up.
        if (countdown) {
          levelClock-=elapsed;
          if (levelClock<=0L) levelClock=0L;
        } else levelClock+=elapsed;
        updatePlayer(elapsed);
        // While the player is recoiling from a hit, blinkHidden toggles every 75 ms and hides the
        // cooldown bar in drawHud.
        if (player.recoiling&&player.justHit) {
          blinkTimer=(int)(blinkTimer+elapsed);
          if (blinkTimer>=75) {
            blinkTimer=0;
            blinkHidden=!blinkHidden;
          }
        } else {
          blinkTimer=0;
          blinkHidden=false;
        }
        SpriteList p=allSprites;
        int unused=0;
        Soldier.adjustAttachedSpeeds();
        p.update(elapsed);
        int sA=p.count();
        visibleSprites.clear();
        visibleOthers.clear();
        visibleSoldiers.clear();
        offscreenSoldiers.clear();
        targetShips.clear();
        p.resetCursor();
        // On-screen sprites go to the visible lists split by soldier or not; off-screen soldiers
        // outside states 8 to 11 get edge markers; targetable enemy ships are collected
        // separately.
        for (int b=1;b<=sA;b++) {
          Unit s;
          if ((s=p.next()).isOnScreen()) {
            visibleSprites.add(s);
            if (s.isSoldier) visibleSoldiers.add(s);
            else visibleOthers.add(s);
          } else if (s.isSoldier&&s.state!=9&&s.state!=11&&s.state!=10&&s.state!=8) offscreenSoldiers.add(s);
          if (s.isShip&&s.team!=player.team&&((Ship)s).targetable) targetShips.add(s);
        }
        for (int b=0;b<4;b++) layerLists[b].clear();
        int visibleCount=visibleSprites.count();
        visibleSprites.resetCursor();
        for (int b=1;b<=visibleCount;b++) {
          Unit s2=visibleSprites.next();
          layerLists[s2.layer].add(s2);
        }
        // Collisions are tested only between visible sprites.
        collideLists(visibleSoldiers,visibleSprites);
        Soldier.updateSlots(elapsed);
        if (player.state!=8) updateView();
        applyScroll();
        // A loss is checked first; a skirmish win ends the level at once, while a campaign win
        // only shows message 107 once.
        if (isLevelLost()&&gameState!=8) levelFailed();
        else if (isLevelWon()&&gameState!=8) {
          if (gameMode!=3) levelComplete();
          else if (!objectiveShown) {
            if (countdown) showTimer=false;
            showMessage(107);
            objectiveShown=true;
          }
        }
        // On levels 0 to 2 of the campaign, hints 100 and 101 appear when energy falls to half or
        // less; both can follow one another, and the return skips the tutorial for that frame.
        if ((levelNumber==0||levelNumber==1||levelNumber==2)&&hintCount<=1&&player.energy<=player.maxEnergy/2&&gameMode==3) {
          setMessage(100+hintCount,true);
          hintCount++;
          return;
        }
        if (tutorialActive&&!paused) {
          updateTutorial(elapsed);
          return;
        }
        break;
      }
    // Menu load: on a first run only text blocks 0, 6 and 3 are read and screen 16 opens;
    // otherwise all texts load once.
    case 6:
      ignoreKeys=true;
      if (!isPaused(elapsed)) {
        if (!firstRun) loadAllTexts(false);
        else {
          setMenu(3);
          loadLineText(0);
          advanceMenu();
          loadLineText(6);
          advanceMenu();
          loadLineText(3);
          advanceMenu();
        }
        if (firstRun) runScript(16);
        // The pause menu, screen 9, draws over the game and needs no background image.
        if (screenIndex!=9) {
          setKeyBindings(menuKeyBindings);
          if (screenStyle==1) {
            loadMenuBackground();
            if (screenIndex==21) {
              // + binds tighter than << here, so each term is twice (line height total + 2). The
              // subtraction leaves the number of lines that do not fit the visible area. Example:
              // total 8 gives a 90-pixel area, 9 lines; a 14-line text gives 5.
              scrollStart=countLines(scrollStart,104)-((176-(34+(lineHeightTotal()+2<<1))-16)/(lineHeightTotal()+2)*(lineHeightTotal()+2)
                  -(lineHeightTotal()+2))/(lineHeightTotal()+2);
              if (scrollStart<0) scrollStart=0;
            }
          } else loadMenuScreen();
        }
        gameState=7;
        return;
      }
      break;
    case 7:
      {
        boolean paused2;
        if (paused2=isPaused(elapsed)) {
          elapsed=0L;
          redraw=true;
        }
        ignoreKeys=paused2;
        updateScripts(elapsed);
        return;
      }
    // A message needs both 700 ms and a key press to close; a pending win or loss is then handled.
    case 8:
      ignoreKeys=false;
      messageTimer-=elapsed;
      if (keyCount>0&&messageTimer<=0L) {
        messageTimer=0L;
        clearKeys();
        gameState=4;
        if (tutorialActive) updateTutorial(0L);
        if (winPending) {
          winPending=false;
          onLevelWon();
        }
        if (losePending) {
          gameState=6;
          stopGame();
          pauseMusic();
          stopMusic();
          // Modes 0 and 2 go straight to screen 25; mode 1 and the campaign score the game and
          // open high-score entry, screen 17, when the total ranks, otherwise screen 1.
          if (gameMode!=3&&gameMode!=1) {
            inGame=false;
            gameState=6;
            screenStyle=0;
            runScript(25);
            return;
          }
          loadScores();
          levelScore=computeScore();
          totalScore+=levelScore;
          scoreRow=rankFor(totalScore,levelClock);
          returnToSummary=true;
          screenStyle=-1;
          if (scoreRow!=-1) runScript(17);
          else runScript(1);
          inGame=false;
          return;
        }
      }
      break;
    case 10:
      initTextTables();
      ignoreKeys=true;
      releaseBuffers();
      releaseOffscreenAndClear();
      System.gc();
      GameMidlet.exitApp();
      return;
    case 14:
      return;
    // Unknown states restart from startup.
    default:
      gameState=1;
      break;
    }
  }

  /**
   * After a suspension, the next update resumes music and ignores the time away; the redraw flag
   * makes a menu screen paint again.
   */
  private static final void onShow() {
    if (suspended) resumePending=true;
    redraw=true;
    clearKeys();
  }

  /**
   * A hide during level load or play asks for the pause menu at the next update.
   */
  private static final void onHide() {
    if (gameState==1) return;
    clearKeys();
    if (gameState==3||gameState==5||gameState==4) pauseRequested=true;
  }

  public final void playerUpdate(Player p,String event,Object data) {
    onPlayerEvent(p,event,data);
  }

  /**
   * The campaign advances up to level 9, shows the result and saves; other modes go to the score
   * screen, remembering to come back to the summary.
   */
  private static final void onLevelWon() {
    stopGame();
    pauseMusic();
    stopMusic();
    screenStyle=-1;
    inGame=false;
    if (gameMode==3) {
      campaignLevel++;
      if (campaignLevel>9) campaignLevel=9;
      showLevelResult();
      saveProgress();
      return;
    }
    returnToSummary=true;
    runScript(23);
  }

  /**
   * With a countdown the clock is turned into time used: limit 120000 with 45000 left becomes
   * 75000, which computeScore charges at 10 points per second.
   */
  public static final void levelComplete() {
    if (countdown) {
      countdown=false;
      levelClock=timeLimit-levelClock;
    }
    winPending=true;
    playCompleteMusic();
    showMessage(110);
  }

  public static final void levelFailed() {
    if (countdown) {
      countdown=false;
      levelClock=timeLimit-levelClock;
    }
    losePending=true;
    playFailMusic();
    showMessage(111);
  }

  private static final boolean isLevelWon() {
    int unused=0;
    boolean done;
    if (gameMode==3) done=isCampaignWon();
    else done=isSkirmishWon();
    return done;
  }

  private static final boolean isLevelLost() {
    int unused=0;
    boolean done;
    if (gameMode==3) done=isCampaignLost();
    else done=isSkirmishLost();
    return done;
  }

  /**
   * Sprite.suspended is set around the teardown so sprites are not processed while the level is
   * released.
   */
  private static final void stopGame() {
    Sprite.suspended=true;
    resetLevel();
    if (Unit.placeholder!=null) Unit.placeholder.reset(true);
    Unit.placeholder=null;
    Unit.releaseAll();
    Soldier.resetStatics();
    clearTileReplacements();
    Sprite.suspended=false;
    System.gc();
  }

  private static final void showMessage(int id) {
    setMessage(id,false);
  }

  /**
   * Messages switch to state 8 and stay at least 700 ms; overHud keeps the HUD drawn under the
   * box.
   */
  private static final void setMessage(int id,boolean overHud) {
    clearKeys();
    messageOverHud=overHud;
    messageId=id;
    gameState=8;
    messageTimer=700L;
  }

  private static final void initSlotAnims() {
    for (int c=0;c<3;c++) {
      if (Soldier.frameSlots[c]==null) Soldier.frameSlots[c]=Sprite.createSprite(2);
      if (Soldier.altFrameSlots[c]==null) Soldier.altFrameSlots[c]=Sprite.createSprite(4);
    }
  }

  /**
   * The orange rectangle shows the playfield inside borderMargin in screen coordinates; a message
   * box replaces the markers and HUD while state 8 shows one.
   */
  private static final void drawGame(Graphics g) {
    paintScroll(g);
    g.setClip(0,0,132,176);
    int x=viewX+borderMargin+scrollX;
    int y=viewY+borderMargin+scrollY;
    g.setStrokeStyle(Graphics.SOLID);
    g.setColor(255,125,0);
    g.drawRect(x,y,levelWidth-2*borderMargin,levelHeight-2*borderMargin);
    drawSpriteLists(g,0,3);
    if (gameState==8) {
      if (messageId!=-1) {
        if (messageOverHud) drawHud(g);
        drawMessageBox(g,messageId,0,44,132,44);
        return;
      }
    } else {
      drawEnemyMarkers(g);
      drawHud(g);
    }
  }

  /**
   * Soldier slots are rendered just before layer 1.
   */
  private static final void drawSpriteLists(Graphics g,int a,int b) {
    for (int c=a;c<=b;c++) {
      if (c==1) Soldier.renderSlots(g);
      layerLists[c].paint(g);
    }
  }

  /**
   * In state 7 a frame is painted only when redraw is set. A confirm does not take this lock: it
   * can repaint through serviceRepaints, which waits for this paint.
   */
  private static synchronized void paintFrame(Graphics g) {
    switch (gameState) {
    case 1:
    case 3:
    case 6:
    case 9:
      if (!isTransitioning(g)) {
        g.setClip(0,0,132,176);
        g.setColor(backgroundColor());
        g.fillRect(0,0,132,176);
        drawLoadingScreen(g);
        return;
      }
      break;
    case 2:
      if (!isTransitioning(g)) {
        drawSplash(g);
        return;
      }
      break;
    case 4:
    case 8:
      if (!isTransitioning(g)) drawGame(g);
      break;
    case 7:
      if (!isTransitioning(g)) {
        if (redraw) {
          drawScripts(g);
          redraw=false;
        }
        return;
      }
      break;
    }
  }

  /**
   * Puts world point (a,b) at the viewport centre, then clamps to the level via updateView and
   * applies the move at once.
   */
  private static final void centerView(int a,int b) {
    scrollX=-(a-viewWidth/2);
    scrollY=-(b-viewHeight/2);
    updateView();
    applyScroll();
  }

  /**
   * Queues the scroll that would put the player at the anchor, clamped so the view never leaves
   * the level. Example: scrollX -100 and player x 250 give mX 84, moving the view's left edge to
   * 184.
   */
  private static final void updateView() {
    int wMidPC=viewAnchorX*132/viewAnchorXDiv;
    int hMidPC=viewAnchorY*176/viewAnchorYDiv;
    int mX=player.posX-(-scrollX+wMidPC);
    int mY=player.posY-(-scrollY+hMidPC);
    // -(scrollX - mX) is the new left edge; past levelWidth - 132 it is pinned there, below 0
    // pinned at 0, and the same for y with 176.
    if (-(scrollX-mX)>levelWidth-132) mX=levelWidth-132+scrollX;
    if (scrollX-mX>0) mX=scrollX;
    if (-(scrollY-mY)>levelHeight-176) mY=levelHeight-176+scrollY;
    if (scrollY-mY>0) mY=scrollY;
    addDrag(mX,mY);
  }

  public static final int sinDegrees(int degrees) {
    return cosDegrees(90-degrees);
  }

  // Cosine scaled by 1000, looked up in 2-degree steps
  public static final int cosDegrees(int degrees) {
    // Odd degrees fall to the even entry below. Example: 120 folds to 30 in the second quadrant
    // and returns -cosTable[30], -500.
    degrees=degrees%360;
    if (degrees<0) degrees+=360;
    if (degrees<90) return cosTable[degrees/2];
    else if (degrees<180) {
      degrees=degrees-90;
      return -cosTable[(90-degrees)/2];
    } else if (degrees<270) return -cosTable[(degrees-180)/2];
    else return cosTable[(90-(degrees-270))/2];
  }

  /**
   * Angle of vector (a, b) in degrees from 0 to 358, in 2-degree steps: the first table entry
   * whose squared cosine does not exceed a²/(a²+b²) gives the angle, then signs fold it into the
   * other quadrants. Example: (1,1) gives 500, first met at entry 23, so 46. (0, b>0) gives 90.
   */
  public static final int angleOf(int a,int b) {
    if (a==0&&b==0) return 0;
    if (b<0) return 360-angleOf(a,-b);
    if (a<0) return 180-angleOf(-a,b);
    int deg=0;
    long x=1000*a*a/(a*a+b*b);
    for (int c=0;c<cosTable.length;c++) if (x>=cosTable[c]*cosTable[c]/1000) {
      deg=c*2;
      break;
    }
    return deg;
  }

  /**
   * A count byte then that many big-endian ints; null on a read error.
   */
  public static final int[] readIntArray(DataInputStream d) {
    int[] num=null;
    try {
      num=new int[d.readUnsignedByte()];
      for (int a=0;a<num.length;a++) num[a]=d.readInt();
    } catch (IOException e) {
    }
    return num;
  }

  /**
   * Returns a stream positioned at entry b of the file's leading offset table, with offsets
   * counted from the end of that table; null when the resource cannot be read.
   */
  public static final DataInputStream openAt(String a,int b) {
    DataInputStream d=null;
    try {
      d=new DataInputStream(Class.forName("GameMidlet").getResourceAsStream(a));
      long offset=readIntArray(d)[b];
      d.skip(offset);
    } catch (Exception e) {
    }
    return d;
  }

  private static final void resetFlow() {
    resumeGame();
  }

  private static final boolean checkHit(Unit attacker,Unit target,short[] result) {
    return false;
  }

  /**
   * bounds entry: [2] and [3] are how far the sector reaches below and above the target's angle,
   * [4] and [5] the minimum and maximum distance. The bearing is from the target to the attacker
   * with y pointing up; the window is shifted by 360 when it wraps. Example: angle 350 with both
   * 20 gives 330 to 370, so bearing 5 counts as 365.
   */
  private static final boolean checkHitRange(Unit attacker,Unit target,short bounds,short[] result) {
    short aX=attacker.posX;
    short aY=attacker.posY;
    short oX=target.posX;
    short oY=target.posY;
    short oBW=target.bounds[bounds][2];
    short oBH=target.bounds[bounds][3];
    short oAW=target.bounds[bounds][4];
    short oAH=target.bounds[bounds][5];
    int xDiff=oX-aX;
    int yDiff=oY-aY;
    boolean hit=false;
    if (xDiff*xDiff+yDiff*yDiff<=oAH*oAH&&xDiff*xDiff+yDiff*yDiff>=oAW*oAW) {
      short gl=(short)angleOf(attacker.posX-target.posX,target.posY-attacker.posY);
      int sX=target.angle+oBH;
      int sY=target.angle-oBW;
      int m=gl;
      if (sX>360&&m<sY) m+=360;
      else if (sY<0&&m>sX) m-=360;
      if (m>=sY&&m<=sX) hit=true;
    }
    return hit;
  }

  /**
   * Only range hits, bounds 1 and above, call onHit.
   */
  private static final void applyHit(Unit attacker,Unit target,int bounds,short[] result) {
    if (bounds!=0) target.onHit(attacker);
  }

  /**
   * Enemies appear inside the border margin horizontally and in the upper half vertically; masking
   * with 0x7fffffff keeps nextInt non-negative before the modulo. Example: height 320 and margin
   * 20 give y from 20 to 160.
   */
  private static final void spawnRandom() {
    for (int a=0;a<enemyCount;a++) {
      int x=borderMargin+(random.nextInt()&0x7fffffff)%(levelWidth-borderMargin-borderMargin+1);
      int y=borderMargin+(random.nextInt()&0x7fffffff)%((levelHeight-2*borderMargin)/2+borderMargin-borderMargin+1);
      int angle=0+(random.nextInt()&0x7fffffff)%360;
      spawnSoldier(6,x,y).angle=(short)angle;
    }
    if (extraEnemyType!=-1) {
      int x=0+(random.nextInt()&0x7fffffff)%(levelWidth-0+1);
      int y=0+(random.nextInt()&0x7fffffff)%(levelHeight/2-0+1);
      int angle=0+(random.nextInt()&0x7fffffff)%360;
      spawnSoldier(extraEnemyType,x,y).angle=(short)angle;
    }
  }

  // Draws red arrows at the screen edge for soldiers that are off screen
  private static final void drawEnemyMarkers(Graphics g) {
    // Markers stay below the kills icon and above the bottom bars; x is clamped to 4..128.
    int minY=5+killsIcon.getHeight()+3;
    int maxY=171-hudBarHeight-4-3;
    int unusedA=0;
    int unusedB=0;
    int dA=offscreenSoldiers.count();
    offscreenSoldiers.resetCursor();
    for (int a=1;a<=dA;a++) {
      Unit s;
      int x;
      if ((x=(s=offscreenSoldiers.next()).posX- -scrollX)>128) x=128;
      else if (x<4) x=4;
      int y;
      if ((y=s.posY- -scrollY)>maxY) y=maxY;
      else if (y<minY) y=minY;
      // Corners point up or down, side edges left or right; a marker on neither edge keeps the
      // direction of the previous one.
      if (x==4) {
        if (y==minY) markerDirection=0;
        else if (y==maxY) markerDirection=1;
        else markerDirection=2;
      } else if (x==128) {
        if (y==minY) markerDirection=0;
        else if (y==maxY) markerDirection=1;
        else markerDirection=3;
      } else if (y==minY) markerDirection=0;
      else if (y==maxY) markerDirection=1;
      drawArrow(g,x,y,markerDirection,255,0,0);
    }
  }

  /**
   * Bottom row: health bar, then shield icon and energy bar in the campaign; on the right the
   * cooldown bar, out of 240, and the ammo count. Top: kills and, when enabled, the clock as
   * mm:ss, where 75000 ms shows 01:15. The width of glyph 0 sizes the right-hand layout.
   */
  private static final void drawHud(Graphics g) {
    g.setClip(0,0,132,176);
    int unusedA=0;
    int unusedB=0;
    g.drawImage(energyIcon,5,171,Graphics.BOTTOM|Graphics.LEFT);
    int x=5+(energyIcon.getWidth()+2);
    drawBar(g,false,player.health*100/player.maxHealth,100,x,171-hudBarHeight,6,hudBarHeight,(short)1);
    x+=11;
    if (gameMode==3) g.drawImage(shieldIcon,x,171,Graphics.BOTTOM|Graphics.LEFT);
    int x2=x+(shieldIcon.getWidth()+2);
    if (gameMode==3) drawBar(g,false,player.energy*100/player.maxEnergy,100,x2,171-hudBarHeight,6,hudBarHeight,(short)1);
    byte scale=glyphMetrics[0][0];
    int x3=127-fuelIcon.getWidth()-ammoIcon.getWidth()-5-6-4-2*scale;
    g.drawImage(fuelIcon,x3,171,Graphics.BOTTOM|Graphics.LEFT);
    int x4=x3+(fuelIcon.getWidth()+2);
    if (!blinkHidden) drawBar(g,false,player.cooldown*100/240,100,x4,171-hudBarHeight,6,hudBarHeight,(short)1);
    x4+=11;
    if (gameMode==3) g.drawImage(ammoIcon,x4,171,Graphics.BOTTOM|Graphics.LEFT);
    int x5=x4+(ammoIcon.getWidth()+2);
    if (gameMode==3) drawNumber(g,player.bulletsLeft,x5,171,36);
    g.setClip(0,0,132,176);
    g.drawImage(killsIcon,5,5,Graphics.TOP|Graphics.LEFT);
    int x6=5+(killsIcon.getWidth()+2);
    drawString(g,new StringBuffer().append("X").append(heavyKills+mediumKills+lightKills).toString(),x6,5,20);
    if (showTimer) {
      int x7=127-scale*5;
      int min=(int)(levelClock/60000L);
      int sec=(int)(levelClock%60000L/1000L);
      String minS="";
      String secS="";
      if (min<10) minS="0";
      String minA=new StringBuffer().append(minS).append(min).toString();
      if (sec<10) secS="0";
      String secA=new StringBuffer().append(secS).append(sec).toString();
      drawString(g,new StringBuffer().append(minA).append(":").append(secA).toString(),x7,5,20);
    }
    g.setClip(0,0,132,176);
  }

  /**
   * Records 0 to 4 of resource "/98", all with palette chunk 3; the bars take the fuel icon's
   * height.
   */
  private static final void loadHudImages() {
    try {
      int a=0;
      energyIcon=loadImage((short)25090,(byte)3,null,(byte)0);
      shieldIcon=loadImage((short)25092,(byte)3,null,(byte)0);
      fuelIcon=loadImage((short)25089,(byte)3,null,(byte)0);
      killsIcon=loadImage((short)25091,(byte)3,null,(byte)0);
      ammoIcon=loadImage((short)25088,(byte)3,null,(byte)0);
      hudBarHeight=fuelIcon.getHeight();
    } catch (Exception e) {
    }
  }

  public static final int[] tileCoords(int wX,int wY) {
    int[] coords=new int[2];
    coords[0]=wX/16;
    coords[1]=wY/16;
    return coords;
  }

  // Creates a soldier and fills it from its sprite sheet record
  private static final Soldier spawnSoldier(int type,int x,int y) {
    try {
      Soldier soldier=Soldier.obtain(type);
      short[] q;
      int i=(q=levelSprites[0][soldier.frameIndex])[0]+2-1;
      soldier.setSpawnPoint(x,y);
      soldier.setOffset(x,y);
      i++;
      int isPlayer=q[i]==1?1:0;
      soldier.targetable=q[++i]==1;
      i++;
      soldier.unitType=q[i];
      if (soldier.unitType==7) soldier.targetable=true;
      i++;
      boolean highLayer=q[i]==1;
      soldier.setHighLayer(highLayer);
      i++;
      soldier.health=q[i];
      i++;
      soldier.power=q[i];
      i++;
      soldier.collisionGroup=q[i];
      i++;
      soldier.turnRate=q[i];
      i++;
      soldier.speed=q[i];
      i++;
      soldier.angle=q[i];
      i++;
      soldier.setTeam(q[i]);
      i++;
      soldier.attackStyle=q[i];
      soldier.loadAnims();
      soldier.autoAim=q[++i]==1;
      soldier.flashing=q[++i]==1;
      soldier.slowing=q[++i]!=1;
      soldier.collidable=q[++i]==1;
      i++;
      soldier.watch(q[i]);
      soldier.dodges=q[++i]==1;
      soldier.setComboActive(q[++i]==1);
      if (isPlayer!=0) {
        i++;
        soldier.role=0;
      } else {
        i++;
        soldier.assignRole(q[i]);
      }
      i++;
      soldier.commandable=q[i]==1;
      i++;
      // Delays are stored in seconds; a delay or a trigger number of 1 or more puts the soldier on
      // hold.
      soldier.spawnDelay=q[i]*1000;
      i++;
      soldier.watchedSlot=q[i]-1;
      if (soldier.spawnDelay>0L||soldier.watchedSlot>=0) soldier.hold();
      i++;
      soldier.setWeapon(q[i]);
      i++;
      soldier.setAmmo(q[i]);
      i++;
      soldier.bounces=q[i]==1;
      i++;
      int reserved=0;
      i++;
      soldier.setTimer(q[i]);
      soldier.patrols=q[++i]==1;
      if (q[++i]==1) {
        i++;
        short frontX=q[i];
        i++;
        short frontY=q[i];
        i++;
        short width=q[i];
        i++;
        soldier.setRect(frontX,frontY,width,q[i]);
        soldier.collidable=true;
      }
      // Outside the campaign timers and ammo are turned off.
      if (gameMode!=3) {
        soldier.setTimer(-1);
        soldier.setAmmo(0);
      }
      soldier.defaultGroup=soldier.collisionGroup;
      // A new player releases the previous one; the player draws on layer 2, high units on 3,
      // others on 1.
      if (isPlayer!=0) {
        if (player!=null) player.release();
        player=soldier;
        player.playerControlled=true;
        soldier.engaged=true;
      } else soldier.engaged=false;
      soldier.maxHealth=soldier.health;
      if (isPlayer!=0) soldier.layer=2;
      else if (highLayer) soldier.layer=3;
      else soldier.layer=1;
      soldier.posX=soldier.offsetX;
      soldier.posY=soldier.offsetY;
      if (soldier.attackStyle>1) soldier.setComboActive(true);
      soldier.cruiseSpeed=soldier.speed;
      soldier.baseSpeed=soldier.speed;
      soldier.animation.restart();
      soldier.watch(-1);
      return soldier;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Same layout rule as spawnSoldier, with the ship record in levelSprites[1]; ships draw on layer
   * 0 and remember their start position.
   */
  private static final Ship spawnShip(int type,int x,int y) {
    try {
      Ship ship=Ship.spawn(type);
      short[] q;
      int i=(q=levelSprites[1][ship.frameIndex])[0]+2-1;
      ship.setOffset(x,y);
      i++;
      ship.targetable=q[i]==1;
      i++;
      ship.unitType=q[i];
      i++;
      ship.power=q[i];
      i++;
      ship.speed=q[i];
      i++;
      ship.angle=q[i];
      i++;
      ship.setTeam(q[i]);
      if (q[++i]==1) ship.anchor();
      i++;
      ship.offsetX+=q[i];
      i++;
      ship.offsetY+=q[i];
      i++;
      i++;
      ship.currentAnimation=q[i];
      i++;
      ship.sweepsAim=q[i]==1;
      ship.blinking=q[++i]==1;
      i++;
      ship.hitChance=q[i];
      ship.drifting=q[++i]!=1;
      ship.explodes=q[++i]==1;
      if (q[++i]==1) {
        i++;
        long fType=q[i];
        i++;
        short angle=q[i];
        i++;
        short sA=q[i];
        i++;
        short aW=q[i];
        i++;
        ship.configure(fType,angle,sA,aW,q[i]);
      }
      ship.animation.restart();
      ship.layer=0;
      ship.posX=ship.offsetX;
      ship.posY=ship.offsetY;
      ship.startX=ship.posX;
      ship.startY=ship.posY;
      return ship;
    } catch (Exception e) {
      return null;
    }
  }

  private static void spawnFromEntry(int branch,int row,int x,int y,DataInputStream data,int group) {
    try {
      // Map rows are stored bottom-up, and units are placed at cell centres. Example: x 2, y 0 on
      // a 20-row map gives (40, 312).
      int realY=mapRows-y-1;
      if (branch==0) {
        // Group 5 still reads the entry's shorts so the stream stays aligned for the next entry.
        if (group==5) {
          data.readShort();
          data.readShort();
          data.readShort();
          data.readShort();
          data.readShort();
          data.readShort();
          data.readShort();
        } else {
          Soldier soldier;
          (soldier=spawnSoldier(row,16*x+8,16*realY+8)).health=data.readShort();
          soldier.maxHealth=soldier.health;
          soldier.angle=data.readShort();
          // Delays are stored in seconds and trigger numbers one higher than watchedSlot; a delay
          // above 0 or a trigger of 1 or more puts the soldier on hold.
          soldier.spawnDelay=data.readShort()*1000;
          soldier.watchedSlot=data.readShort()-1;
          if (soldier.spawnDelay>0L||soldier.watchedSlot>=0) soldier.hold();
          soldier.setWeapon(data.readShort());
          soldier.setAmmo(data.readShort());
          soldier.setTimer(data.readShort());
          if (gameMode!=3) {
            soldier.setTimer(-1);
            soldier.setAmmo(0);
          }
        }
      } else if (branch==1) {
        if (group==5) {
          data.readShort();
          data.readShort();
          data.readShort();
          data.readShort();
          data.readShort();
        } else {
          Ship ship;
          (ship=spawnShip(row,16*x+8,16*realY+8)).power=data.readShort();
          ship.offsetX+=data.readShort();
          ship.offsetY+=data.readShort();
          data.readShort();
          ship.fireInterval=data.readShort();
          ship.posX=ship.offsetX;
          ship.posY=ship.offsetY;
          ship.startX=ship.posX;
          ship.startY=ship.posY;
        }
      }
    } catch (Exception e) {}
  }

  /**
   * details: [0] chase range in tiles (campaign only, -1 none), [1] to [4] movement bounds in
   * tiles with the max tiles inclusive, [5] spawn side, [6] border margin, [7] squad mode, [8]
   * squad type and [9] time limit in seconds. Example: [2] = 9 gives maxX 160.
   */
  private static void applyLevelSettings(short[] details) {
    int index=0;
    if (gameMode==3) {
      short from;
      if ((from=details[0])>-1) Soldier.maxChaseRange=16*from+8;
      else Soldier.maxChaseRange=-1;
    }
    Soldier.minX=(short)(16*details[1]);
    Soldier.maxX=(short)(16*details[2]+16);
    Soldier.minY=(short)(16*details[3]);
    Soldier.maxY=(short)(16*details[4]+16);
    Soldier.spawnSide=details[5];
    borderMargin=details[6];
    if (gameMode==3) {
      Soldier.setSquadMode(details[7]);
      squadType=details[8];
      short time;
      if ((time=details[9])>0) {
        timeLimit=time*1000;
        showTimer=true;
        countdown=true;
        return;
      }
      timeLimit=0L;
      showTimer=false;
      countdown=false;
      return;
    }
    Soldier.setSquadMode(0);
    squadType=-1;
  }

  private static byte[] lineBytesFor(int index) {
    return null;
  }

  private static final void reloadGlyphAt(int slot,int palette) {
    reloadGlyph(slot,palette);
  }

  /**
   * Keys 1 and 2 cancel out when held together; pressing the key the tutorial waits for zeroes its
   * timer so the next hint shows at once. Key 21 also reaches performAction, since only 1 and 2
   * are held back.
   */
  private static final void updatePlayer(long elapsed) {
    player.saveFacing();
    if (!controlsLocked&&!player.dodging) {
      int right=0;
      int left=0;
      int unused=0;
      for (int a=0;a<keyCount&&!controlsLocked;a++) {
        int k=keyQueue[a];
        if (tutorialActive&&k==tutorialKey) {
          tutorialTimer=0L;
          tutorialKey=-1;
        }
        if (k==1) right=1;
        else if (k==2) left=1;
        else player.performAction(keyQueue[a],elapsed);
        if (keyQueue[a]==21) openPauseMenu();
      }
      if (left!=0&&right==0) player.performAction(2,elapsed);
      if (right!=0&&left==0) player.performAction(1,elapsed);
    } else {
      for (int a=0;a<keyCount;a++) if (keyQueue[a]==21) openPauseMenu();
    }
  }

  // Shows the tutorial hints of the first campaign levels in sequence
  private static final boolean updateTutorial(long elapsed) {
    // Message ids are 86 plus the step. Level 0 shows steps 0 to 6 back to back, step 7 after one
    // second, then steps 8 to 11 each wait for a key press before the next hint; step 12 is
    // skipped once the objective is shown. Level 1 starts at step 16 after 5 seconds and shows
    // step 17 when ammo runs out; level 2 shows step 18 after 2 seconds and then waits for key 18.
    boolean shown=false;
    if (levelNumber==0) {
      if (tutorialStep<=7) {
        tutorialTimer-=elapsed;
        if (tutorialTimer<=0L) {
          tutorialTimer=0L;
          setMessage(86+tutorialStep,true);
          shown=true;
          tutorialStep++;
          if (tutorialStep==7) tutorialTimer=1000L;
        }
      } else if (tutorialStep<=13&&tutorialTimer!=-1L) {
        tutorialTimer-=elapsed;
        if (tutorialTimer<=0L) {
          tutorialTimer=0L;
          if (tutorialStep!=12||!objectiveShown) setMessage(86+tutorialStep,true);
          shown=true;
          tutorialStep++;
          if (tutorialStep==9) {
            tutorialKey=2;
            tutorialTimer=-1L;
          } else if (tutorialStep==10) {
            tutorialKey=1;
            tutorialTimer=-1L;
          } else if (tutorialStep==11) {
            tutorialKey=19;
            tutorialTimer=-1L;
          } else if (tutorialStep==12) {
            tutorialKey=25;
            tutorialTimer=-1L;
          }
        }
      }
    } else if (levelNumber==1) {
      if (tutorialStep<16) {
        tutorialStep=16;
        tutorialTimer=5000L;
      }
      if (tutorialStep<=16) {
        tutorialTimer-=elapsed;
        if (tutorialTimer<=0L) {
          tutorialTimer=0L;
          setMessage(86+tutorialStep,true);
          shown=true;
          tutorialStep++;
        }
      } else if (tutorialStep<=17&&player.bulletsLeft<=0) {
        setMessage(86+tutorialStep,true);
        shown=true;
        tutorialStep++;
      }
    } else if (levelNumber==2) {
      if (tutorialStep<18||tutorialStep==18&&tutorialTimer<=0L) {
        tutorialStep=18;
        tutorialTimer=2000L;
      }
      if (tutorialStep<=19&&tutorialTimer!=-1L) {
        tutorialTimer-=elapsed;
        if (tutorialTimer<=0L) {
          tutorialTimer=0L;
          setMessage(86+tutorialStep,true);
          shown=true;
          tutorialStep++;
          if (tutorialStep==19) {
            tutorialKey=18;
            tutorialTimer=-1L;
          }
        }
      }
    }
    return shown;
  }

  private static final boolean isPaused(long elapsed) {
    return false;
  }

  private static final boolean isTransitioning(Graphics g) {
    return false;
  }

  private static final int backgroundColor() {
    return 10070698;
  }

  /**
   * Text 1 is drawn centred under the bar only once texts and the font sheet are loaded.
   */
  private static final void drawLoadingScreen(Graphics g) {
    g.setClip(0,0,132,176);
    drawMenuBar(g);
    int unused=0;
    if (lineGlyphs!=null&&lineGlyphs[1]!=null&&glyphImages!=null&&glyphImages[glyphFrame]!=null) drawLine(g,1,66,96,17);
  }

  // Maps each tile of the level set to the matching tile of the extra set
  private static final void buildTileReplacements() {
    // Level-set tiles are 0 to total-1 and the extra set follows; each tile maps to the first
    // extra tile with the same base image. Example: 50 tiles with 10 extra searches 40 to 49 for
    // tiles 0 to 39.
    int total;
    int start=total=tileTotal-tileExtra;
    tileReplacements=new short[total];
    for (int a=0;a<total;a++) {
      tileReplacements[a]=-1;
      short srcIndex=tileSources[a][0];
      boolean found=false;
      for (int b=start;!found&&b<tileTotal;b++) if (srcIndex==tileSources[b][0]) {
        tileReplacements[a]=(short)b;
        found=true;
      }
    }
  }

  private static final void clearTileReplacements() {
    tileReplacements=null;
  }

  /**
   * Tiles of the extra set, tiles with a protected overlay and tiles without a replacement stay;
   * any change forces a full map redraw.
   */
  public static final void remapTile(int x,int y) {
    short index;
    short newIndex;
    if ((index=mapCells[y][x][0])<tileReplacements.length&&!isBlockedTile(tileAttributes[index])&&(newIndex=tileReplacements[index])!=-1) {
      mapCells[y][x][0]=newIndex;
      markRedraw();
    }
  }

  private static final boolean isBlockedTile(short[] atts) {
    for (int a=0;a<atts.length;a+=3) for (int b=0;b<protectedTiles.length-1;b++) if (protectedTiles[b]==atts[a]) return true;
    return false;
  }

  /**
   * Seven text blocks, one bar step each; force reloads them after a language change.
   */
  private static final void loadAllTexts(boolean force) {
    if (!textsLoaded||force) {
      setMenu(7);
      initTextTables();
      System.gc();
      loadLineText(0);
      advanceMenu();
      loadLineText(3);
      advanceMenu();
      loadLineText(2);
      advanceMenu();
      loadLineText(1);
      advanceMenu();
      loadLineText(6);
      advanceMenu();
      loadLineText(4);
      advanceMenu();
      loadLineText(5);
      advanceMenu();
      textsLoaded=true;
    }
  }

  /**
   * Builds the text-screen background from 16-pixel pieces of tileSheet cut with clip rectangles:
   * left column, body, right edge, top and bottom strips and a few corner pieces. The inner x
   * loops also add to x, so each pass fills two or three cells.
   */
  private static final void drawBackgroundTiles(Graphics bgG) {
    backEnabled=false;
    for (int y=0;y<176;y+=16) {
      bgG.setClip(0,y,16,Math.min(176-y,16));
      bgG.drawImage(tileSheet,0,y-16,0);
    }
    int unused=0;
    for (int y=16;y<160;y+=8) {
      for (int x=16;x<100;x+=16) {
        bgG.setClip(x,y,16,16);
        bgG.drawImage(tileSheet,x-16,y-24,0);
        x+=16;
        bgG.setClip(x,y,16,16);
        bgG.drawImage(tileSheet,x-16,y-16,0);
      }
      bgG.setClip(100,y,16,8);
      bgG.drawImage(tileSheet,84,y-24,0);
      bgG.setClip(116,y,16,16);
      bgG.drawImage(tileSheet,100,y-16,0);
    }
    for (int y=32;y<160;y+=16) {
      bgG.setClip(124,y,8,16);
      bgG.drawImage(tileSheet,84,y-32,0);
    }
    for (int xx=16;xx<100;xx+=16) {
      bgG.setClip(xx,0,16,16);
      bgG.drawImage(tileSheet,xx,0,0);
      xx+=16;
      bgG.setClip(xx,0,16,16);
      bgG.drawImage(tileSheet,xx-16,0,0);
    }
    for (int xx=16;xx<100;xx+=8) {
      bgG.setClip(xx,160,16,16);
      bgG.drawImage(tileSheet,xx-16,128,0);
      xx+=16;
      bgG.setClip(xx,160,8,16);
      bgG.drawImage(tileSheet,xx-32,128,0);
      xx+=8;
      bgG.setClip(xx,160,8,16);
      bgG.drawImage(tileSheet,xx-32,128,0);
    }
    bgG.setClip(100,160,32,16);
    bgG.drawImage(tileSheet,52,128,0);
    bgG.setClip(84,0,48,24);
    bgG.drawImage(tileSheet,52,0,0);
    bgG.setClip(100,24,32,8);
    bgG.drawImage(tileSheet,52,0,0);
    bgG.setClip(16,164,8,8);
    bgG.drawImage(tileSheet,16,132,0);
  }

  /**
   * A new seed changes the scatter pattern; the font sheet is rebuilt with palette 5 under the
   * large buffers, which is why other images are dropped first.
   */
  private static final void loadMenuBackground() {
    try {
      backgroundSeed++;
      if (menuProgress==-1) setMenu(3);
      tileSheet=null;
      rightArrowImage=null;
      leftArrowImage=null;
      backIconOff=null;
      backIconOn=null;
      menuBackground=null;
      System.gc();
      advanceMenu();
      releaseBuffers();
      initBuffers(2350);
      reloadGlyphAt(0,5);
      releaseBuffers();
      initBuffers(300);
      System.gc();
      advanceMenu();
      tileSheet=Image.createImage("/n.png");
      menuBackground=Image.createImage(132,176);
      drawBackgroundTiles(menuBackground.getGraphics());
      startTitleMusic();
      advanceMenu();
    } catch (Exception e) {
    }
  }

  /**
   * Composes the option-screen background; the back icons are cropped from menuBackground, the
   * image this is drawn into, so they hold what has been drawn there so far, and the active icon
   * adds a piece of tileSheet.
   */
  private static final void drawMenuBackground(Graphics g) {
    backEnabled=true;
    g.setColor(156,171,171);
    g.fillRect(0,0,132,176);
    int unusedA=0;
    int unusedB=0;
    int unusedC=0;
    int unusedD=0;
    for (int a=0;a<132;a+=15) {
      g.setClip(a,44,15,4);
      g.drawImage(tileSheet,a,44,0);
      g.setClip(a,138,15,4);
      g.drawImage(tileSheet,a,138,0);
      g.setClip(a,5,15,4);
      g.drawImage(tileSheet,a,5,0);
      g.setClip(a,50,15,4);
      g.drawImage(tileSheet,a,50,0);
    }
    g.setClip(50,115,32,16);
    g.drawImage(tileSheet,50,95,0);
    drawScatter(g,tileSheet,33,154);
    drawScatter(g,tileSheet,-33,66);
    drawScatter(g,tileSheet,116,110);
    g.setClip(18,11,96,19);
    g.drawImage(titleImage,18,11,0);
    g.setClip(6,160,12,12);
    g.drawImage(tileSheet,-2,152,0);
    backIconOff=Image.createImage(12,12);
    Graphics lG;
    (lG=backIconOff.getGraphics()).setClip(0,0,12,12);
    lG.drawImage(menuBackground,-113,-160,0);
    backIconOn=Image.createImage(12,12);
    Graphics lG2;
    (lG2=backIconOn.getGraphics()).setClip(0,0,12,12);
    lG2.drawImage(menuBackground,-113,-160,0);
    lG2.drawImage(tileSheet,-20,-8,0);
  }

  /**
   * The font sheet is rebuilt with palette 7; tileSheet is needed only while composing the
   * background and is dropped afterwards.
   */
  private static final void loadMenuScreen() {
    try {
      tileSheet=null;
      releaseBuffers();
      initBuffers(2350);
      reloadGlyphAt(0,7);
      releaseBuffers();
      initBuffers(300);
      rightArrowImage=null;
      leftArrowImage=null;
      backIconOff=null;
      backIconOn=null;
      menuBackground=null;
      titleImage=null;
      System.gc();
      titleImage=Image.createImage("/o.png");
      tileSheet=Image.createImage("/m.png");
      menuBackground=Image.createImage(132,176);
      drawMenuBackground(menuBackground.getGraphics());
      tileSheet=null;
      startTitleMusic();
      advanceMenu();
    } catch (Exception e) {
    }
  }

  /**
   * Reseeding on each call gives the same sequence at every position within one background. Four
   * pieces are chosen from three shapes, each placed 14 to 18 pixels right and 0 to 2 pixels below
   * the previous.
   */
  private static final void drawScatter(Graphics g,Image img,int xPos,int yPos) {
    random.setSeed(backgroundSeed);
    for (int a=4;a>0;a--) {
      switch (0+(random.nextInt()&0x7fffffff)%3) {
      case 0:
        g.setClip(xPos,yPos,9,10);
        g.drawImage(img,xPos,yPos-10,0);
        break;
      case 1:
        g.setClip(xPos,yPos,7,7);
        g.drawImage(img,xPos-16,yPos,0);
        break;
      case 2:
        g.setClip(xPos,yPos,9,8);
        g.drawImage(img,xPos-23,yPos,0);
        break;
      }
      xPos+=14+(random.nextInt()&0x7fffffff)%5;
      yPos+=0+(random.nextInt()&0x7fffffff)%3;
    }
  }

  /**
   * Draws only when redraw is set. In game the frame is painted behind a panel with a disc icon
   * and, on screens that allow going back, a cross; outside the game the stored background is
   * drawn and the back icon shows whether back is allowed.
   */
  private static final void drawScreenBackground(Graphics g) {
    if (redraw) {
      if (screenIndex==9&&menuBackground!=null) {
        menuBackground=null;
        System.gc();
      }
      if (inGame) {
        drawGame(g);
        g.setClip(0,0,132,176);
        int unusedA=0;
        int unusedB=0;
        drawPanel(g,0,66,132,88);
        drawCircle(g,13,144,1);
        switch (screenIndex) {
        case 0:
        case 7:
        case 9:
        case 15:
        case 16:
        case 18:
        case 19:
        case 20:
        case 22:
        case 25:
          backEnabled=false;
          return;
        default:
          backEnabled=true;
          drawCross(g,119,144,1);
          return;
        }
      }
      g.setClip(0,0,132,176);
      g.drawImage(menuBackground,0,0,0);
      if (screenStyle==0) {
        Image icon;
        switch (screenIndex) {
        case 0:
        case 3:
        case 9:
        case 15:
        case 16:
        case 18:
        case 19:
        case 20:
        case 25:
          icon=backIconOff;
          backEnabled=false;
          break;
        default:
          icon=backIconOn;
          backEnabled=true;
          break;
        }
        int unusedC=0;
        int unusedD=0;
        g.setClip(113,160,12,12);
        g.drawImage(icon,113,160,0);
      }
    }
  }

  private static final void drawPanel(Graphics g,int x,int y,int w,int h) {
    g.setStrokeStyle(Graphics.SOLID);
    g.setColor(0,0,0);
    g.drawRect(x,y,w,h);
    g.setColor(158,176,169);
    g.fillRect(x+1,y+1,w-1,h-1);
  }

  /**
   * Triangle outline centred on (cX, cY), 8 pixels across: 0 points up, 1 down, 2 left, any other
   * value right.
   */
  private static final void drawArrow(Graphics g,int cX,int cY,int d,int red,int green,int blue) {
    int x1;
    int y1;
    int x2;
    int y2;
    int x3;
    int y3;
    switch (d) {
    case 0:
      x1=cX;
      y1=cY-4;
      x2=cX-4;
      y2=cY+4;
      x3=cX+4;
      y3=cY+4;
      break;
    case 1:
      x1=cX;
      y1=cY+4;
      x2=cX-4;
      y2=cY-4;
      x3=cX+4;
      y3=cY-4;
      break;
    case 2:
      x1=cX+4;
      y1=cY+4;
      x2=cX-4;
      y2=cY;
      x3=cX+4;
      y3=cY-4;
      break;
    default:
      x1=cX-4;
      y1=cY+4;
      x2=cX+4;
      y2=cY;
      x3=cX-4;
      y3=cY-4;
    }
    g.setColor(red,green,blue);
    g.drawLine(x1,y1,x2,y2);
    g.drawLine(x2,y2,x3,y3);
    g.drawLine(x3,y3,x1,y1);
  }

  // Small block arrow: 0 up, 1 down, 2 left, 3 right
  private static final void drawIcon(Graphics g,int cX,int cY,int d,int red,int green,int blue) {
    int xA=6;
    int xB=1;
    int xC=0;
    int yA=0;
    int yB=0;
    int yC=1;
    int wA;
    int wB;
    int hA;
    int hB;
    switch (d) {
    case 0:
    case 1:
      wA=3;
      wB=3;
      hA=1;
      hB=4;
      xA=0;
      xB=0;
      xC=1;
      break;
    default:
      wA=1;
      wB=4;
      hA=3;
      hB=3;
      break;
    }
    switch (d) {
    case 0:
      yA=6;
      yB=1;
      yC=0;
      break;
    case 1:
      yA=0;
      yB=2;
      yC=6;
      break;
    case 3:
      xA=0;
      xB=2;
      xC=6;
      break;
    }
    g.setColor(red,green,blue);
    g.fillRect(cX+xA,cY+yA,wA,hA);
    g.fillRect(cX+xB,cY+yB,wB,hB);
    g.fillRect(cX+xC,cY+yC,1,1);
  }

  /**
   * Box height comes from the wrapped line count plus one; the text is centred in the given area,
   * and the box grows when the text is taller.
   */
  private static final void drawMessageBox(Graphics g,int line,int x,int y,int width,int height) {
    int lines;
    int h=(lines=countLines(line,width-8)+1)*lineHeightTotal()+(lines<<1)-2;
    int y2;
    if ((y2=y+(height>>1)-(h>>1))<y) y=y2-4;
    if (h>=height-4) height=h+4;
    drawPanel(g,x,y,width,height);
    drawWrapped(g,line,x+4,y2,width-8,h,0,17);
  }

  private static final void drawCross(Graphics g,int gXLoc,int gYLoc,int scale) {
    if (scale<1) scale=1;
    int sn=scale;
    g.setClip(gXLoc-8*sn,gYLoc-8*sn,16*sn,16*sn);
    g.setColor(255,255,255);
    g.fillRect(gXLoc-2*sn,gYLoc-5*sn,4*sn,10*sn);
    g.fillRect(gXLoc-5*sn,gYLoc-2*sn,10*sn,4*sn);
    g.fillRect(gXLoc-3*sn,gYLoc-8*sn,6*sn,3*sn);
    g.fillRect(gXLoc+5*sn,gYLoc-3*sn,3*sn,6*sn);
    g.fillRect(gXLoc-3*sn,gYLoc+5*sn,6*sn,3*sn);
    g.fillRect(gXLoc-8*sn,gYLoc-3*sn,3*sn,6*sn);
    g.setColor(255,0,0);
    g.fillRect(gXLoc-sn,gYLoc-6*sn,2*sn,12*sn);
    g.fillRect(gXLoc-6*sn,gYLoc-sn,12*sn,2*sn);
    g.fillRect(gXLoc-2*sn,gYLoc-7*sn,4*sn,sn);
    g.fillRect(gXLoc+6*sn,gYLoc-2*sn,sn,4*sn);
    g.fillRect(gXLoc-2*sn,gYLoc+6*sn,4*sn,sn);
    g.fillRect(gXLoc-7*sn,gYLoc-2*sn,sn,4*sn);
  }

  private static final void drawCircle(Graphics g,int gXLoc,int gYLoc,int scale) {
    g.setClip(0,0,132,176);
    int sn=scale;
    g.setColor(28,154,4);
    g.fillArc(gXLoc-8*sn,gYLoc-8*sn,8*2*sn,8*2*sn,0,360);
    g.setColor(255,255,255);
    g.fillArc(gXLoc-8/2*sn,gYLoc-8/2*sn,8/2*2*sn,8/2*2*sn,0,360);
    g.setColor(28,154,4);
    g.fillArc(gXLoc-sn,gYLoc-sn,sn*2,sn*2,0,360);
  }

  /**
   * lastFrameTime 0 makes the next loop pass count zero elapsed time.
   */
  private static final void resumeGame() {
    gameState=4;
    markRedraw();
    setKeyBindings(gameKeyBindings);
    lastFrameTime=0L;
  }

  /**
   * Clears campaign progress and saves before opening the briefing, screen 21.
   */
  private static final void startNewGame() {
    campaignLevel=0;
    chosenLevel=0;
    levelNumber=0;
    chosenMode=3;
    gameMode=3;
    chosenVariant=0;
    levelVariant=0;
    totalScore=0;
    saveProgress();
    runScript(21);
  }

  /**
   * From level 8 onward the campaign restarts at 8 with the score saved when level 8 was reached.
   */
  private static final void continueGame() {
    loadProgress();
    if (campaignLevel>=8) {
      campaignLevel=8;
      totalScore=checkpointScore;
    }
    levelNumber=chosenLevel=campaignLevel;
    chosenMode=3;
    gameMode=3;
    levelVariant=chosenVariant;
  }

  private static final void resumeOrStart() {
    if (campaignLevel>0) {
      runScript(3);
      return;
    }
    startNewGame();
  }

  /**
   * In mode 2 the chosen count is the extra enemy type and also selects the target, so it must be
   * 3 to 5; other modes use it as the enemy count.
   */
  public static final void startLevelFromMenu() {
    totalScore=0;
    levelScore=0;
    levelNumber=chosenLevel;
    gameMode=chosenMode;
    levelVariant=chosenVariant;
    if (chosenMode==2) {
      enemyCount=0;
      extraEnemyType=chosenCount;
      targetType=targetTypes[chosenCount-3];
    } else {
      enemyCount=chosenCount;
      extraEnemyType=-1;
    }
    gameState=3;
    menuBackground=null;
    System.gc();
  }

  /**
   * When the screen below is 8, the top moves back past it and 8 reopens in its old slot, so the
   * history does not grow; the wrap case handles 8 held in slot 7. Music changes only outside the
   * game.
   */
  private static final void setSound(boolean on) {
    if (scriptTop>0&&scriptStack[scriptTop-1]==8) {
      scriptTop-=2;
      runScript(8);
    } else if (scriptTop==0&&scriptStack[7]==8) {
      scriptTop=6;
      runScript(8);
    }
    if (!on) {
      if (!inGame) pauseMusic();
      soundEnabled=false;
      return;
    }
    soundEnabled=true;
    if (!inGame) resumeMusic();
  }

  /**
   * State 9 shows the loading screen while texts reload in the new language; the choice is saved
   * and screen 8 reopens in its slot except on a first run.
   */
  private static final void selectLanguage(int lang) {
    gameState=9;
    setFontPage(lang);
    loadAllTexts(true);
    gameState=7;
    language=lang;
    saveProgress();
    redraw=true;
    if (!firstRun) {
      scriptTop-=2;
      if (scriptTop<0) scriptTop=(short)(8+scriptTop);
      runScript(8);
    }
  }

  private static final void confirmExit(boolean a) {
    if (a) {
      stopGame();
      gameState=10;
      return;
    }
    runScript(-1);
  }

  private static final void confirmQuitToMenu(boolean a) {
    if (a) {
      stopGame();
      screenStyle=-1;
      inGame=false;
      gameState=6;
      runScript(0);
      return;
    }
    runScript(9);
  }

  private static final void confirmRestart(boolean a) {
    if (a) {
      stopGame();
      gameState=3;
      menuBackground=null;
      System.gc();
      return;
    }
    runScript(9);
  }

  public static final void restartLevel() {
    stopGame();
    gameState=3;
    menuBackground=null;
    setMenu(2);
    System.gc();
  }

  public static final void openPauseMenu() {
    setKeyBindings(menuKeyBindings);
    gameState=7;
    runScript(9);
  }

  /**
   * The chooser chain runs mode, screen 12 for level, screen 13 for variant, then screen 24 or 14
   * for the count, or a direct start in mode 1.
   */
  private static final void selectMode(int a) {
    chosenMode=(byte)a;
    runScript(12);
  }

  private static final void selectLevel(int a) {
    chosenLevel=(byte)a;
    runScript(13);
  }

  private static final void selectVariant(int a) {
    chosenVariant=(byte)a;
    switch (chosenMode) {
    case 0:
      runScript(24);
      break;
    case 2:
      runScript(14);
      break;
    }
    if (chosenMode==1) startLevelFromMenu();
  }

  private static final void selectCount(int a) {
    chosenCount=(byte)a;
    startLevelFromMenu();
  }

  // After a campaign level: unlocks levels and options and shows the matching screen
  private static final void showLevelResult() {
    // unlockedOptions packs the screen 14 count in bits 0 and 1 and the screen 13 count minus one
    // above them. Example: 1 becomes 5 after level 5 and 6 after level 6. paragraphList is built
    // as text 6, a gap of 2 and the unlock text, or text 6 alone.
    if (campaignLevel>unlockedLevels) {
      paragraphList[0]=6;
      switch (campaignLevel) {
      case 5:
      case 8:
        unlockedOptions=(byte)((unlockedOptions>>2)+1<<2|unlockedOptions&3);
        paragraphList[1]=2;
        paragraphList[2]=campaignLevel==5?7:8;
        paragraphList[3]=-1;
        break;
      case 6:
      case 9:
        unlockedOptions=(byte)(unlockedOptions&~3|(unlockedOptions&3)+1);
        paragraphList[1]=2;
        paragraphList[2]=9;
        paragraphList[3]=-1;
        break;
      default:
        paragraphList[1]=-1;
        break;
      }
      runScript(5);
      if (campaignLevel>1) {
        unlockedLevels++;
        return;
      }
    } else {
      if (campaignLevel==9) {
        runScript(4);
        return;
      }
      runScript(23);
    }
  }

  private static final void drawTextScreen(Graphics g,short[] row) {
    // + binds tighter than <<, so the text starts two line steps below y 34 and the area is a
    // whole number of steps minus one; in game it uses the panel.
    int y=34+(lineHeightTotal()+2<<1);
    int h=(176-(34+(lineHeightTotal()+2<<1))-16)/(lineHeightTotal()+2)*(lineHeightTotal()+2)-(lineHeightTotal()+2);
    if (inGame) {
      y=66+(lineHeightTotal()+2);
      h=(88/(lineHeightTotal()+2)-4)*(lineHeightTotal()+2);
    }
    if (screenIndex==6) {
      try {
        drawGlyph(g,versionGlyph,16,34+lineHeight);
        drawString(g,versionText,16+(glyphMetrics[versionGlyph][0]+2),34,20);
      } catch (Exception e) {}
    }
    if (screenIndex==21) {
      y-=lineHeightTotal()+2<<1;
      h=(176-(34+(lineHeightTotal()+2<<1))-16)/(lineHeightTotal()+2)*(lineHeightTotal()+2)-(lineHeightTotal()+2)+(lineHeightTotal()+2<<1);
      textComplete=drawParagraph(g,paragraphList,16,y,104,h,scrollOffset,20);
    } else if (screenIndex==5) {
      textComplete=drawParagraph(g,paragraphList,16,y,104,h,scrollOffset,20);
    } else if (screenIndex==7) {
      textComplete=drawParagraph(g,creditsLines,16,y,104,h,scrollOffset,17);
    } else if (screenIndex==23) {
      drawTextAligned(g,scoreDigits,16,y,20);
    } else {
      textComplete=drawWrapped(g,paragraphList[0],16,y,104,h,scrollOffset,3);
    }
    if (screenIndex!=23) {
      g.setClip(0,0,132,176);
      int unused=0;
      int arrowTop=y;
      int arrowBottom=y+h;
      arrowBottom+=4;
      if (scrollOffset!=0) drawIcon(g,120,arrowTop-4,0,250,250,250);
      if (!textComplete) drawIcon(g,120,arrowBottom-4,1,250,250,250);
    }
  }

  /**
   * Outside the game a text screen needs the text background, so state 6 loads it on the next
   * update.
   */
  private static final void enterTextScreen(short[] row) {
    if (screenIndex==6) versionText=GameMidlet.instance.getAppProperty("MIDlet-Version");
    if (screenIndex==6) versionGlyph=encodeText("V")[0];
    if (!inGame&&screenStyle!=1) {
      gameState=6;
      screenStyle=1;
    }
    scrollStart=row[2];
    scrollOffset=0;
    switch (screenIndex) {
    case 5:
      break;
    case 21:
      // The briefing for a level is texts 68+2L and 69+2L, a fixed text 22 and text 13+L. Example:
      // L 2 gives 72, 73, 22 and 15.
      paragraphList[0]=68+campaignLevel*2;
      paragraphList[1]=1;
      paragraphList[2]=69+campaignLevel*2;
      paragraphList[3]=2;
      paragraphList[4]=22;
      paragraphList[5]=1;
      paragraphList[6]=13+campaignLevel;
      break;
    case 22:
      paragraphList[0]=13+campaignLevel;
      break;
    case 23:
      // The level score is added once here; reaching level 8 stores the checkpoint and the
      // campaign is saved.
      levelScore=computeScore();
      totalScore+=levelScore;
      if (gameMode==3) {
        if (campaignLevel==8) checkpointScore=totalScore;
        saveProgress();
      }
      scoreDigits=encodeText(String.valueOf(levelScore));
      break;
    default:
      paragraphList[0]=row[2];
      break;
    }
    redraw=true;
  }

  /**
   * Down scrolls only while text remains below, up only while scrolled.
   */
  private static final void scrollTextScreen(short[] row,int xDelta,int yDelta) {
    if (yDelta>0&&!textComplete||yDelta<0&&scrollOffset>0) {
      scrollOffset+=yDelta;
      redraw=true;
    }
  }

  /**
   * Screen 23 continues the campaign to the next briefing, sends modes 0 and 2 to screen 25, and
   * checks the high scores for mode 1 and a finished campaign.
   */
  private static final void confirmTextScreen(short[] row) {
    switch (screenIndex) {
    case 4:
      loadScores();
      runScript(23);
      break;
    case 5:
      if (gameMode!=3) loadScores();
      if (campaignLevel==9) {
        runScript(4);
        return;
      }
      runScript(23);
      return;
    case 6:
      runScript(0);
      return;
    case 7:
      runScript(-1);
      if (screenIndex==0) return;
      break;
    // Starting a level from the briefing always uses variant 0 and rebuilds the font sheet with
    // palette 7 under the large buffers.
    case 21:
      gameState=3;
      levelNumber=chosenLevel=campaignLevel;
      chosenMode=3;
      gameMode=3;
      chosenVariant=0;
      levelVariant=0;
      tileSheet=null;
      rightArrowImage=null;
      leftArrowImage=null;
      backIconOff=null;
      backIconOn=null;
      menuBackground=null;
      System.gc();
      releaseBuffers();
      initBuffers(2350);
      reloadGlyphAt(0,7);
      releaseBuffers();
      initBuffers(300);
      return;
    case 22:
      runScript(-1);
      return;
    case 23:
      if (gameMode==3&&campaignLevel<9) {
        runScript(21);
        return;
      }
      if (gameMode!=1&&(gameMode!=3||campaignLevel!=9)) {
        returnToSummary=false;
        runScript(25);
        return;
      }
      loadScores();
      scoreRow=rankFor(totalScore,levelClock);
      if (scoreRow!=-1) {
        runScript(17);
        return;
      }
      returnToSummary=true;
      runScript(1);
      return;
    }
  }

  /**
   * scrollOffset is the y of the first entry; each entry takes a name line and a score line of 8
   * pixels, entries above the area are skipped and drawing stops at 156.
   */
  private static final void drawScoreTable(Graphics g,short[] row) {
    int yN=scrollOffset;
    int a;
    for (a=0;a<scoreRows.length&&scoreRows[a][0]!=null;a++) {
      if (yN<34+(lineHeightTotal()+2<<1)) yN+=8;
      else {
        if (yN>=156) break;
        drawTextAligned(g,scoreRows[a][0],16,yN,20);
        yN+=8;
        drawTextAligned(g,scoreRows[a][1],120,yN,24);
        yN+=8;
      }
    }
    shownScoreRows=(byte)a;
    int unusedA=0;
    int unusedB=0;
    int arrowY;
    if (menuBackground==null) arrowY=34+(lineHeightTotal()+2<<1)+11;
    else arrowY=34+(lineHeightTotal()+2<<1)+8;
    g.setClip(0,0,132,176);
    if (scrollOffset<34+(lineHeightTotal()+2<<1)) drawIcon(g,126,arrowY-4,0,250,250,250);
    if (shownScoreRows!=scoreRowCount) drawIcon(g,126,160,1,250,250,250);
  }

  private static final void scrollScoreTable(short[] row,int xDelta,int yDelta) {
    if (yDelta!=0) {
      if (yDelta==1&&shownScoreRows==scoreRowCount||yDelta==-1&&scrollOffset==34+(lineHeightTotal()+2<<1)) return;
      scrollOffset-=yDelta*8;
      redraw=true;
    }
  }

  /**
   * Only entries with a positive score become rows; scoreRowCount is how many.
   */
  private static final void enterScoreTable(short[] row) {
    if (screenStyle!=1) {
      gameState=6;
      screenStyle=1;
    }
    loadScores();
    scrollOffset=34+(lineHeightTotal()+2<<1);
    scrollStart*=8;
    scoreRows=new byte[scoreValues.length][2][];
    int a;
    for (a=0;a<scoreValues.length&&scoreValues[a]>0;a++) {
      String nameAn=new StringBuffer().append(String.valueOf(a+1)).append(" : ").append(scoreNames[a]).toString();
      scoreRows[a][0]=encodeText(nameAn);
      scoreRows[a][1]=encodeText(String.valueOf(scoreValues[a]));
      System.gc();
    }
    scoreRowCount=(byte)a;
    redraw=true;
  }

  /**
   * From a summary, levelScore is taken back off the total, since it was added for ranking, before
   * returning to screen 25.
   */
  private static final void leaveScoreTable(short[] row) {
    releaseScores();
    for (int a=0;a<scoreRows.length;a++) {
      scoreRows[a][0]=null;
      scoreRows[a][1]=null;
    }
    scoreRows=null;
    System.gc();
    if (returnToSummary) {
      totalScore-=levelScore;
      runScript(25);
      returnToSummary=false;
      return;
    }
    runScript(0);
  }

  private static final void drawInitials(Graphics g,short[] row) {
    int x=48;
    int unused=0;
    drawGlyph(g,cursorGlyph,48+initialsCursor*12,110);
    for (int a=0;a<3;a++) {
      drawGlyph(g,initials[a],x,108);
      x+=12;
    }
  }

  private static final void enterInitials(short[] row) {
    cursorGlyph=encodeText("_")[0];
    if (screenStyle!=1) {
      gameState=6;
      screenStyle=1;
    }
    glyphA=encodeText("A")[0];
    glyphZ=encodeText("Z")[0];
    glyph0=encodeText("0")[0];
    glyph9=encodeText("9")[0];
    initials=new byte[3];
    for (int a=0;a<3;a++) {
      initials[a]=glyphA;
    }
    initialsCursor=0;
    redraw=true;
  }

  /**
   * The cursor wraps over three letters. Letters and digits form one cycle A..Z, 0..9, which needs
   * A to Z on consecutive glyph slots; the digits are slots 0 to 9 by construction.
   */
  private static final void changeInitials(short[] row,int xDelta,int yDelta) {
    if (xDelta!=0) {
      initialsCursor+=xDelta;
      if (initialsCursor==3) initialsCursor=0;
      else if (initialsCursor<0) {
        initialsCursor=3;
        initialsCursor--;
      }
    }
    byte l=initials[initialsCursor];
    if (yDelta!=0) {
      if (yDelta==1) {
        if (l==glyph0) l=glyphZ;
        else if (l==glyphA) l=glyph9;
        else l--;
      } else {
        if (l==glyph9) l=glyphA;
        else if (l==glyphZ) l=glyph0;
        else l++;
      }
    }
    initials[initialsCursor]=l;
    redraw=true;
  }

  private static final void saveScore(short[] row) {
    String nameAn=decodeText(initials);
    insertScore(scoreRow,nameAn,totalScore);
    saveScores();
    runScript(1);
  }

  private static final void drawParagraphRow(Graphics g,short[] row) {
    int unused=0;
    int y;
    if (inGame) {
      if (screenIndex==7||screenIndex==22) return;
      y=88;
    } else if (screenStyle==1) y=34;
    else y=53-lineHeightTotal()/2;
    drawWrapped(g,paragraphId,16,y,99,92,0,17);
  }

  private static final void enterParagraphRow(short[] row) {
    paragraphId=row[2];
  }

  private static final void drawOptionRow(Graphics g,short[] row) {
    int totalWidth=0;
    short[] gA=lineGlyphs[optionTextId];
    for (int a=0;a<lineGlyphs[optionTextId].length;a++) totalWidth+=lineGlyphWidth(gA[a]);
    totalWidth-=6;
    int lX;
    int rX;
    if (totalWidth<99) {
      lX=66-(totalWidth>>1)-8-4;
      rX=66+(totalWidth>>1)+8-8;
    } else {
      lX=5;
      rX=119;
    }
    int unusedA=0;
    int unusedB=0;
    int yN;
    if (inGame) yN=88+(lineHeightTotal()+2<<1)-2;
    else {
      yN=88;
      if (screenIndex==3) yN=88+(lineHeightTotal()+2);
    }
    drawOptionArrows(g,lX,rX,yN);
    drawWrapped(g,optionTextId,17,yN,99,176-yN,0,3);
  }

  private static final void drawOptionArrows(Graphics g,int lX,int rX,int yN) {
    g.setClip(lX-10,yN-10,50,50);
    drawIcon(g,lX-4,yN+2-2,2,250,250,250);
    g.setClip(rX-10,yN-10,50,50);
    drawIcon(g,rX+6-4,yN+2-2,3,250,250,250);
  }

  /**
   * Options are triples from element 2: text id, target screen and action. Example: 11 elements
   * give 3 options. On screen 2 with progress the second option is preselected.
   */
  private static final void enterOptionRow(short[] row) {
    if (!inGame&&screenStyle!=0&&screenIndex!=25) {
      gameState=6;
      screenStyle=0;
    }
    optionCount=row.length;
    optionCount-=2;
    optionCount/=3;
    if (screenIndex==2&&campaignLevel>0) row[1]=1;
    int index=row[1]*3;
    index+=2;
    optionTextId=row[index];
    redraw=true;
  }

  /**
   * The option count depends on the screen: 2 offers continue only with progress, 9 skips option 1
   * outside the campaign, 12 to 14 use the unlock counters; selection wraps at both ends.
   */
  private static final void changeOptionRow(short[] row,int xDelta,int yDelta) {
    if (xDelta==0) return;
    short item=(short)(row[1]+xDelta);
    short mC=(short)optionCount;
    switch (screenIndex) {
    case 2:
      mC=campaignLevel>0?(short)2:(short)1;
      break;
    case 9:
      if (chosenMode!=3&&item==1) {
        if (xDelta==1) {
          item++;
          break;
        }
        item--;
      }
      break;
    case 12:
      mC=unlockedLevels;
      break;
    case 13:
      mC=(short)((unlockedOptions>>2)+1);
      break;
    case 14:
      mC=(short)(unlockedOptions&3);
      break;
    }
    if (mC==0) mC++;
    if (item<0) item=(short)(mC-1);
    else if (item>=mC) item=0;
    row[1]=item;
    short index=(short)(item*3);
    optionTextId=row[(short)(index+2)];
    redraw=true;
  }

  /**
   * Index 2+3i+2 is the action; a non-negative action runs and a few screens then move on, while a
   * negative action opens the target screen stored just before it.
   */
  private static final void confirmOptionRow(short[] row) {
    int index=row[1]*3;
    index+=2;
    index+=2;
    if (row[index]>=0) {
      runAction(row[index]);
      if (screenIndex==2) {
        runScript(21);
        return;
      }
      if (screenIndex==16&&firstRun) {
        firstRun=false;
        runScript(15);
        return;
      }
      if (screenIndex==15&&showIntro) {
        showIntro=false;
        runScript(0);
        return;
      }
    } else {
      index--;
      runScript(row[index]);
    }
  }

  /**
   * The count is drawn as the glyph digitBase + count, centred, with image or drawn arrows beside
   * it.
   */
  private static final void drawCountRow(Graphics g,short[] row) {
    int w;
    int lX;
    int rX;
    if ((w=glyphMetrics[chosenCount+digitBase][0]+2)<99) {
      lX=66-(w>>1)-8-4;
      rX=66+(w>>1)+8-4;
    } else {
      lX=5;
      rX=119;
    }
    drawGlyph(g,chosenCount+digitBase,66-(w>>1),92);
    if (leftArrowImage!=null) {
      g.setClip(lX,88,8,4);
      g.drawImage(leftArrowImage,lX,88,0);
      g.setClip(rX,88,8,4);
      g.drawImage(rightArrowImage,rX,88,0);
      return;
    }
    drawOptionArrows(g,lX,rX,88);
  }

  private static final void enterCountRow(short[] row) {
    chosenCount=1;
    digitBase=encodeText("0")[0];
    redraw=true;
  }

  /**
   * Cycles through 1 to 6.
   */
  private static final void changeCountRow(short[] row,int xDelta,int yDelta) {
    if (xDelta==0) return;
    chosenCount+=xDelta;
    if (chosenCount==7) chosenCount=1;
    else if (chosenCount==0) chosenCount=6;
    redraw=true;
  }

  private static final void confirmCountRow(short[] row) {
    startLevelFromMenu();
  }

  /**
   * Kills score 2000, 1500 and 1000 by class, minus 10 per second on levels other than 4 and 7,
   * floored at 0. Example: 2 heavy, 1 light, 95 s gives 4050.
   */
  private static final int computeScore() {
    int scorePlus;
    if (chosenLevel!=4&&chosenLevel!=7) scorePlus=heavyKills*2000+mediumKills*1500+lightKills*1000-(int)(levelClock/1000L)*10;
    else scorePlus=heavyKills*2000+mediumKills*1500+lightKills*1000;
    if (scorePlus<0) scorePlus=0;
    return scorePlus;
  }

  /**
   * Ten rows of an int and a UTF name; when no record exists a default table is written first. The
   * scoresLoaded flag skips reading until releaseScores.
   */
  private static final void loadScores() {
    if (scoresLoaded) return;
    try {
      scoreValues=new int[10];
      scoreNames=new String[10];
      ByteArrayInputStream bTS;
      if ((bTS=readRecord(3))==null) {
        scoreValues[0]=75000;
        scoreNames[0]="RED";
        scoreValues[1]=40000;
        scoreNames[1]="XY";
        scoreValues[2]=10000;
        scoreNames[2]="QZ";
        for (int x=3;x<10;x++) {
          scoreValues[x]=0;
          scoreNames[x]="DAD";
        }
        saveScores();
        readRecord(3).close();
        System.gc();
      } else {
        DataInputStream bT=new DataInputStream(bTS);
        for (int a=0;a<10;a++) {
          scoreValues[a]=bT.readInt();
          scoreNames[a]=bT.readUTF();
        }
        bT.close();
        bTS.close();
        System.gc();
      }
    } catch (Exception e) {
    }
    scoresLoaded=true;
  }

  /**
   * Returns the first row whose score the points equal or beat, so a tie ranks above the existing
   * entry; 0 or fewer points never rank.
   */
  private static final int rankFor(int points,long time) {
    if (points<=0) return -1;
    for (int a=0;a<10;a++) {
      if (points>=scoreValues[a]) return a;
    }
    return -1;
  }

  /**
   * Rows from row to 8 move down one place and row 9 drops off.
   */
  private static final void insertScore(int row,String name,int points) {
    int m=9;
    int last=8;
    while (m>row) {
      scoreNames[m]=scoreNames[last];
      scoreValues[m]=scoreValues[last];
      m=last;
      last--;
    }
    scoreValues[row]=points;
    scoreNames[row]=name;
  }

  private static final void releaseScores() {
    scoreValues=null;
    for (int a=0;a<scoreNames.length;a++) {
      scoreNames[a]=null;
    }
    scoreNames=null;
    System.gc();
    scoresLoaded=false;
  }

  private static final void saveScores() {
    try {
      ByteArrayOutputStream bO=new ByteArrayOutputStream();
      DataOutputStream bT=new DataOutputStream(bO);
      for (int a=0;a<10;a++) {
        bT.writeInt(scoreValues[a]);
        bT.writeUTF(scoreNames[a]);
      }
      bT.flush();
      writeRecord(3,bO);
      bT.close();
      bO.close();
      System.gc();
    } catch (Exception e) {
    }
  }

  /**
   * Record 2 holds language, campaign level, unlocked levels and options as bytes, then total and
   * checkpoint scores as ints; without it defaults are saved and firstRun is set.
   */
  private static final void loadProgress() {
    try {
      ByteArrayInputStream bTS;
      if ((bTS=readRecord(2))==null) {
        firstRun=true;
        language=0;
        campaignLevel=0;
        unlockedLevels=1;
        unlockedOptions=1;
        saveProgress();
      } else {
        firstRun=false;
        DataInputStream dI=new DataInputStream(bTS);
        language=dI.readByte();
        campaignLevel=dI.readByte();
        unlockedLevels=dI.readByte();
        unlockedOptions=dI.readByte();
        totalScore=dI.readInt();
        checkpointScore=dI.readInt();
        dI.close();
        bTS.close();
        System.gc();
      }
    } catch (Exception e) {}
  }

  private static final void saveProgress() {
    try {
      ByteArrayOutputStream bO=new ByteArrayOutputStream();
      DataOutputStream dO=new DataOutputStream(bO);
      dO.writeByte(language);
      dO.writeByte(campaignLevel);
      dO.writeByte(unlockedLevels);
      dO.writeByte(unlockedOptions);
      dO.writeInt(totalScore);
      dO.writeInt(checkpointScore);
      dO.flush();
      writeRecord(2,bO);
      dO.close();
      bO.close();
      System.gc();
    } catch (Exception e) {}
  }

  private static final void onDeviceAvailable() {
    deviceLost=true;
    resumeAfterRegain=true;
    if (soundEnabled&&deviceLost&&resumeAfterRegain) resumeMusic();
    deviceLost=false;
    resumeAfterRegain=false;
  }

  private static final void onDeviceUnavailable() {
    if (!deviceLost) {
      deviceLost=true;
      if (musicOn) resumeAfterRegain=true;
      pauseMusic();
    }
  }

  /**
   * Does nothing while the title track is loaded; otherwise any track is closed first and
   * musicTrack 0 marks the title track as playing.
   */
  private static final void startTitleMusic() {
    if (!titleMusicLoaded) {
      stopMusic();
      playMusic("/a.mid");
      titleMusicLoaded=true;
      musicTrack=0;
      resumeMusic();
    }
  }

  /**
   * Both resumeMusic and pauseMusic act only with sound on and a track loaded; musicOn records
   * whether music should be playing.
   */
  private static final void resumeMusic() {
    if (soundEnabled&&musicTrack!=-1) {
      resumePlayer();
      musicOn=true;
    }
  }

  private static final void pauseMusic() {
    if (soundEnabled&&musicTrack!=-1) {
      pausePlayer();
      musicOn=false;
    }
  }

  public static final void stopMusic() {
    if (musicTrack!=-1) {
      if (musicPlayer!=null) musicPlayer.deallocate();
      closePlayer();
      musicTrack=-1;
      titleMusicLoaded=false;
    }
  }

  private static final void playFailMusic() {
    playTrack(0,"/k.mid");
  }

  private static final void playCompleteMusic() {
    playTrack(0,"/j.mid");
  }

  /**
   * Jingles play once, without looping.
   */
  private static final void playTrack(int track,String music) {
    stopMusic();
    playMusicLoop(music,false);
    musicTrack=track;
    resumeMusic();
  }

  /**
   * Event names are the standard PlayerListener strings; when music reaches its end musicOn is
   * cleared.
   */
  private static final void onPlayerEvent(Player p,String event,Object data) {
    if (event.equals("deviceAvailable")) {
      onDeviceAvailable();
      return;
    }
    if (event.equals("deviceUnavailable")) {
      onDeviceUnavailable();
      return;
    }
    if (event.equals("endOfMedia")&&musicOn) musicOn=false;
  }

  public GameCanvas(Display display) {
    instance=this;
    running=true;
  }

  public static final void touchTimer() {
    lastFrameTime=System.currentTimeMillis();
  }

  /**
   * While suspended the loop sleeps and keeps lastFrameTime current so the time away is not
   * counted. A frame shorter than 65 ms sleeps the rest and reports 65 ms; example: 20 ms sleeps
   * 45. Zero elapsed, as after resumeGame, is not padded.
   */
  public final void run() {
    while (running) {
      while (suspended) {
        try {
          Thread.sleep(100L);
        } catch (Exception e) {}
        lastFrameTime=System.currentTimeMillis();
      }
      lastTimeStamp=System.currentTimeMillis();
      if (lastFrameTime==0L) lastFrameTime=lastTimeStamp;
      long elapsed=lastTimeStamp-lastFrameTime;
      lastFrameTime=lastTimeStamp;
      if (elapsed>0L&&elapsed<65L) {
        try {
          Thread.sleep(65L-elapsed);
          lastFrameTime+=65L-elapsed;
          elapsed+=65L-elapsed;
        } catch (Exception e) {}
      }
      updateGame(elapsed);
      if (running&&repaintEnabled) {
        repaint();
        serviceRepaints();
      }
    }
  }

  /**
   * Used during long loads inside updateGame to show the progress bar at once.
   */
  private static final void repaintGame() {
    if (suspended) return;
    GameMidlet.game.repaint();
    GameMidlet.game.serviceRepaints();
  }

  public static final void stopLoop() {
    running=false;
  }

  /**
   * hideNotify runs first, so onHide and the suspended flag are always set before onShow runs.
   */
  public final void showNotify() {
    hideNotify();
    if (suspended) {
      onShow();
      suspended=false;
    }
  }

  public final void hideNotify() {
    if (!suspended) {
      onHide();
      suspended=true;
    }
  }

  public final void paint(Graphics g) {
    if (running&&!suspended) {
      paintFrame(g);
      return;
    }
  }
}

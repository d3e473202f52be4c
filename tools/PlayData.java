import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the play data: HUD icons /98, unit table /d, animation sets /40 with their image files,
 * tile images /h and /0, tile rows /60../69 and the nine maps /50../58. Art is plain filled
 * images; colours are indices 1..15 of MenuData.PALETTE (every /e chunk), one per kind of unit.
 */
final class PlayData {
  /** Own palette chunk byte of the sprite records (HUD and tiles get theirs forced). */
  private static final int CHUNK=3;
  /**
   * Animation sets: {width, height, colour, ms of rows 0..3, ms of rows 4..5, frame entries}.
   * Soldier bodies need rows 0..5 (body, turns, firing, the two manoeuvres), ground units rows 0
   * and 1 (firing), effects only entry 0; 16 facing columns a row. Kept short so that /40 fits in
   * one 8 KB read buffer: openAt's single skip gets no further than that in one call.
   */
  private static final int[][] SETS={
    {0}, // 0: unused, shares set 1's data
    {8,8,2,150,150,1}, // 1: hit flash (ship hits)
    {4,4,1,400,400,1}, // 2: bomb in flight, row 0 is the fall time
    {14,14,7,400,400,1}, // 3: explosion
    {12,12,7,300,300,1}, // 4: bomb impact
    {8,8,2,150,150,1}, // 5: gun hit flash
    {16,16,11,300,600,96}, // 6: player
    {16,16,5,300,600,96}, // 7: enemy fighter
    {12,12,13,300,600,96}, // 8: target drone
    {16,16,6,300,600,96}, // 9: ace
    {12,12,12,300,300,32}, // 10: ground target
    {12,12,15,300,300,32}, // 11: flak gun
    {12,12,8,300,300,32}, // 12: friendly ground unit
    {14,14,14,300,300,32}}; // 13: escaping ground unit

  static void make() throws IOException {
    DataMaker.save("98",DataMaker.imageFile(new byte[][] {
      DataMaker.filledRecord(8,8,3,7),DataMaker.filledRecord(8,8,3,6),
      DataMaker.filledRecord(8,8,3,5),DataMaker.filledRecord(8,8,3,2),
      DataMaker.filledRecord(8,8,3,11)})); // HUD: bombs, gun heat, health, kills, fuel
    units();
    anims();
    tiles();
    for (int n=0;n<9;n++) level(n);
  }

  /**
   * A soldier row: anim part {set, 1 group of 1 id (sequence 0), no recolour}, then A0..A29:
   * player, targetable, unitType, high layer, health, gun power, group, turn rate, speed, angle,
   * team, death style 1 (body entry 1), faces its heading, blink, speed control (0 on), hittable,
   * watch slot, dodges, combo, role, commandable, delay, trigger, weapon, bombs, edge bounce, -,
   * fuel (2 a second, -1 none), patrols, hit box; A30..A33 a hit box seen from every side out to
   * hit px, the range at which the unit attacks.
   */
  private static short[] soldier(int set,int player,int type,int health,int power,int turn,
      int speed,int team,int role,int ammo,int timer,int hit) {
    return row(set,new int[] {player,0,type,0,health,power,team+1,turn,speed,270,team,1,1,0,0,1,0,0,
      0,role,0,0,0,-1,ammo,1,0,timer,0,hit>0?1:0,180,180,0,hit},hit>0?34:30);
  }

  /**
   * A ship row: B0..B16: targetable (by bombs), unitType, power, speed, angle, team, top-down,
   * offsets x and y, -, animation, aim sweep, blink, hit chance %, stays when far (1), explodes,
   * armed; B17..B21 for an armed one: interval ms, aim cone below/above, radii in px.
   */
  private static short[] ship(int set,int target,int type,int power,int speed,int team,
      int hitChance,int interval) {
    return row(set,new int[] {target,type,power,speed,90,team,1,0,0,0,0,0,0,hitChance,1,0,
      interval>0?1:0,interval,180,180,0,96},interval>0?22:17);
  }

  private static short[] row(int set,int[] att,int n) {
    short[] r=new short[5+n];
    r[0]=(short)set;
    r[1]=1;
    r[2]=1;
    for (int k=0;k<n;k++) r[5+k]=(short)att[k];
    return r;
  }

  /**
   * /d: soldiers (1 player, 2 drone, 3/4/5 aces of type 1/2/3, 6 fighter of type 4, 0 the same
   * fighter, 7 the hunter of squad mode 2: a fighter of type 4 that turns tighter and carries
   * bombs) and ships (0/1 targets of type 11/6, 2 flak, 3 convoy truck, 4 guarded post, 5
   * escaping unit).
   */
  private static final short[][] SOLDIERS={soldier(7,0,4,60,4,90,40,1,1,0,-1,80),
    soldier(6,1,0,100,25,120,50,0,0,10,1200,0),soldier(8,0,9,50,0,60,24,1,0,0,-1,0),
    soldier(9,0,1,100,6,100,45,1,2,0,-1,96),soldier(9,0,2,100,6,100,45,1,2,0,-1,96),
    soldier(9,0,3,100,6,100,45,1,2,0,-1,96),soldier(7,0,4,60,4,90,40,1,1,0,-1,80),
    soldier(7,0,4,60,4,180,40,1,1,20,-1,80)};

  private static void units() throws IOException {
    short[][][] t={SOLDIERS,
      {ship(10,1,11,0,0,1,0,0),ship(10,1,6,0,0,1,0,0),ship(11,1,-1,3,0,1,15,1500),
      ship(12,0,7,0,12,0,0,0),ship(12,0,10,0,0,0,0,0),ship(13,1,8,0,6,1,0,0)}};
    ByteArrayOutputStream b=new ByteArrayOutputStream();
    DataOutputStream d=new DataOutputStream(b);
    d.writeByte(t.length);
    for (short[][] table : t) {
      d.writeByte(table.length);
      for (short[] r : table) {
        d.writeShort(5);
        d.writeShort(r.length-5);
        for (int k=0;k<5;k++) d.writeByte(r[k]);
        for (int k=5;k<r.length;k++) d.writeShort(r[k]);
      }
    }
    DataMaker.save("d",b.toByteArray());
  }

  /**
   * /40: a count and s32 offsets from the table end, then per set one sequence of one image and
   * its frame entries (16 facings a row), each one step drawing that image centred.
   */
  private static void anims() throws IOException {
    ByteArrayOutputStream b=new ByteArrayOutputStream();
    DataOutputStream d=new DataOutputStream(b);
    int[] at=new int[SETS.length];
    for (int s=1;s<SETS.length;s++) {
      int[] e=SETS[s];
      at[s]=d.size();
      d.write(new byte[] {1,1,1,0,0}); // S=1: F=1, lead 1, record 0 flip 0
      d.writeByte(e[5]);
      for (int k=0;k<e[5];k++) {
        d.write(new byte[] {(byte)(-e[0]/2),(byte)(-e[1]/2),(byte)e[0],(byte)e[1],1,0,1});
        d.writeShort(k<64?e[3]:e[4]);
        d.write(new byte[] {0,(byte)(-e[0]/2),(byte)(-e[1]/2)});
      }
      DataMaker.save((s<10?"0":"")+s,DataMaker.imageFile(new byte[][] {
        DataMaker.filledRecord(e[0],e[1],CHUNK,e[2])}));
    }
    at[0]=at[1];
    ByteArrayOutputStream f=new ByteArrayOutputStream();
    DataOutputStream o=new DataOutputStream(f);
    o.writeByte(SETS.length);
    for (int a : at) o.writeInt(a);
    b.writeTo(o);
    DataMaker.save("40",f.toByteArray());
  }

  /**
   * /0 holds the tile images grass, water, runway and a crater overlay; /h lists them without
   * flip or recolour. Every level uses the rows grass, water, runway; /69's one row is grass with
   * the crater, the damaged replacement of grass.
   */
  private static void tiles() throws IOException {
    DataMaker.save("0",DataMaker.imageFile(new byte[][] {DataMaker.filledRecord(16,16,3,9),
      DataMaker.filledRecord(16,16,3,10),DataMaker.filledRecord(16,16,3,4),
      DataMaker.filledRecord(8,8,3,3)}));
    DataMaker.save("h",new byte[] {0,4,0,0,2,-1,-1,0,0,1,0,2,-1,-1,0,0,2,0,2,-1,-1,0,0,3,0,2,-1,-1,
      0,0});
    for (int n=0;n<9;n++) DataMaker.save("6"+n,new byte[] {0,3,0,0,0,0,1,0,0,0,2,0,0,0});
    DataMaker.save("69",new byte[] {0,1,0,0,0,1,3,4,4});
  }

  /**
   * Level n: {cols, rows, river row, time limit, squad type}. The base zone is the bottom 4 rows of
   * the middle 8 columns, left across its bottom edge (area mode 3). A squad type other than -1
   * gives the level squad mode 2: the enemy planes with bombs hunt our ground units of that type.
   */
  private static final int[][] MAPS={{16,24,9,0,-1},{18,28,11,0,-1},{18,28,12,0,-1},{16,40,20,0,7},
    {20,28,7,90,10},{24,36,18,0,-1},{20,32,13,0,-1},{20,28,14,120,-1},{22,36,11,0,-1}};
  /**
   * Units of level n: {branch, type, column, row from the top, angle}. Branch 0 is a soldier
   * record, 1 a ship record. Soldiers: 2 drone, 3/4/5 ace of type 1/2/3, 6 fighter, 7 hunter.
   * Ships: 0 target of type 11, 1 target of type 6, 2 flak, 3 convoy truck (type 7), 4 guarded
   * post (type 10), 5 escaping unit (type 8).
   */
  private static final int[][][] UNITS={
    // 0: shoot six drones (type 9)
    {{0,2,3,4,0},{0,2,12,5,180},{0,2,6,8,45},{0,2,10,11,135},{0,2,4,13,90},{0,2,12,15,270}},
    // 1: bomb five of the seven ground targets (types 6 and 11)
    {{1,1,4,5,0},{1,1,13,6,0},{1,1,8,8,0},{1,1,3,15,0},{1,0,14,15,0},{1,0,9,17,0},{1,0,5,19,0}},
    // 2: shoot the ace of type 3
    {{0,5,9,4,270},{0,6,4,8,0},{0,6,13,8,180}},
    // 3: escort the convoy (type 7) out across the top edge
    {{1,3,2,26,0},{1,3,2,28,0},{1,3,2,30,0},{1,3,2,32,0},{0,7,4,10,0},{0,7,11,16,180},{0,7,8,24,0},
      {0,7,13,4,180}},
    // 4: hold out 90 s with the posts (type 10) standing
    {{1,4,4,11,0},{1,4,8,11,0},{1,4,12,11,0},{1,4,16,11,0},{1,4,10,16,0},{0,7,3,4,0},{0,7,10,3,180},
      {0,7,17,5,180},{0,7,10,19,0},{0,7,17,14,180}},
    // 5: shoot the ace of type 2 and bomb 13 of the 15 ground targets
    {{0,4,12,4,270},{0,6,5,8,0},{0,6,19,8,180},{0,6,12,14,0},{1,2,8,12,0},{1,2,16,12,0},
      {1,1,4,4,0},{1,1,20,4,0},{1,1,7,7,0},{1,1,17,7,0},{1,1,3,11,0},{1,1,21,11,0},{1,1,10,15,0},
      {1,1,14,15,0},{1,0,5,21,0},{1,0,19,21,0},{1,0,8,23,0},{1,0,16,23,0},{1,0,11,26,0},
      {1,0,4,27,0},{1,0,20,27,0}},
    // 6: bomb the escaping unit (type 8) before it leaves over the top edge
    {{1,5,10,16,0},{1,2,6,10,0},{1,2,14,10,0},{0,6,4,6,0},{0,6,16,6,180}},
    // 7: hold out 120 s
    {{0,6,4,4,0},{0,6,16,4,180},{0,6,6,9,0},{0,6,14,9,180}},
    // 8: shoot the ace of type 1
    {{0,3,11,4,270},{0,6,4,8,0},{0,6,18,8,180},{0,6,8,15,0},{0,6,14,15,180},{1,2,6,19,0},
      {1,2,16,19,0}}};

  /**
   * /5n: map size, background colour, cells column by column from the bottom row up, the unit
   * entries (rows counted from the bottom) and the ten settings.
   */
  private static void level(int n) throws IOException {
    int[] m=MAPS[n];
    int cols=m[0];
    int rows=m[1];
    int left=cols/2-4;
    ByteArrayOutputStream b=new ByteArrayOutputStream();
    DataOutputStream d=new DataOutputStream(b);
    d.write(new byte[] {0,(byte)cols,(byte)rows,0x30,0x60,0x30});
    for (int c=0;c<cols;c++) for (int r=rows-1;r>=0;r--) {
      d.writeByte(r>=rows-4&&c>=left&&c<left+8?2:r==m[2]||r==m[2]+1?1:0);
      d.writeByte(0);
    }
    d.writeByte(UNITS[n].length);
    for (int[] u : UNITS[n]) {
      d.writeShort(u[0]<<8|u[1]);
      d.writeByte(u[2]);
      d.writeByte(rows-1-u[3]);
      // soldier: health, angle, delay, trigger, weapon, bombs, timer (health and bombs its
      // record's); ship: power, offsets x and y, unused, fire interval (the flak's own)
      int[] e=u[0]==0?new int[] {SOLDIERS[u[1]][9],u[4],0,0,-1,SOLDIERS[u[1]][29],-1}
        :new int[] {u[1]==2?3:0,0,0,0,u[1]==2?1500:0};
      for (int v : e) d.writeShort(v);
    }
    // rally column, area left/right columns, top/bottom rows, edge, margin, squad mode and type,
    // time limit
    int[] s={-1,left,left+7,rows-4,rows-1,3,24,m[4]==-1?0:2,m[4],m[3]};
    d.writeByte(s.length);
    for (int v : s) d.writeShort(v);
    DataMaker.save("5"+n,b.toByteArray());
  }
}

/*
 * Base for pooled game sprites. A shared static pool tracks live units, and reset puts one back
 * into a neutral state. Each update advances the attached Sprite animation and turns speed and
 * angle into whole-pixel moves of the offset, carrying leftover milliseconds to the next call.
 * Drawing maps posX/posY to the screen by adding the GameCanvas view origin and scroll.
 * readSequences loads the shared frame tables that setAnimationFull decodes into a new Sprite.
 * bounceEdges and checkBounds react to the offset leaving the level or the area around the screen,
 * either bumping static per-type counters or parking the unit in state 9.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * 精灵基类，扩展自 LinkNode 以支持链表管理。
 * 包含精灵属性定义、对象池（pool）静态管理、动画集成、速度与位置计算
 */
public abstract class Unit extends LinkNode {
    public static SpriteList pool = new SpriteList(50);
    public static Ship placeholder;//关卡期间保留的占位舰船，stopGame 时放回

    //累积的时间余量（毫秒），用于把速度换算成整像素位移
    private int accumX;
    private int accumY;

    public byte frameIndex;    //帧索引
    public byte seqIndex;      //动画序列索引

    public short posX;        //精灵基础位置
    public short posY;
    public short offsetX;      //位置偏移量
    public short offsetY;

    public byte mode;          //移动模式
    public short speed;        //速度
    public short angle;        //方向角
    public short velX;       //当前X速度
    public short velY;

    public Sprite animation;       //当前动画实例

    public short[][] bounds = new short[1][6];//边界数据

    public boolean collidable;         //可被击中（参与碰撞检测）
    public short layer;

    public static short[][][] sequences;//动画序列数据，所有精灵共享的静态数组

    public boolean drifting;      //停放在屏幕外时仍继续移动

    public static int[] collisionCounts = new int[12];//12个计数器
    /**
     * bounceEdges indexes this array with unitType, so a counted unit's unitType must lie in
     * 0..11; releaseAll and clearCounters zero both arrays.
     */
    public static int[] bounceCounts = new int[12];//12个越界计数器
    public boolean wrapX;           //越界后回绕开关
    public boolean wrapY;

    public static Random random = new Random();//全局随机数生成器

    public int sizeX = 16;
    public int sizeY = 16;

    public int savedState; //超出范围前暂存的 state，回到范围内时恢复

    public short idleAngle;//未显示轨迹时使用的朝向角

    public int power;//攻击力：命中时造成的伤害
    public int unitType = -1;//越界计数器的索引，-1 表示不计数

    public int team;           //阵营  -1:无效/未激活
    public int collisionGroup;  //碰撞表中的分组
    public boolean targetable;  //可作为轰炸目标

    public boolean isShip;//是否为 Ship
    public boolean isSoldier;//是否为 Soldier，其轨迹以醒目方式显示
    public int state;           //当前状态 0:正常

    public Soldier target;

    public int extra;//临时变量，携带状态值

    /**
     * 设置阵营
     * @param newTeam 新的阵营
     */
    public void setTeam(int newTeam){
        team = newTeam;
    }

    /**
     * 回调，由子类覆盖以实现具体逻辑；默认不做任何事。
     *
     * @param other 另一个精灵实例
     */
    public void onHit(Unit other){}


    /**
     * 重置对象到初始状态，可选择是否将其从对象池中移除
     * @param removeFromPool true表示需要从对象池移除；false表示不处理对象池
     */
    public void reset(boolean removeFromPool){
        if (removeFromPool){
            pool.remove(this);
        }

        // Only pool links, flags, state, target and extra are cleared. Position, offsets,
        // animation, unitType and savedState keep their values, so a reused sprite must set
        // those itself.
        wrapY = wrapX =false;

        team = -1;
        isShip = false;
        isSoldier = false;
        state = 0;

        target = null;
        extra = 0;
    }

    /**
     * 获取对象池实例
     * @return 对象池实例
     */
    public static final SpriteList getPool(){
        return pool;
    }

    /**
     * 把对象池中的所有精灵放回各自的空闲池
     */
    public static final void releaseAll(){
        // Items are handed back first and both counter arrays are zeroed afterwards, so the next
        // level starts with empty counts.
        pool.clearItems(true);
        clearCounters();
    }

    /**
     * 释放动画资源，将动画对象重置为 null 并回收资源
     */
    public final void releaseAnimation(){
        if (animation != null){
            animation.recycle();
            animation = null;
        }
    }

    /**
     *动画、位置更新与偏移计算。
     * 根据经过的时间更新动画状态，计算速度和位移，并增量更新精灵位置
     * @param elapsed 从上一次更新到现在的时间差（毫秒）
     * @return 动画有更新或精灵移动了则返回 true;否则返回 false
     */
    public boolean update(long elapsed){
        boolean changed = false;

        if (animation != null){
            changed = animation.update(elapsed);
        }

        // The division by 1000 shows that the trig helpers return values scaled by 1000. Example:
        // speed 100 at angle 0 gives vx = 100000, so velX = 100 px/s; with 16 ms elapsed, milliPxX
        // = 1600 and dx = 1.
        int vx = speed * GameCanvas.cosDegrees(angle); //速度X分量（×1000）
        int vy = -speed * GameCanvas.sinDegrees(angle);//屏幕坐标系Y 轴向下为正，所以用负 sin 才是"上"
        velX = (short) (vx/1000);
        velY = (short) (vy/1000);

        accumX = (int) (accumX + elapsed);
        accumY = (int) (accumY + elapsed);
        int milliPxX = vx * accumX / 1000;
        int milliPxY = vy * accumY / 1000;

        int pxPerSecX = vx/1000;
        int pxPerSecY = vy/1000;
        int dx = milliPxX / 1000;
        int dy = milliPxY / 1000;

        // 扣除已换算成整像素位移的时间，保留余量到下一次
        if(pxPerSecX != 0){
            // This subtracts the time that the whole pixels used up. In the example, 1 px at 100
            // px/s costs 10 ms, so accumX goes from 16 to 6 and those 6 ms count toward the next
            // pixel.
            accumX -= (short)(dx * 1000 / pxPerSecX);
        } else {
            // When the axis has no whole-pixel speed, the stored time is dropped so that it cannot
            // turn into a sudden jump later.
            accumX = 0;
        }

        if(pxPerSecY != 0){
            accumY -= (short)(dy * 1000 / pxPerSecY);
        } else {
            accumY = 0;
        }

        // Only offsetX/offsetY move, not posX/posY; changed may already be true from the animation
        // even if dx and dy are 0.
        moveOffset(dx, dy); //施加偏移量
        if(dx != 0 || dy != 0) {
            changed = true;
        }
        return changed;
    }

    /**
     * 将精灵及其动画绘制到图形上下文中。
     *
     * @param g 图形上下文引用，用于绘制图形
     */
    public void draw(Graphics g){
        final int dispX = GameCanvas.viewX + posX + GameCanvas.scrollX;
        final int dispY = GameCanvas.viewY + posY + GameCanvas.scrollY;
        drawAt(g, dispX, dispY);
    }

    /**
     * 在指定位置绘制精灵动画
     * @param g Graphics 绘制上下文
     * @param x 绘制的X坐标
     * @param y 绘制的Y坐标
     */
    public final void drawAt(Graphics g , int x , int y){
        if (animation != null) {
            animation.paint(g, x, y);
        }
    }

    /**
     * 将数据从数据输入流读取到结构化的short[][][]数组中
     * @param dis 数据输入流对象
     * @return short[][][]，读取失败时返回 null
     */
    public static final short[][][] readSequences(DataInputStream dis){
        short[][][] sequences = null;

        try {
            // Stream layout: one byte for the sequence count; per sequence, one byte for the frame
            // count; per frame, two shorts (byte count, short count) followed by that many signed
            // bytes and then shorts.
            int numSequences = dis.read();

                // At end of stream read() returns -1, the array size becomes negative, and the
                // resulting exception ends in the catch below.
                sequences = new short[numSequences][][];

                for (int i = 0; i < numSequences; i++) {
                    // 读取当前序列中的帧数
                    int numFrames = dis.read();
                    sequences[i] = new short[numFrames][];

                    for (int j = 0; j < numFrames; j++) {
                        int index = 0;

                        short numBytes = dis.readShort();
                        short numShorts =  dis.readShort();
                        // Each frame row holds [byteCount, shortCount, bytes..., shorts...], so
                        // its length is 2 + both counts.
                        sequences[i][j] = new short[2 + numShorts + numBytes];

                        sequences[i][j][index++] = numBytes;
                        sequences[i][j][index++] = numShorts;

                        for (int k = 0; k < numBytes; k++) {
                            // readByte keeps the sign, so values above 127 are stored as
                            // negatives; setAnimationFull masks them back with 0xFF.
                            sequences[i][j][index++] = dis.readByte();
                        }

                        for (int k = 0; k < numShorts; k++) {
                            sequences[i][j][index++] = dis.readShort();
                        }
                    }
                }

                return sequences;
        } catch (Exception e) {

            // Any read failure discards the partial table and returns null.
            sequences = null;
        }
        return sequences;
    }

    /**
     * 设置精灵的偏移量
     * @param x X轴偏移量
     * @param y Y轴偏移量
     */
    public final void setOffset(int x, int y) {
        offsetX = (short) x;
        offsetY = (short) y;
    }

    /**
     * 移动精灵的偏移量。如果X或Y方向的偏移值不为0，则更新偏移量
     * @param dx X方向的移动量
     * @param dy Y方向的移动量
     */
    public final void moveOffset(int dx, int dy) {
        if (dx == 0 && dy == 0) return;
        offsetX += dx;
        offsetY += dy;
    }

    /**
     * 设置朝向，即动画的列
     * @param column 动画列号
     */
    public final void setFacing(byte column) {
        if (animation != null) {
            animation.setColumn(column);
        }
    }

    /**
     * 设置动画每行的列数
     * @param columns 列数
     */
    public final void setColumns(int columns) {
        if (animation != null) {
            animation.setColumns(columns);
        }
    }

    /**
     * 设置动画的便利方法
     * <p>以 0 作为起始索引、-1 作为标志、不做重映射，调用完整版的setAnimationFull方法。
     * @param sequences 包含所有动画数据的三维数组
     * @param sequence 未使用
     */
    public final void setAnimation(short[][][] sequences, int sequence) {
        setAnimationFull(sequences, 0, (byte) -1, null);
    }


    /**
     * 将当前序列和帧的数据组装成动画，并设为当前animation
     * @param sequences 所有动画的三维short数组
     * @param sequence 编号列表在数据中的起始位置
     * @param flags 动画标志
     * @param remap 图像重映射表，用于替换动画中的图像索引
     */
    public final void setAnimationFull(short[][][] sequences, int sequence, byte flags, short[][] remap) {
        // 获取当前动画系列和帧的配置数据
        short[] animSuite = sequences[this.seqIndex][this.frameIndex];

        // 计算临时数组所需的大小
        short numBounds = 0;
        // Starting after index 1, each group is a length followed by that many entries; the loop
        // skips animSuite[1] groups and sums their lengths. That sum bounds the number of distinct
        // ids, so temp is large enough.
        int p = 1;

        for (int i = 0; i < animSuite[1]; i++) {
            p++;
            numBounds += animSuite[p];
            p += animSuite[p];
        }
        p++; // 指向帧图像数据


        byte[] temp = new byte[numBounds];
        int tempIndex = 0;
        boolean found ;
        // sequence is an index offset into the group area; setAnimation passes 0, which reads the
        // first group at index 2.
        int idx = sequence + 2;

        // 收集不重复的编号
        int numBoundsInAnim = animSuite[idx];
        idx++;

        // Ids are deduplicated in first-seen order, so the group 3,5,3 yields {3,5}.
        for (int i = 0; i < numBoundsInAnim; i++,idx++) {
            found = false;

            // 检查该编号是否已存在
            for (int j = 0; j < tempIndex; j++) {
                if (animSuite[idx] == temp[j]) {
                    found = true;
                    break;
                }
            }

            // 如果不存在，添加到临时数组
            if (!found) {
                temp[tempIndex] = (byte) animSuite[idx];
                tempIndex++;
            }
        }

        byte[] seqIds = new byte[tempIndex];
        System.arraycopy(temp, 0, seqIds, 0, tempIndex);


        // 提取帧图像数据
        int animImgsAddr = p;
        short[] frames = new short[animSuite[animImgsAddr]];
        short frame;

        for (int j = 0; j < animSuite[animImgsAddr]; j++) {
            // 读取帧图像编号（高字节、低字节）
            frame = (short) (animSuite[animImgsAddr + 1 + 2 * j] << 8 & 0xFF00 | animSuite[animImgsAddr + 2 * j + 2] & 0xFF);
            frames[j] = frame;

            // 应用重映射（如果提供）
            if (remap != null) {
                // The loop keeps scanning after a match, so rows chain: with rows 5→7 and 7→9,
                // frame 5 ends as 9.
                for (int k = 0; k < remap.length; k++) {
                    if (frame == remap[k][0]) {
                        frame = remap[k][1];
                    }
                }
            }

            frames[j] = frame;
        }

        // The old Sprite is recycled before it is replaced, so repeated calls don't keep it alive.
        if (animation != null) {
            animation.recycle();
        }

        animation = Sprite.createSpriteWith(animSuite[0] , seqIds, flags, frames);
    }

    /**
     * 检查精灵是否越过左/上边界。
     * <p>越界时若 wrapX/wrapY 为 true，则把位置重置到另一侧；否则若设置了计数器索引，则累加对应的越界计数。
     * @return 如果有越界计数发生，返回true；否则返回false
     */
    public final boolean bounceEdges() {
        boolean ret = false;
        // This needs animation to be set. With bounds[2] = 16 the left edge triggers at offsetX <
        // -16. Both axes are checked, so one call can bump the same counter twice.
        if (offsetX < -animation.bounds[2]) {
            if (wrapX) {
                offsetX = (short) GameCanvas.levelWidth;
            }else if(unitType != -1 ) {
                bounceCounts[unitType]++;
                ret = true;
            }
        }
        if (offsetY < -animation.bounds[3]) {
            if (wrapY) {
                offsetY = (short) GameCanvas.levelHeight;
            }else if(unitType != -1){ //-1 不计数
                bounceCounts[unitType]++;
                ret = true;
            }
        }
        return ret;
    }
    /**
     * 精灵（玩家除外）超出屏幕 200 像素以外时暂存当前状态并切换到状态 9；
     * 回到范围内时恢复暂存的状态。
     */
    public final void checkBounds(){
        if (GameCanvas.player == this)
            return;
        // The window is the 132×176 area that drawTrajectory also clips to, widened by 200 on each
        // side and shifted by scroll. Example: with scrollX = -50, the unit leaves when offsetX <=
        // -150 or offsetX >= 382.
        if( offsetX <= - GameCanvas.scrollX - 200 || offsetX >= - GameCanvas.scrollX + 132 + 200 ||
                offsetY <= - GameCanvas.scrollY - 200 || offsetY >= - GameCanvas.scrollY + 176 + 200) {
            savedState = state;
            state = 9;
        }else if (state == 9) {
            state = savedState;
        }
    }

    /**判断精灵是否在屏幕范围内
     *
     */
    public final boolean isOnScreen(){
        int x = GameCanvas.viewX + posX + GameCanvas.scrollX;
        int y = GameCanvas.viewY + posY + GameCanvas.scrollY;
        if( animation == null )
            return false;
        // It uses the same screen mapping as draw; the answer comes from the animation, and there
        // is none when no animation is set.
        return animation.setPosition(x, y);
    }

    /**
     * 绘制轨迹效果。
     * 在精灵当前位置与目标（或朝向方向上的一点）之间插值出若干点，
     * 并在每个点上绘制一个2x2的圆。
     * @param g 用于绘图的Graphics对象
     */
    public void drawTrajectory(Graphics g) {
        // The clip is reset to the full area so that a clip left by earlier drawing can't hide the
        // dots.
        g.setClip(0, 0, 132, 176);
        // These locals shadow the offset fields, so the dots follow posX/posY only.
        final int offsetX = 0;
        final int offsetY = 0;

        // 确定直线终点坐标
        short ang;
        if (isSoldier)
            ang = angle;
        else
            ang = idleAngle;

        int tx, ty;
        if (target != null) { // 目标存在时直接使用目标位置
            tx = target.posX;
            ty = target.posY;
        } else {
            // Without a target, the end point lies 150 px along the angle, using the same ×1000
            // trig scaling as update.
            tx = posX + 150 * GameCanvas.cosDegrees(ang) / 1000;
            ty = posY + -150 * GameCanvas.sinDegrees(ang) / 1000;
        }

        int points;
        if (isSoldier) {
            points = 7;
            g.setColor(255, 50, 50);
            g.setStrokeStyle(Graphics.SOLID);
        } else {
            points = 4;
            g.setColor(255, 255, 255);
            g.setStrokeStyle(Graphics.DOTTED);
        }
        int x, y;
        int px, py;

        int t;       // 插值系数

        for (int i = 0; i < points; i++) {
            // The fraction (t-1000)/t puts dot i at (points-i)/points of the way to the end point.
            // For 7 points the dots fall at 0, 6/7, 5/7, 4/7 and so on, so the end point itself is
            // never drawn.
            if (i == 0) {
                // t = 1000 puts the first dot on the sprite itself.
                t = 1000;
            } else {
                t = (points * 1000) / i;   // 如points=7时：i=1t=7000，i=2t=3500，i=3t=2333...
            }

            // 在起点和终点之间插值
            px = posX + ((tx - posX) * (t - 1000)) / t;
            py = posY + ((ty - posY) * (t - 1000)) / t;

            // 屏幕坐标转换：世界坐标 → 屏幕坐标（考虑滚动偏移）
            x = GameCanvas.viewX + px + GameCanvas.scrollX + offsetX;
            y = GameCanvas.viewY + py + GameCanvas.scrollY + offsetY;

            if (isSoldier) {
                // 绘制空心圆
                g.drawArc(x - 1, y - 1, 2, 2, 0, 360);
            } else {
                // 绘制实心圆
                g.fillArc(x - 1, y - 1, 2, 2, 0, 360);
            }
        }

        // The stroke style goes back to SOLID so that later drawing isn't left dotted.
        g.setStrokeStyle(Graphics.SOLID);
    }

    /**
     * 清除所有计数器
     */
    public static final void clearCounters() {
        for (int i = 0; i < collisionCounts.length; i++)
            collisionCounts[i] = 0;
        for (int i = 0; i < bounceCounts.length; i++)
            bounceCounts[i] = 0;
    }
}

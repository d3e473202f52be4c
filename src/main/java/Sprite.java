/*
 * Plays pooled frame animations from per-set tables that loadResource reads on first use. animData
 * holds each sequence's leading-frame count and frame pairs. frameData holds entries, each with a
 * four-byte header of offset and size, a parts list and the timed steps. Images are cached per set
 * in five slots, with slot 0 for the leading frames and the others keyed by colorKey with
 * reference counts. createSpriteWith takes a Sprite from the pool, loads its set, builds its image
 * array and selects the first step. update advances steps over time and paintClipped draws the
 * current step's parts.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite extends LinkNode {

    /**
     * Building the pool's prototype runs the constructor, so the shared tables exist before any
     * Sprite is handed out.
     */
    private static LinkedRing pool = new LinkedRing(new Sprite(), 91, 1);
    private static byte[][][][] frameData;
    private static byte[][][] animData;
    public int animationSet;
    /**
     * Indexes 0 and 1 hold the screen position from the last on-screen paintClipped or
     * setPosition. Indexes 2 and 3 hold the current entry's width and height.
     */
    public short[] bounds = new short[4];
    /**
     * The current entry is columns * row + column in the set's frameData, and columns is 16 after
     * createSpriteWith.
     */
    private int row;
    public int step;
    private int elapsed;
    private int column;
    /**
     * Bit 4 means running and is what isVisible reports. Bit 8 stops the sprite at the end of the
     * row, and bit 32 lets steps advance without a drawn frame. Bit 1 records that the last paint
     * was on screen, and paintClipped also clears bit 2.
     */
    public int flags;
    private byte columns;
    private byte[] currentFrame;
    /**
     * Cache slot that this sprite holds a reference on, or -1 when it holds none.
     */
    private int imageSlot;
    private static byte[] frameCounts;
    private static Image[][][] images;
    private static short[][][] imageKeys;
    private static byte[][] imageRefCounts;
    private Image[] currentImages;
    /**
     * When set, releaseImage drops a slot's cached images even if other sprites still count on it.
     */
    public static boolean suspended = false;

    public Sprite() {
        // animData doubles as the first-use guard, and the tables for 14 sets with 5 cache slots
        // each are allocated once.
        if (animData == null) {
            animData = new byte[14][][];
            frameData = new byte[14][][][];
            initTables();
        }
    }

    public final LinkNode newInstance() {
        return new Sprite();
    }

    public final void reset() {
        currentImages = null;
        releaseImage();
    }

    /**
     * Reads only width and height from the entry header and, unlike setPosition, leaves the
     * position alone.
     */
    private void loadFrameStats() {
        int frame = columns * row + column;
        byte[] header = frameData[animationSet][frame][0];
        bounds[2] = (short) (header[2] & 0xff);
        bounds[3] = (short) (header[3] & 0xff);
    }

    private static final void initTables() {
        images = new Image[14][5][];
        imageKeys = new short[14][5][];
        imageRefCounts = new byte[14][5];
        frameCounts = new byte[14];
    }

    /**
     * Slot 0 caches the images for the leading frames of each sequence. The slot from findSlot
     * caches the rest under colorKey. A slot of -1 leaves those frames unset before
     * loadImages.
     */
    private void loadAnimation(byte[] seqList, byte frameStart, short[] colorKey) {
        byte animIdx = (byte) animationSet;
        // frameCounts holds the frame total over all of the set's sequences, which is the size of
        // every per-slot image array.
        int totalSeq = frameCounts[animIdx] & 0xff;
        currentImages = null;
        currentImages = new Image[totalSeq];
        // A null or empty colorKey gives slot 0, so every frame then shares the plain cache and
        // slot 0's count.
        int slot = findSlot(animIdx, colorKey);
        imageSlot = slot;
        if (slot != -1) {
            imageRefCounts[animIdx][slot]++;
            if (images[animIdx][slot] == null) {
                images[animIdx][slot] = new Image[totalSeq];
            }
        }
        if (images[animIdx][0] == null) {
            images[animIdx][0] = new Image[totalSeq];
        }

        // Keys stay -1 for frames of sequences that are not processed.
        short[] keys = new short[totalSeq];
        int k;
        short[][] bounds = new short[totalSeq][4];
        for (k = 0; k < totalSeq; k++) {
            keys[k] = -1;
        }
        // A null list selects sequences 1 to length - 1, so with 4 sequences it becomes {1, 2, 3}.
        // Sequence 0 is added by the extra pass.
        if (seqList == null) {
            seqList = new byte[animData[animIdx].length - 1];
            for (byte seqIdx = 0; seqIdx < seqList.length; seqIdx++) {
                seqList[seqIdx] = seqIdx;
                seqList[seqIdx]++;
            }
        }

        // This runs one pass more than seqList.length. The last pass uses seqIdx 0, so
        // sequence 0 is always processed.
        for (k = 0; k <= seqList.length; k++) {
            byte seqIdx = 0;
            if (k != seqList.length) {
                seqIdx = seqList[k];
            }
            short idx = 0;
            // idx starts at the number of frames in all earlier sequences, so with earlier
            // sequences of 3 and 2 frames, sequence 2 starts at 5.
            for (int p = 0; p < seqIdx; p++) {
                idx += (animData[animIdx][p].length - 1) / 2;

            }
            for (int p = 1; p < animData[animIdx][seqIdx].length - 1; p += 2) {
                keys[idx] = idx;
                bounds[idx][0] = (short) (animData[animIdx][seqIdx][p] & 0xff);
                bounds[idx][1] = (short) (animData[animIdx][seqIdx][p + 1] & 0xff);
                bounds[idx][2] = 0xff;
                bounds[idx][3] = 0xff;
                // Byte 0 of a sequence counts its leading frames, which come from slot 0. With a
                // count of 2, frames 0 and 1 use slot 0 and the rest use the key slot; those stay
                // null when the slot is -1.
                if ((animData[animIdx][seqIdx][0] & 0xff) > (p - 1) / 2) {
                    currentImages[idx] = images[animIdx][0][idx];
                } else {
                    if (slot != -1) {
                        currentImages[idx] = images[animIdx][slot][idx];
                    }
                }
                idx++;
            }
        }
        GameCanvas.loadImages(animIdx, currentImages, keys, bounds, frameStart, colorKey);
        // This second pass writes the images loadImages produced back into the shared caches,
        // using the same split.
        for (k = 0; k <= seqList.length; k++) {
            byte seqIdx = 0;
            if (k != seqList.length) {
                seqIdx = seqList[k];
            }
            short idx = 0;
            for (int p = 0; p < seqIdx; p++) {
                idx += (animData[animIdx][p].length - 1) / 2;
            }
            for (int p = 0; p < (animData[animIdx][seqIdx][0] & 0xff); p++) {
                images[animIdx][0][idx] = currentImages[idx];
                idx++;
            }
            // With no key slot, the later frames are kept in no cache.
            if (slot != -1) {
                for (int p = animData[animIdx][seqIdx][0] & 0xff; p < (animData[animIdx][seqIdx].length - 1) / 2; p++) {
                    images[animIdx][slot][idx] = currentImages[idx];
                    idx++;
                }
            }
        }
    }

    /**
     * Scans slots 1 to 4 and returns the first one that is empty or holds an equal key. An empty
     * slot is claimed with a copy of the key and a new image array. Running past slot 4 returns
     * -1.
     */
    private static final int findSlot(int animIdx, short[] colorKey) {
        if (colorKey == null || colorKey.length == 0) {
            return 0; // normal image = slot 0
        }
        int slot = 0;
        boolean found = true;
        while (found) {
            slot++;
            if (slot == imageKeys[animIdx].length) {
                found = false;
                slot = -1;
                continue;
            }
            short[] existingKeys;
            if ((existingKeys = imageKeys[animIdx][slot]) == null) {
                imageKeys[animIdx][slot] = new short[colorKey.length];
                images[animIdx][slot] = new Image[frameCounts[animIdx] & 0xff];
                for (int q = 0; q < colorKey.length; q++) {
                    imageKeys[animIdx][slot][q] = colorKey[q];
                    found = false;
                }
                continue;
            }
            // A key of a different length never matches, so the scan moves on.
            if (colorKey.length == existingKeys.length) {
                found = false;
                for (int q = 0; q < colorKey.length; q++) {
                    if (colorKey[q] != existingKeys[q]) {
                        found = true;
                    }
                }
            }
        }
        return slot;
    }

    /**
     * Undoes the count taken in loadAnimation. At zero the slot's images and key are dropped,
     * which frees the slot for findSlot.
     */
    private void releaseImage() {
        if (imageSlot != -1) {
            imageRefCounts[animationSet][imageSlot]--;
            if (imageRefCounts[animationSet][imageSlot] == 0 || suspended) {
                images[animationSet][imageSlot] = null;
                imageKeys[animationSet][imageSlot] = null;
            }
        }
    }

    private static final void loadResource(int setIdx) {
        try {
            // The set index selects the part of the resource to read.
            DataInputStream in = GameCanvas.openAt("/40", setIdx);
            int count = in.readUnsignedByte();
            animData[setIdx] = new byte[count][];
            byte frameTotal = 0;
            for (int seqIdx = 0; seqIdx < animData[setIdx].length; seqIdx++) {
                // Each sequence takes 2n + 1 bytes: its leading-frame count, then n pairs.
                int frameCount = in.readUnsignedByte();
                // frameTotal is a byte and may wrap, but it is read back with & 0xff, so totals up
                // to 255 frames survive.
                frameTotal += frameCount;
                animData[setIdx][seqIdx] = new byte[2 * frameCount + 1];
                for (int p = 0; p < animData[setIdx][seqIdx].length; p++) {
                    animData[setIdx][seqIdx][p] = in.readByte();
                }
            }
            frameCounts[setIdx] = frameTotal;
            count = in.readUnsignedByte();
            frameData[setIdx] = new byte[count][][];
            for (int seqIdx = 0; seqIdx < frameData[setIdx].length; seqIdx++) {
                byte[] header = new byte[4];
                for (int p = 0; p < header.length; p++) {
                    header[p] = in.readByte();
                }
                // The length of this list fixes how many parts each step holds.
                byte[] transforms = new byte[in.readUnsignedByte()];
                for (int p = 0; p < transforms.length; p++) {
                    transforms[p] = in.readByte();
                }
                // Two is added for the header and the list, which are stored before the steps.
                count = in.readUnsignedByte() + 2;
                frameData[setIdx][seqIdx] = new byte[count][];
                frameData[setIdx][seqIdx][0] = header;
                frameData[setIdx][seqIdx][1] = transforms;
                int frameSize = 3 * transforms.length + 1;
                for (int p = 2; p < count; p++) {
                    frameData[setIdx][seqIdx][p] = new byte[frameSize];
                    // Durations are stored in tens of ms as an unsigned byte, so 150 becomes 15
                    // and update multiplies it back to 150 ms; the most that fits is 2550 ms.
                    frameData[setIdx][seqIdx][p][0] = (byte) (in.readShort() / 10);
                    for (int q = 1; q < frameSize; q++) {
                        frameData[setIdx][seqIdx][p][q] = in.readByte();
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();

            return;
        }

    }

    public static final Sprite createSprite(int setIdx) {
        return createSpriteWith(setIdx, null, (byte) -1, null);
    }

    public static final Sprite createSpriteWith(int setIdx, byte[] frames, byte first, short[] colorKey) {
        // A setIdx of -1 means no animation and returns null without touching the pool.
        if (setIdx == -1) {
            return null;
        }
        Sprite sprite = (Sprite) pool.removeLast();
        sprite.animationSet = (short) setIdx;
        sprite.row = 0;
        sprite.step = 0;
        sprite.elapsed = 0;
        sprite.column = 0;
        sprite.flags = 0;
        sprite.columns = (byte) 16;
        // The set must be loaded before loadAnimation, which reads animData and frameCounts.
        if (frameData[setIdx] == null) {
            loadResource(setIdx);
        }
        sprite.loadAnimation(frames, first, colorKey);
        // currentFrame must be set before the sprite is painted or updated, and refresh sets it
        // for row 0, column 0, step 0.
        sprite.refresh(frames);
        sprite.loadFrameStats();
        return sprite;
    }

    /**
     * Returns the sprite to the pool and gives back its cache reference.
     */
    public final void recycle() {
        pool.addLast(this);
        reset();
    }

    public final void setColumns(int value) {
        columns = (byte) value;
    }

    public final boolean update(long deltaTime) {
        // A sprite without bit 4 never advances. One with it advances only if it was on screen at
        // the last paint or has bit 32.
        if ((flags & 4) == 0) {
            return false;
        }
        elapsed = (int) ((long) elapsed + deltaTime);
        if ((flags & 1) != 0 || (flags & 32) != 0) {
            boolean advanced = false;
            // Whole step durations are consumed in a loop, so a long delta skips steps. With 100
            // ms steps and 250 ms elapsed, two steps pass and 50 ms carries over.
            for (int segMs = (currentFrame[0] & 0xff) * 10; elapsed > segMs; segMs = (currentFrame[0] & 0xff) * 10) {
                advanced = true;
                step++;
                elapsed -= segMs;
                int rowIdx = columns * row + column;
                byte[][] rows = frameData[animationSet][rowIdx];
                // Past the last step the row wraps to step 0. With bit 8 set, -13 clears bits 4
                // and 8, so the sprite stops after one pass and isVisible turns false.
                if (step == rows.length - 2) {
                    if ((flags & 8) != 0) {
                        flags &= -13;
                        elapsed = 0;
                    }
                    step = 0;
                }
                currentFrame = rows[2 + step];
            }
            return advanced;
        }
        return false;
    }

    public final void paint(Graphics g, int x, int y) {
        paintClipped(g, x, y, new short[]{0, 0, 132, 176});
    }

    public final void paintClipped(Graphics g, int x, int y, short[] clip) {
        int baseX = x;
        int baseY = y;
        int frameIdx = columns * row + column;
        int imageIdx;
        byte[] frame = frameData[animationSet][frameIdx][0];
        bounds[2] = (short) (frame[2] & 0xff);
        bounds[3] = (short) (frame[3] & 0xff);
        baseX += frame[0];
        baseY += frame[1];
        // Both bits are cleared first, so bit 1 stays set only when this paint was on screen.
        flags &= -2;
        flags &= -3;
        // The frame box is culled against a 132 by 176 screen. A box wholly off it draws nothing
        // and keeps the old position.
        if (baseX + bounds[2] <= 0 || baseY + bounds[3] <= 0 || baseX >= 132 || baseY >= 176) {
            return;
        }
        flags |= 1;
        bounds[0] = (short) baseX;
        bounds[1] = (short) baseY;
        // Each part takes 3 bytes after the duration byte: image index, x and y.
        int compCount = (currentFrame.length - 1) / 3;
        for (int k = 0; k < compCount; k++) {
            int p = 3 * k + 1;
            imageIdx = currentFrame[p] & 0xff;
            // An index of 255 marks an empty part.
            if (imageIdx == 255) {
                continue;
            }
            int tx = currentFrame[++p];
            int ty = currentFrame[++p];

            // part offsets are relative to the given origin, not the frame box
            g.drawImage(currentImages[imageIdx], x + tx, y + ty, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Runs the same on-screen test as paintClipped and stores the position, but draws nothing and
     * leaves flags unchanged.
     */
    public final boolean setPosition(int x, int y) {
        int posX = x;
        int posY = y;
        int frameIdx = columns * row + column;
        byte[] frame = frameData[animationSet][frameIdx][0];
        posX += frame[0];
        posY += frame[1];
        int w = frame[2];
        w = w & 0xff;
        int h = frame[3];
        h = h & 0xff;
        if (posX + (short) w <= 0 || posY + (short) h <= 0 || posX >= 132 || posY >= 176) {
            return false;
        }
        bounds[0] = (short) posX;
        bounds[1] = (short) posY;
        return true;
    }

    public final boolean isVisible() {
        if ((flags & 4) != 0) {
            return true;
        }
        return false;
    }

    public final void setColumn(int value) {
        column = (byte) value;
        // The step index starts over when it is past the end of the new entry's steps.
        if (2 + step >= frameData[animationSet][columns * row + column].length) {
            step = 0;
        }
        updateFrame();
    }

    public final void setRow(int value) {
        // The step is reset because the old step index may be past the end of the new row's
        // steps.
        row = (byte) value;
        step = 0;
        elapsed = 0;
        updateFrame();
    }

    /**
     * With 16 columns, index 35 gives column 3 and row 2.
     */
    public final void setFrameIndex(int index) {
        column = (byte) (index % columns);
        setRow(index / columns);
        loadFrameStats();
    }

    public final void start(boolean loop) {
        // Sets bits 4 and 8, so the row plays through once and stops. loop adds bit 32, but bit 8
        // stays set.
        flags |= 12;
        if (loop) {
            flags |= 32;
        }
        step = 0;
        elapsed = 0;
    }

    public final void restart() {
        start(true);
    }

    public final void stop() {
        // Keeps bit 4 and clears bit 8, so the sprite runs on and wraps its row instead of ending.
        flags |= 4;
        flags &= -9;
        elapsed = 0;
        step = 0;
    }

    public final void refresh(byte[] frames) {
        updateFrame();
    }

    private void updateFrame() {
        int rowIdx = columns * row + column;
        currentFrame = frameData[animationSet][rowIdx][2 + step];
    }
}

/*
 * Holds Units in a fixed-size slot table. add fills the lowest free slot and returns a 1-based id,
 * and removeAt frees a slot by that id. maxUsed bounds every scan in update, paint, count and the
 * first/next cursor.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteList {

    private int capacity;
    private Unit[] items;
    private boolean[] used;
    /**
     * Highest slot that may be filled, where every scan stops.
     */
    private int maxUsed;
    private int cursor;

    public SpriteList(int count) {
        capacity = count;
        items = new Unit[capacity];
        used = new boolean[capacity];
    }

    public final short add(Unit item) {
        short slot = -1;
        short idx = -1;
        while (slot == -1) {
            // A full list returns -1. Otherwise ids are slot + 1, so the first add to an empty
            // list returns 1.
            if (++idx == capacity) {
                return -1;
            }
            if (!used[idx]) {
                slot = idx;
            }
        }
        used[slot] = true;
        items[slot] = item;
        if (slot > maxUsed) {
            maxUsed = slot;
        }
        return (short) (slot + 1);
    }

    public final void removeAt(int id) {
        // The id from add is 1-based, so it is turned back into a slot index first.
        id--;
        used[id] = false;
        items[id] = null;
        // Removing the top slot lowers maxUsed to the next filled slot, stopping at 0, so 0 also
        // stands for an empty list.
        if (maxUsed == id) {
            while (!used[maxUsed] && maxUsed != 0) {
                maxUsed--;
            }
        }

    }

    /**
     * Linear search by identity, and an item not in the list is ignored.
     */
    public final void remove(Unit item) {
        int i = 0;
        while (i <= maxUsed) {
            if (items[i] == item) {
                removeAt(i + 1);
                return;
            }
            i++;
        }
    }

    public final void update(long deltaTime) {
        for (int i = 0; i <= maxUsed; i++) {
            if (used[i]) {
                items[i].update(deltaTime);
            }
        }
    }

    public final void clear() {
        clearItems(false);
    }

    /**
     * With callReset true, each held unit gets reset(false) before its slot is freed.
     */
    public final void clearItems(boolean callReset) {
        for (int i = 0; i <= maxUsed; i++) {
            if (used[i]) {
                used[i] = false;
                if (callReset) {
                    items[i].reset(false);
                }
                items[i] = null;
            }
        }
        maxUsed = 0;
    }

    public final void paint(Graphics g) {
        for (int i = 0; i <= maxUsed; i++) {
            if (used[i]) {
                items[i].draw(g);
            }
        }
    }

    public final void resetCursor() {
        cursor = -1;
    }

    public final Unit first() {
        cursor = -1;
        return next();
    }

    /**
     * Advances to the next non-null item and returns null past maxUsed. With items in slots 0 and
     * 2, first returns slot 0, next returns slot 2, then null.
     */
    public final Unit next() {
        Unit item;
        do {
            cursor++;
        } while ((item = cursor <= maxUsed ? items[cursor] : null) == null
                && cursor < maxUsed);
        return item;
    }

    public final int count() {
        int c = 0;
        for (int i = 0; i <= maxUsed; i++) {
            if (used[i]) {
                c++;
            }
        }
        return c;
    }
}

/**
 * Models one game entity whose behaviour is chosen by the byte kind. Kinds 14 and 16 are
 * combatants whose stats, flags and facing live in the int array state, kinds 4 and 15 are
 * animated sprites, and kinds 9, 10, 11, 19 and 21 are rectangular event regions that fire World
 * events. Positions are fixed point with 8 fractional bits; each frame, tick runs logic and
 * animation and refresh draws. Trigger rows in World.triggerTable, picked by bucket, spawn, place
 * and draw sub-sprites through applyTriggers and collectTriggers, which need reset to size their
 * per-row arrays first. Event regions test their conditions in checkOrders, checkBounds,
 * scanForAllies, setChildAt and resolveTarget, then run executeAction directly or through a
 * 30-slot static ring drained by dequeue, and many statics are shared scratch state for every
 * instance.
 */
public final class Unit {
    /**
     * Position in fixed point with 8 fractional bits: the constructor stores x << 8, so pixel 20
     * becomes 5120, and drawing shifts back right by 8.
     */
    public int posX;
    public int posY;
    /**
     * Offsets in the same fixed-point units, subtracted from the position both when drawing and
     * when computing bounds.
     */
    public short offX;
    public short offY;
    /**
     * Bit set read throughout: 0x40000 stops tick and refresh, 0x80000 stops tick only, 0x1000
     * arms an event region and 0x4000 or 0x8000 block executeAction once it has fired; it is also
     * passed to sprite drawing with 0x10000 masked off.
     */
    public int flags;
    /**
     * Sprite sheets shared by all units and indexed by sheetIndex; a sheetIndex of -1 makes draw,
     * advanceAnimation and the bounds methods do nothing.
     */
    public static SpriteFont[] frameSets;
    public int sheetIndex;
    /**
     * Current animation, -1 for none; changing it through setFrame also resets step and frameTick.
     */
    public short frame = -1;
    /**
     * step indexes the animation's sequence and frameTick counts calls spent on that step; a
     * negative frameTick makes drawing and bounds use a static part or cell instead of an animated
     * frame.
     */
    public short step;
    public short frameTick;
    /**
     * Marks left/top/right/bottom as current; setFrame and every step advance clear it so
     * updateBounds recomputes them from the sheet.
     */
    public boolean boundsValid;
    /**
     * Bounds in fixed point; for kinds 10 and 11 the constructor sets them to the region rectangle
     * and marks them valid.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;
    public byte team;
    public byte kind;
    /**
     * Per-kind data whose layout differs by kind. For kind 14: state[3] team, state[8] health,
     * state[35] flags, state[36] facing step, state[37] number of facing steps, state[45] max
     * health; for kind 16: state[11] health and state[18] flags.
     */
    public int[] state;
    public short id;
    public int reserved;
    /**
     * Frame number when advanceAnimation last passed this unit to World.queueFirst; starting at -1
     * makes frame 0 count as newer.
     */
    public int lastDamageTick = -1;
    public boolean dirty = false;
    /**
     * Two separate link lists threaded through World.childLinks and World.linkTarget, each ended
     * by -1: firstChild lists units drawn clipped inside this unit's bounds, childHead lists units
     * released by clearChildren.
     */
    public short firstChild = -1;
    public short childHead = -1;
    public short stepX;
    public short stepY;
    public byte moveX;
    public byte moveY;
    public int triggerIndex;
    public boolean hidden = false;
    /**
     * Sheet mode applied to this unit's sheet while it is drawn as a hidden linked unit of another
     * unit.
     */
    public byte ownerSlot;
    /**
     * Unit whose position is added to every unit's draw position and visibility test, so it must
     * be set before anything draws.
     */
    public static Unit viewOrigin;
    public static Unit selectedUnitTmp;
    /**
     * Static list of sub-sprites collected by applyTriggers; pendingCount is its length and each
     * member's pendingIndex is its slot, which lets removeFromPending delete in constant time.
     */
    public static Unit[] pendingUnits;
    public static int pendingCount;
    public byte pendingIndex;
    /**
     * Per-row arrays, one entry per row of World.triggerTable[bucket], allocated by reset: the
     * spawned sub-sprite, ticks since the row became active (-1 while inactive), and whether its
     * end-of-animation update was already queued.
     */
    public Unit[] subUnits;
    public int[] frameCounters;
    public int[] params;
    public boolean[] fired;
    /**
     * Row group of World.triggerTable this unit's triggers come from, set by reset.
     */
    public int bucket;
    /**
     * Position and offsets of the most recent sub-sprite placed by applyTriggers, kept across rows
     * and calls so option 0x40 can stack onto the previous offset.
     */
    public int lastX;
    public int lastY;
    public int lastOffX;
    public int lastOffY;
    /**
     * Static queue of flag values and the units they belong to, appended by applyTriggers; reset
     * reallocates both with 20 slots and empties pendingTotal.
     */
    public static int[] pendingFlags;
    public static Unit[] pendingTargets;
    public static int pendingTotal;
    public static int lastTerrain;
    public static int tickCount;
    /**
     * 30 shared slots filled by collectTriggers in collect mode; pickCount is not reset there.
     */
    public static Unit[] pickBuffer = new Unit[30];
    public static int pickCount;
    public static int lastFrame;
    public Unit parent;
    /**
     * Running total of damage passed through applyDamage; healthAfter of this total is the value
     * each new hit is measured against.
     */
    public int accumulatedDamage;
    public int nextMode;
    /**
     * True only inside canReachSimulated, where it makes isValidTarget skip its random roll for
     * kind 16 targets.
     */
    public static boolean simulating;
    /**
     * Distance to the unit chosen by the last findNearestTarget, or -1 when none was chosen.
     */
    public static int bestScore;
    /**
     * When set, applyDamage ignores this unit, updateStance draws nothing and isValidTarget stops
     * it picking its own followTarget.
     */
    public boolean excludedFlag;
    public Unit followTarget;
    /**
     * A unit isValidTarget rejects for every caller.
     */
    public static Unit excludedUnit;
    /**
     * Paired with distanceThresholds: applyDamage takes the first threshold at or above the
     * distance, so distance 4 matches 5 at index 2 and deals 93%; beyond 50 no threshold matches
     * (the last is 0) and the share stays 0.
     */
    public static final int[] damagePercentByDistance = {100, 97, 93, 89, 80, 60, 0};
    public static final int[] distanceThresholds = {1, 3, 5, 10, 20, 50, 0};
    /**
     * Ring of regions waiting to run executeAction: enqueue writes at deferredHead, dequeue reads
     * at deferredTail, both wrap at 30, and equal indices mean empty.
     */
    public static Unit[] deferredQueue = new Unit[30];
    public static int deferredHead;
    public static int deferredTail;
    /**
     * Scratch rectangles shared by all units; getBounds returns boundsTmp itself, so callers must
     * read it before the next call.
     */
    public static int[] boundsTmp = new int[4];
    public static int[] boundsOut = new int[4];
    /**
     * Set by updateVisibility to 15 when the bounds overlap the view and 0 otherwise.
     */
    public int visibility;

    /**
     * Leaves sheetIndex at -1, so the unit draws and animates nothing until one is assigned.
     */
    public Unit() {
        sheetIndex = -1;
    }

    /**
     * Converts pixel coordinates to fixed point; kind stays 0 and frame -1.
     */
    public Unit(int sheetIndex, int x, int y, int id) {
        posX = x << 8;
        posY = y << 8;
        this.sheetIndex = sheetIndex;
        this.id = (short) id;
    }

    /**
     * Builds a unit from a data row whose layout depends on kind, then marks it with 0x200000.
     */
    public Unit(int kind, int[] values, int sheetIndex, int x, int y, int id) {
        this(sheetIndex, x, y, id);
        this.kind = (byte) kind;
        switch (this.kind) {
            case 4:
                setFrame(values[0]);
                break;
            case 11:
                // Region kind 11 takes its size in pixels from values[1] and values[2], then falls
                // through into the state copy shared with kinds 9, 19 and 21.
                left = posX;
                top = posY;
                right = posX + (values[1] << 8);
                bottom = posY + (values[2] << 8);
                boundsValid = true;
            case 9:
            case 19:
            case 21:
                // The whole row becomes state and values[0] shifted left by 12 seeds flags:
                // values[0] = 3 gives 0x3000, arming the region (0x1000) and making executeAction
                // disarm it after firing (0x2000).
                state = new int[values.length];
                flags = values[0] << 12;
                System.arraycopy(values, 0, state, 0, values.length);
                break;
            case 10:
            {
                // state gets length - 1 entries: state[0] holds the kind and values[3..] fill
                // state[1..], leaving the last entry 0; for a 6-entry row, state[1..3] =
                // values[3..5] and state[4] = 0, while values[1] and values[2] give the rectangle
                // size in pixels.
                int stateLength = values.length - 2;
                if (this.kind == 10) {
                    stateLength++;
                }
                state = new int[stateLength];
                state[0] = this.kind;
                flags = values[0] << 12;
                System.arraycopy(values, 3, state, 1, values.length - 3);
                left = posX;
                top = posY;
                right = posX + (values[1] << 8);
                bottom = posY + (values[2] << 8);
                boundsValid = true;
                break;
            }
            case 14:
            {
                // Combatant layout: ten entries from the row, then the template for type state[1]
                // copied from index 10, 46 entries in all.
                state = new int[46];
                System.arraycopy(values, 0, state, 0, 10);
                System.arraycopy(World.unitTemplates[state[1]], 0, state, 10, World.unitTemplates[state[1]].length);
                // params come from the parameter set named by state[26].
                loadParams(World.paramSets[state[26]]);
                // Snaps to the centre of its 16 by 8 pixel cell before marking that tile with bit
                // 4 when the unit can fight.
                alignToGrid();
                if (canFight()) {
                    World.tileFlags[World.tileIndex(posX, posY)] |= 4;
                }
                // state[31] and state[32] hold indexes into World.childUnits; -1 means no child.
                for (int slot = 0; slot < 2; slot++) {
                    state[31 + slot] = -1;
                }
                // Facing starts at state[2] on an 8-step circle, and state[42] is its angle in
                // degrees minus 90, wrapped: step 0 gives -90 and then 270, step 3 gives 45.
                state[36] = state[2];
                state[37] = 8;
                state[42] = state[36] * 360 / 8 - 90;
                // Max health is the starting health.
                state[45] = state[8];
                if (state[42] < 0) {
                    state[42] += 360;
                }
                // A non-positive id is replaced by findFreeSpawnId, which can still return -1.
                if (state[6] <= 0) {
                    state[6] = findFreeSpawnId();
                }
                setFrame(state[2]);
                // Team ids below 10 are raw ids mapped to slots: the first id seen, or a repeat of
                // it, takes slot 0, any other takes slot 1, and state[3] is rewritten to that
                // slot. Ids of 10 and above are a raw id plus 10; they only choose the matching
                // slot's side for the sheet and leave state[3] unchanged.
                int teamSide = state[3] == 0 ? 0 : 1;
                if (state[3] < 10) {
                    World.assignSlot(sheetIndex, teamSide);
                    if (World.teamIds[0] < 0 || World.teamIds[0] == state[3]) {
                        World.teamIds[0] = state[3];
                        World.teamSlots[0] = teamSide;
                        state[3] = 0;
                    } else {
                        World.teamIds[1] = state[3];
                        World.teamSlots[1] = teamSide;
                        state[3] = 1;
                    }
                } else {
                    World.assignSlot(sheetIndex, World.teamSlots[state[3] - 10 == World.teamIds[0] ? 0 : 1]);
                }
                // Falls through to case 15, but values[2] equals state[2] here, so that setFrame
                // call leaves the frame unchanged.
                addFlag(1);
            }
            case 15:
                setFrame(values[2]);
                break;
            case 16:
            {
                // Second combatant layout: five row entries, 13 entries from World.unitStats
                // starting at index 5, and state[18] as the flag word, initially 0.
                state = new int[19];
                System.arraycopy(values, 0, state, 0, 5);
                int templateIndex = state[1];
                System.arraycopy(World.unitStats[templateIndex], 0, state, 5, 13);
                loadParams(World.paramSets[state[10]]);
                setFrame(state[3]);
                // Bit 1 of state[2] creates the unit with zero health and flag 4 instead of flag
                // 1.
                if ((state[2] & 1) != 0) {
                    state[11] = 0;
                    addFlag(4);
                    break;
                }
                addFlag(1);
                break;
            }
            default:
                break;
        }
        // Every constructed unit starts with 0x200000; tick clears it and applyTriggers may set it
        // again within the same tick.
        flags |= 0x200000;
    }

    /**
     * Per-frame logic, suspended by 0x40000 or 0x80000; kinds not listed do nothing beyond
     * clearing 0x200000.
     */
    public final void tick() {
        if ((flags & 0x40000) != 0) {
            return;
        }
        if ((flags & 0x80000) != 0) {
            return;
        }
        // Cleared before the triggers run, so afterwards the bit reflects only this tick's trigger
        // activity, which applyTriggers reads when filling the pending list.
        flags &= ~0x200000;
        if (kind == 14) {
            updateMovement();
            return;
        }
        if (kind == 16) {
            // Kind 16 releases its childHead links when its flags changed since last tick, runs
            // its triggers with state[3] as both team arguments, and on a flag change notifies
            // World and clears dirty.
            if (dirty) {
                clearChildren();
            }
            applyTriggers(this, posX, posY, state[3], state[3]);
            if (dirty) {
                dirty = false;
                World.notifyUnit(this, getFlags(), 0, this);
                return;
            }
        } else {
            if (kind == 4) {
                Unit self = this;
                advanceAnimation();
                return;
            }
            if (kind == 21) {
                resolveTarget();
                return;
            }
            // Kind 10 regions check their watched unit every tick.
            if (kind == 10) {
                setChildAt();
            }
        }
    }

    /**
     * Per-frame drawing pass, suspended by 0x40000 only.
     */
    public final void refresh() {
        if ((flags & 0x40000) != 0) {
            return;
        }
        if (kind == 14) {
            updateStance();
            return;
        }
        if (kind == 15) {
            Unit self = this;
            draw();
            return;
        }
        if (kind == 16) {
            // Kind 16 draws the trigger sub-sprites selected by its own flags, with team filter
            // argument 0.
            collectTriggers(state[18], 0, false);
            return;
        }
        if (kind == 4) {
            if (!hidden) {
                // The sheet in World.frameSetTable is shared, so its frameCounters value is saved,
                // replaced by state[0] for this draw and restored afterwards.
                int savedMode = World.frameSetTable[sheetIndex].frameCounters;
                World.frameSetTable[sheetIndex].setFrame(state[0]);
                Unit self = this;
                draw();
                World.frameSetTable[sheetIndex].setFrame(savedMode);
                return;
            }
        } else if (kind == 3 && !hidden) {
            Unit self = this;
            draw();
        }
    }

    /**
     * Returns true only when a new animation starts; a negative id clears frame without touching
     * step or frameTick, and repeating the current id advances it one tick instead of restarting.
     */
    public final boolean setAnimation(int animation) {
        if (animation < 0) {
            frame = -1;
            return false;
        }
        if (frame == animation) {
            advanceAnimation();
            return false;
        }
        setFrame(animation);
        return true;
    }

    public final void advanceFrame() {
        advanceAnimation();
    }

    public final void drawSprite() {
        draw();
    }

    /**
     * Setting the same animation again is a no-op, so ongoing progress is kept.
     */
    public final void setFrame(int animation) {
        if (animation != frame) {
            frame = (short) animation;
            step = 0;
            frameTick = 0;
            boundsValid = false;
        }
    }

    /**
     * True on the last call of the last step: step must equal width - 1, and frameTick must equal
     * duration - 1 unless the step's duration is 0. With width 4 and duration 3, only step 3 with
     * frameTick 2 qualifies.
     */
    public final boolean isAnimationEnd() {
        if (step != frameSets[sheetIndex].getFrameWidth(frame) - 1) {
            return false;
        }
        int frameTime;
        if ((frameTime = frameSets[sheetIndex].getFrameHeight(frame, step)) != 0
                && frameTick != frameTime - 1) {
            return false;
        }
        return true;
    }

    /**
     * frameTick of 0 or more selects an animated frame; otherwise a non-negative frame draws a
     * static part, then a non-negative step draws one cell, and if all are negative nothing is
     * drawn.
     */
    public final void drawAt(int x, int y) {
        if (frameTick >= 0) {
            frameSets[sheetIndex].drawFrame(frame, step, x, y, flags & ~0x10000);
            return;
        }
        if (frame >= 0) {
            frameSets[sheetIndex].drawPart(frame, x, y, flags & ~0x10000);
            return;
        }
        if (step >= 0) {
            frameSets[sheetIndex].drawCell(step, x, y, flags & ~0x10000);
        }
    }

    /**
     * Screen position is the fixed-point position plus viewOrigin minus the offset, shifted after
     * the additions: posX 5120 with viewOrigin.posX -2560 and offX 0 gives pixel 10, plus
     * World.viewOffsetX.
     */
    private void draw() {
        if (sheetIndex == -1) {
            return;
        }
        drawAt((posX + viewOrigin.posX - offX >> 8) + World.viewOffsetX,
                (posY + viewOrigin.posY - offY >> 8) + World.viewOffsetY);
        // Linked units are drawn only for visible units that are not kind 1 or id 12000 and have a
        // firstChild list; the saved clip is restored afterwards so later draws are not clipped.
        if (!hidden && kind != 1 && id != 12000 && firstChild != -1) {
            updateBounds();
            int clipLeft = World.toPixelX(left);
            int clipTop = World.toPixelY(top);
            // Bounds are inclusive, hence the + 1 before converting the size to pixels.
            int clipW = right - left + 1 >> 8;
            int clipH = bottom - top + 1 >> 8;
            int savedClipX = SpriteFont.graphics.getClipX();
            int savedClipY = SpriteFont.graphics.getClipY();
            int savedClipW = SpriteFont.graphics.getClipWidth();
            int savedClipH = SpriteFont.graphics.getClipHeight();
            SpriteFont.graphics.clipRect(clipLeft, clipTop, clipW, clipH);
            // hidden linked units are drawn clipped to this unit's bounds
            for (short child = firstChild; child != -1; child = World.childLinks[child]) {
                Unit other;
                if ((other = World.linkTarget[child]).hidden) {
                    // Same save and restore of the shared sheet's mode as in refresh, using the
                    // linked unit's ownerSlot.
                    int savedMode = frameSets[other.sheetIndex].frameCounters;
                    frameSets[other.sheetIndex].setFrame(other.ownerSlot);
                    other.draw();
                    frameSets[other.sheetIndex].setFrame(savedMode);
                }
            }
            SpriteFont.graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        }
    }

    /**
     * Advances the animation by one call. In game state 4 outside phases 11 and 12, a visible unit
     * is also passed to World.queueFirst at most once per frame number.
     */
    public final void advanceAnimation() {
        if (sheetIndex == -1) {
            return;
        }
        if (frameTick < 0) {
            return;
        }
        if (World.gameState == 4 && World.phase != 11 && World.phase != 12
                && !hidden && World.frameNo > lastDamageTick) {
            lastDamageTick = World.frameNo;
            World.queueFirst(this);
        }
        int frameTime;
        // A duration of 0 holds the current step indefinitely.
        if ((frameTime = frameSets[sheetIndex].getFrameHeight(frame, step)) == 0) {
            return;
        }
        // Each step lasts duration calls: with duration 3 the first two calls only count, and the
        // third resets frameTick, moves to the next step and wraps to 0 after the last.
        frameTick++;
        if (frameTime > frameTick) {
            return;
        }
        frameTick = 0;
        step++;
        boundsValid = false;
        if (step >= frameSets[sheetIndex].getFrameWidth(frame)) {
            step = 0;
        }
    }

    /**
     * Must run before applyTriggers, collectTriggers, clearSubUnits or setTerrainCost: it binds
     * the unit to trigger group m and sizes the per-row arrays, with frameCounters at -1 so the
     * first active tick counts as 0.
     */
    public final void reset(int m) {
        int length = World.triggerTable[m].length;
        subUnits = new Unit[length];
        frameCounters = new int[length];
        fired = new boolean[length];
        bucket = m;
        // These are static, so resetting any unit also empties the pending flag queue for every
        // unit.
        pendingFlags = new int[20];
        pendingTargets = new Unit[20];
        lastX = 0;
        lastY = 0;
        lastOffX = 0;
        lastOffY = 0;
        pendingTotal = 0;
        for (int i = 0; i < length; i++) {
            frameCounters[i] = -1;
        }
    }

    /**
     * Trigger methods need another reset after this, and the static pending queue is dropped for
     * all units.
     */
    public final void releaseArrays() {
        pendingFlags = null;
        pendingTargets = null;
        subUnits = null;
        frameCounters = null;
        fired = null;
    }

    /**
     * Copies into a new params array; an empty source leaves params as it was.
     */
    private void loadParams(int[] values) {
        int length;
        if ((length = values.length) <= 0) {
            return;
        }
        params = new int[length];
        System.arraycopy(values, 0, params, 0, length);
    }

    /**
     * Removes each sub-sprite from the pending list and sets kind 0, after which tick and refresh
     * skip kind-specific work and updateVisibility keeps its old value.
     */
    public final void clearSubUnits() {
        for (int i = 0; i < World.triggerTable[bucket].length; i++) {
            if (subUnits[i] != null) {
                release(subUnits[i]);
                subUnits[i] = null;
            }
        }
        kind = 0;
    }

    // trigger values above -5000 are literal, lower ones index into params
    private void applyTriggers(Unit source, int x, int y, int teamArg, int teamArg2) {
        // Runs every row of World.triggerTable[bucket] against source's flags. Row fields by
        // index: [0] flags that must all be set, [1] flags that cancel the row, [2] flags that
        // keep an existing sub-sprite alive, [3] sheet, [4] animation, [6] delay, [7] limit, [8]
        // and [9] flags cleared and set at the limit, [10] and [11] cleared and set at animation
        // end, [12] option bits, [13] team filter, [14] and [15] offset or cell.
        int sourceFlags = source.getFlags();
        lastTerrain = source == null ? -1 : (int) source.id;
        for (int i = 0; i < World.triggerTable[bucket].length; i++) {
            int[] trigger;
            // Any cancel bit resets the count and drops the sub-sprite; with option bit 2 the
            // sub-sprite is this unit itself, so World.releaseUnit is skipped for it.
            if (((trigger = World.triggerTable[bucket][i])[1] & sourceFlags) != 0) {
                frameCounters[i] = -1;
                if ((trigger[12] & 2) == 0) {
                    World.releaseUnit(subUnits[i]);
                }
                if (subUnits[i] != null) {
                    release(subUnits[i]);
                    subUnits[i] = null;
                }
            } else if ((subUnits[i] != null && trigger[2] > 0 && (trigger[2] & sourceFlags) == trigger[2])
                    || (trigger[0] & sourceFlags) == trigger[0]) {
                // Reached when a live sub-sprite still has every keep bit or every required bit is
                // set (required 0x5 passes with flags 0x7 and fails with 0x4); with option bit 4,
                // resolved [14] and [15] must also be non-negative, where a stored -5002 resolves
                // to params[2].
                if ((trigger[12] & 4) == 0 || (trigger[15] > -5000 ? trigger[15] : params[-5000 - trigger[15]]) >= 0
                        && (trigger[14] > -5000 ? trigger[14] : params[-5000 - trigger[14]]) >= 0) {
                    // Counts ticks since activation; the first active tick moves -1 to 0.
                    frameCounters[i]++;
                    // Fires once the count reaches the resolved delay and [13] is negative or
                    // equals teamArg2; [13] = -2 also adds teamArg2 to a non-negative animation,
                    // so [4] = 10 with teamArg2 3 plays 13.
                    if (frameCounters[i] >= (trigger[6] > -5000 ? trigger[6] : params[-5000 - trigger[6]])
                            && (trigger[13] < 0 || trigger[13] == teamArg2)) {
                        int bonus = trigger[13] == -2 ? teamArg2 : 0;
                        int subAnim;
                        if ((subAnim = trigger[4] > -5000 ? trigger[4] : params[-5000 - trigger[4]]) >= 0) {
                            subAnim += bonus;
                        }
                        int subSheet = trigger[14] > -5000 ? trigger[14] : params[-5000 - trigger[14]];
                        int subY = trigger[15] > -5000 ? trigger[15] : params[-5000 - trigger[15]];
                        // Without option bit 4, a negative animation spawns nothing.
                        int spawn = subAnim > -1 ? 1 : 0;
                        int[] hitPos = new int[4];
                        // Option bit 4 looks up cell [15] plus a direction in sheet [14]: teamArg2
                        // with bit 0x40, teamArg with bit 8, otherwise teamArg only when [13] is
                        // -2. The cell rectangle goes into hitPos, and -123 in both first entries
                        // cancels the spawn.
                        if ((trigger[12] & 4) != 0) {
                            int moveA;
                            int moveB;
                            if ((trigger[12] & 0x40) != 0) {
                                moveA = subY;
                                moveB = teamArg2;
                            } else if ((trigger[12] & 8) != 0) {
                                moveA = subY;
                                moveB = teamArg;
                            } else {
                                moveA = subY;
                                moveB = trigger[13] == -2 ? teamArg : 0;
                            }
                            subY = moveA + moveB;
                            frameSets[subSheet].getCellFrame(hitPos, subY, 0, 0, 0);
                            spawn = hitPos[0] == -123 && hitPos[1] == -123 ? 0 : 1;
                        }
                        if (spawn != 0) {
                            // Resolved limit from [7]; used below to choose when the limit flag
                            // update is queued.
                            int limit = trigger[7] > -5000 ? trigger[7] : params[-5000 - trigger[7]];
                            // First firing creates the sub-sprite: a new kind 4 unit with id 10000
                            // sharing this unit's team, or this unit itself under option bit 2
                            // with its 0x400000 pending mark cleared. Bits 0x80, 0x100 and 0x200
                            // then force team 7, 2 or 3, the last set one winning.
                            if (subUnits[i] == null) {
                                if ((trigger[12] & 2) == 0) {
                                    subUnits[i] = new Unit(4, new int[]{0}, 0, 0, 0, 10000);
                                    subUnits[i].team = team;
                                } else {
                                    subUnits[i] = this;
                                    flags &= ~0x400000;
                                }
                                if ((trigger[12] & 0x80) != 0) {
                                    subUnits[i].team = 7;
                                }
                                if ((trigger[12] & 0x100) != 0) {
                                    subUnits[i].team = 2;
                                }
                                if ((trigger[12] & 0x200) != 0) {
                                    subUnits[i].team = 3;
                                }
                                fired[i] = false;
                                Unit created;
                                (created = subUnits[i]).sheetIndex = trigger[3] > -5000 ? trigger[3] : params[-5000 - trigger[3]];
                                created.setAnimation(subAnim);
                            }
                            // The sheet is reassigned on every firing, so a params-based [3]
                            // follows later changes to params.
                            Unit sub;
                            (sub = subUnits[i]).sheetIndex = trigger[3] > -5000 ? trigger[3] : params[-5000 - trigger[3]];
                            // While the count is within the limit, or an unfired end-of-animation
                            // update is configured, the source gets 0x210000; its 0x200000 part
                            // keeps this row and later rows in the tick from adding sub-sprites to
                            // the pending list.
                            if (frameCounters[i] <= limit || (!fired[i] && (trigger[10] != 0 || trigger[11] != 0))) {
                                source.flags |= 0x210000;
                            }
                            // A sub-sprite joins the static pending list only when the source
                            // lacks 0x200000, it is not already listed (0x400000), option 0x20 is
                            // clear, it animates, and its animation width is not 1; pendingIndex
                            // records its slot.
                            if ((source.flags & 0x200000) == 0 && (sub.flags & 0x400000) == 0
                                    && (trigger[12] & 0x20) == 0 && sub.frameTick >= 0
                                    && (sub.frameTick < 0 || frameSets[sub.sheetIndex].getFrameWidth(sub.frame) != 1)) {
                                sub.pendingIndex = (byte) pendingCount;
                                sub.flags |= 0x400000;
                                pendingUnits[pendingCount++] = sub;
                            }
                            // Restarts the animation, or advances it one tick if already playing,
                            // except when it already plays subAnim and either option 0x20 is set
                            // or it is in the pending list.
                            if (sub.frame != subAnim
                                    || ((trigger[12] & 0x20) == 0 && (sub.flags & 0x400000) == 0)) {
                                sub.setAnimation(subAnim);
                            }
                            // Sub-sprites sit at the given position; option bit 4 offsets them by
                            // the negated cell origin converted to fixed point, otherwise by the
                            // negated resolved [14] and [15] taken as fixed-point values.
                            sub.posX = x;
                            sub.posY = y;
                            if ((trigger[12] & 4) != 0) {
                                sub.offX = (short) -(hitPos[0] << 8);
                                sub.offY = (short) -(hitPos[1] << 8);
                            } else {
                                sub.offX = (short) -subSheet;
                                sub.offY = (short) -subY;
                            }
                            // Records the row, plus 20 when the owner is kind 15.
                            sub.triggerIndex = i;
                            if (kind == 15) {
                                sub.triggerIndex += 20;
                            }
                            // Option 0x40 stacks this offset onto the previous sub-sprite's.
                            if ((trigger[12] & 0x40) != 0) {
                                sub.offX += lastOffX;
                                sub.offY += lastOffY;
                            }
                            // Compares with the previous sub-sprite placed in this or an earlier
                            // call, not with this sub-sprite's own last position.
                            if (lastX != sub.posX || lastY != sub.posY) {
                                sub.boundsValid = false;
                            }
                            lastX = sub.posX;
                            lastY = sub.posY;
                            lastOffX = sub.offX;
                            lastOffY = sub.offY;
                            // Queues (flags & ~[8]) | [9] for the source when the count equals a
                            // non-negative limit, when a limit below -800 names another row whose
                            // sub-sprite finished (row i + limit + 1000, so -998 at row 3 waits on
                            // row 5), or once at this row's own animation end when the limit is
                            // -1. Flags 0x13 with [8] 0x10 and [9] 0x4 queue 0x07.
                            if ((limit >= 0 && frameCounters[i] == limit)
                                    || (limit < -800 && subUnits[i + limit + 1000].isAnimationEnd())
                                    || (!fired[i] && limit == -1 && sub.isAnimationEnd())) {
                                pendingTargets[pendingTotal] = source;
                                pendingFlags[pendingTotal++] = sourceFlags & ~trigger[8] | trigger[9];
                            }
                            // A second, one-time update from [10] and [11] at the first animation
                            // end; fired then blocks both end-of-animation paths until the row is
                            // torn down.
                            if (!fired[i] && sub.isAnimationEnd() && (trigger[10] != 0 || trigger[11] != 0)) {
                                pendingTargets[pendingTotal] = source;
                                pendingFlags[pendingTotal++] = sourceFlags & ~trigger[10] | trigger[11];
                            }
                            if (!fired[i] && sub.isAnimationEnd()) {
                                fired[i] = true;
                            }
                            // Option bit 1 makes a firing row the last one processed in this call.
                            if ((trigger[12] & 1) != 0) {
                                return;
                            }
                        }
                    }
                }
            } else {
                // Rows neither active nor cancelled get the same teardown as cancelled ones.
                frameCounters[i] = -1;
                if ((trigger[12] & 2) == 0) {
                    World.releaseUnit(subUnits[i]);
                }
                if (subUnits[i] != null) {
                    release(subUnits[i]);
                    subUnits[i] = null;
                }
            }
        }
    }

    /**
     * Drawing and picking counterpart of applyTriggers: it uses the same activity test without the
     * cancel teardown and needs the delay reached, the team filter matched and an existing
     * sub-sprite. collect appends to the static pickBuffer, otherwise visible sub-sprites are
     * drawn; option bit 1 stops after the first match.
     */
    public final void collectTriggers(int flagsArg, int teamArg, boolean collect) {
        for (int i = 0; i < World.triggerTable[bucket].length; i++) {
            int[] trigger;
            if (((trigger = World.triggerTable[bucket][i])[1] & flagsArg) == 0
                    && (subUnits[i] != null && trigger[2] > 0 && (trigger[2] & flagsArg) == trigger[2]
                            || (trigger[0] & flagsArg) == trigger[0])) {
                Unit sub = subUnits[i];
                if (frameCounters[i] >= (trigger[6] > -5000 ? trigger[6] : params[-5000 - trigger[6]])
                        && (trigger[13] < 0 || trigger[13] == teamArg) && sub != null) {
                    if (collect) {
                        pickBuffer[pickCount++] = sub;
                    } else if (!sub.hidden) {
                        Unit subCopy = sub;
                        sub.draw();
                    }
                    if ((trigger[12] & 1) != 0) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Swap-with-last removal: for list [A, B, C], removing A moves C to slot 0, fixes its
     * pendingIndex and nulls slot 2. The identity check ignores units that are not at their
     * recorded slot.
     */
    public static void removeFromPending(Unit unit) {
        if (pendingCount > 0 && pendingUnits[unit.pendingIndex] == unit) {
            pendingCount--;
            pendingUnits[pendingCount].pendingIndex = unit.pendingIndex;
            pendingUnits[unit.pendingIndex] = pendingUnits[pendingCount];
            pendingUnits[pendingCount] = null;
        }
    }

    /**
     * Only detaches the unit from the pending list.
     */
    public static void release(Unit unit) {
        removeFromPending(unit);
    }

    /**
     * Kind 14 tick. Flag 8192 is set only for World.localUnit in multiplayer while it lacks flag
     * 16384, can fight and the game is not paused, and cleared otherwise; addFlag and clearFlag
     * mark dirty on any change.
     */
    public final void updateMovement() {
        if (World.multiplayer && World.localUnit == this && !World.localUnit.hasFlag(16384)
                && World.localUnit.canFight() && !World.paused) {
            addFlag(8192);
        } else {
            clearFlag(8192);
        }
        // A flag change on either child makes the parent dirty too, which releases its childHead
        // links and passes it to World.releaseUnit.
        for (int i = 0; i < 2; i++) {
            Unit child;
            if ((child = getChild(i)) != null) {
                dirty = dirty || child.dirty;
            }
        }
        if (dirty) {
            clearChildren();
            World.releaseUnit(this);
        }
        int facing = state[36];
        // Moving means visible, not excluded, canMove true and state[4] not 2; only then are the
        // sheet modes set and World notified.
        int moving = !hidden && !excludedFlag && canMove() && state[4] != 2 ? 1 : 0;
        // The unit's own facing is passed as both team arguments, so team-filtered rows select by
        // facing.
        applyTriggers(this, posX, posY, facing, facing);
        int animIndex = directionFrame();
        if (moving != 0) {
            frameSets[sheetIndex].setFrame(animIndex);
            World.notifyUnit(this, getFlags(), state[36], this);
        }
        for (int i = 0; i < 2; i++) {
            Unit child;
            if ((child = getChild(i)) != null) {
                // Children get flags 16 while the parent is visible and not moving, else 0, and
                // run their triggers at the parent's position with the parent's flags and their
                // own facing as teamArg2.
                child.setFlags(!hidden && moving == 0 ? 16 : 0);
                child.applyTriggers(this, posX, posY, facing, child.state[36]);
                if (moving != 0) {
                    // Type 9 units give their children the sheet mode two above the parent's.
                    frameSets[child.sheetIndex].setFrame(animIndex + (state[1] == 9 ? 2 : 0));
                    World.notifyUnit(child, getFlags(), state[36], this);
                }
            }
        }
        // Passed to World.requeue when idle with changed flags or flag 0x10, or whenever
        // lastDamageTick is behind World.frameNo.
        if ((moving == 0 && (dirty || (getFlags() & 0x10) != 0)) || lastDamageTick < World.frameNo) {
            World.requeue(this);
        }
        // state[34] counts down ticks; on reaching 0, state[33] is reset to current health, and 0
        // or less means inactive.
        if (state[34] > 0) {
            state[34]--;
            if (state[34] == 0) {
                state[33] = state[8];
            }
        }
        // Cleared last so the next tick only sees changes made after this point.
        dirty = false;
        for (int i = 0; i < 2; i++) {
            Unit child;
            if ((child = getChild(i)) != null) {
                child.dirty = false;
            }
        }
    }

    /**
     * Returns the team slot of state[3], which callers use as the sheet mode.
     */
    private int directionFrame() {
        return World.teamSlots[state[3]];
    }

    /**
     * Kind 14 drawing: sets the sheet mode from the team slot and draws trigger sub-sprites with
     * the current flags and facing. Children are skipped when flag 4 or 4096 is set without flag
     * 64.
     */
    private void updateStance() {
        int flagsNow = getFlags();
        int facing = state[36];
        if (excludedFlag) {
            return;
        }
        int animIndex = directionFrame();
        frameSets[sheetIndex].setFrame(animIndex);
        collectTriggers(flagsNow, facing, false);
        if (!hasFlag(64) && hasFlag(4100)) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            Unit child;
            if ((child = getChild(i)) != null) {
                frameSets[child.sheetIndex].setFrame(World.teamSlots[state[3]] + (state[1] == 9 ? 2 : 0));
                child.collectTriggers(flagsNow, state[36], false);
            }
        }
    }

    /**
     * Looks up child i (0 or 1) in World.childUnits through state[31 + i]; null when that entry is
     * negative.
     */
    public final Unit getChild(int i) {
        if (state[31 + i] >= 0) {
            return World.childUnits[state[31 + i]];
        }
        return null;
    }

    /**
     * Creates a kind 4 unit at the origin, which sets its frame from state[0], then gives it a
     * fresh 46-entry state with a 16-step facing of twice the parent's, binds trigger group base +
     * slot + 1 and only then switches it to kind 15. Its childUnits index is the current
     * World.spawnCount, stored in the parent before the counter is bumped.
     */
    public final void spawnChild(int slot, int base, int paramIndex) {
        Unit child = new Unit(4, state, state[16], 0, 0, 5000 + World.playerCount * 2);
        state[31 + slot] = World.spawnCount;
        child.loadParams(World.paramSets[paramIndex + 6]);
        child.state = new int[46];
        child.state[36] = state[2] * 2;
        child.state[37] = 16;
        child.state[1] = 12;
        child.setFrame(state[2]);
        child.reset(base + slot + 1);
        child.team = team;
        // Same slot mapping as the constructor: team ids below 10 are already slots, others are
        // resolved through World.teamIds.
        int slotIndex = state[3] < 10 ? state[3] : state[3] - 10 == World.teamIds[0] ? 0 : 1;
        World.assignSlot(child.sheetIndex, World.teamSlots[slotIndex] + (state[1] == 9 ? 2 : 0));
        World.childUnits[World.spawnCount] = child;
        child.kind = 15;
        World.spawnCount++;
    }

    /**
     * Converts World.angleOf's result into one of scale steps with a quarter-turn offset: (angle *
     * scale + scale * 64) / 256, rounded up when the remainder exceeds 128, then wrapped once.
     * With angle 64 and scale 8, (512 + 512) / 256 gives step 4.
     */
    public static int computeAngleStep(int x1, int y1, int x2, int y2, int scale) {
        int angle;
        int angleDeg;
        int step = (angleDeg = (angle = World.angleOf(x2 - x1, y2 - y1)) * scale + (scale << 8) / 4) >> 8;
        if (angleDeg - (step << 8) > 128) {
            step++;
        }
        if (step >= scale) {
            step -= scale;
        }
        return step;
    }

    /**
     * Returns a facing step from this unit toward (x, y) out of state[37] steps, not a distance.
     */
    public final int distanceTo(int x, int y) {
        return scaledDistance(x, y, state[37]);
    }

    public final int scaledDistance(int x, int y, int scale) {
        return computeAngleStep(posX, posY, x, y, scale);
    }

    /**
     * Flag word: state[18] for kind 16, state[35] for every other kind. hasFlag, addFlag and
     * clearFlag pick state[35] only for kind 14, so for other kinds the two families read
     * different entries.
     */
    public final int getFlags() {
        if (kind == 16) {
            return state[18];
        }
        return state[35];
    }

    /**
     * Marks dirty whenever the value changes; tick and updateMovement react to dirty.
     */
    public final void setFlags(int value) {
        if (kind == 16) {
            if (state[18] != value) {
                dirty = true;
            }
            state[18] = value;
            return;
        }
        if (value != state[35]) {
            dirty = true;
        }
        state[35] = value;
    }

    public final boolean hasFlag(int bit) {
        if (kind == 14) {
            if ((state[35] & bit) != 0) {
                return true;
            }
            return false;
        }
        if ((state[18] & bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Marks dirty only when the bit was not already present.
     */
    public final void addFlag(int bit) {
        if (kind == 14) {
            if ((state[35] | bit) != state[35]) {
                dirty = true;
            }
            state[35] |= bit;
            return;
        }
        if ((state[18] | bit) != state[18]) {
            dirty = true;
        }
        state[18] |= bit;
    }

    /**
     * Clearing bit 8 on kind 14 also moves each child whose frame is at or above state[37] back by
     * state[37]: with 8 steps, frame 11 becomes 3.
     */
    public final void clearFlag(int bit) {
        if (kind == 14) {
            if ((bit & 8) != 0) {
                for (int i = 0; i < 2; i++) {
                    Unit child;
                    if ((child = getChild(i)) != null && child.frame >= state[37]) {
                        child.setFrame(child.frame - state[37]);
                    }
                }
            }
            if ((state[35] & ~bit) != state[35]) {
                dirty = true;
            }
            state[35] = state[35] & ~bit;
            return;
        }
        if ((state[18] & ~bit) != state[18]) {
            dirty = true;
        }
        state[18] = state[18] & ~bit;
    }

    /**
     * Base attack for the current map variant, scaled by terrainMods[index][0] / 256 when
     * formationBonus finds a matching pair.
     */
    public final int attackValue(Unit target) {
        int baseValue = state[17 + World.mapVariant];
        int bonusIdx;
        if ((bonusIdx = formationBonus(target)) < 0) {
            return baseValue;
        }
        return baseValue * World.terrainMods[bonusIdx][0] >> 8;
    }

    /**
     * Kind 14 non-transports: damage is scaled by 281/256 when the local unit's terrain class is
     * higher and by 230/256 when lower (100 becomes 109 or 89), optionally adjusted by
     * World.modifyDamage in multiplayer, then scaled by the angle from this unit's facing.
     */
    public final int takeDamage(int damage, int x1, int y1, int x2, int y2, int slot) {
        if (kind == 14 && !isTransport()) {
            if (getTerrainClass() != World.localUnit.getTerrainClass()) {
                int tmp = 0;
                damage = damage
                        * (World.localUnit.getTerrainClass() > getTerrainClass() ? 281 : 230) >> 8;
            }
            // The y coordinates are halved before measuring the angle.
            int angleFactor = facingDelta(x1, y1 >> 1, x2, y2 >> 1);
            int distanceTerm = World.distanceBetween(x1, y1, x2, y2);
            if (World.multiplayer) {
                damage = World.modifyDamage(this, damage, x1, y1, x2, y2, slot);
            }
            int finalDamage = damage * (100 + 0 * distanceTerm / state[13]) / 100;
            // Hits more than 145 degrees off facing deal double, more than 45 degrees 1.5 times
            // (40 becomes 60), and state[39] records which case applied.
            if (angleFactor > 145) {
                finalDamage = finalDamage * 512 >> 8;
                state[39] = 13;
            } else if (angleFactor > 45) {
                finalDamage = finalDamage * 384 >> 8;
                state[39] = 12;
            }
            World.clearSelection(-1);
            return finalDamage;
        }
        // All other units return the damage unchanged after resetting World.lastDamage[slot] and
        // World.selectedIndex.
        if (isTransport()) {
            World.clearSelection(-1);
        }
        World.lastDamage[slot] = -1000;
        World.selectedIndex = -1;
        return damage;
    }

    /**
     * Kind 14 only, and only for lines of 100 or more: samples points from (x1, y1) toward the
     * target with the vertical step halved and checks each new tile. The first terrain 7 tile
     * gives 384 with state[39] 14; if the line also crosses the segment from that cell's centre to
     * a neighbouring terrain 7 cell's centre, 512 with state[39] 15 is returned at once.
     */
    public final int rangeBonus(int x1, int y1, int x2, int y2) {
        if (World.distanceBetween(x1, y1, x2, y2) < 100) {
            return 0;
        }
        int bonus = 0;
        int hits = 0;
        int lastTile = -1;
        int limitX = World.mapPixelW << 8;
        int limitY = World.mapPixelH << 8;
        int angleStep = World.angleOf(x2 - x1, y2 - y1) * 360 >> 8;
        int result = 0;
        int cellX0 = World.toCellX(x1);
        int cellY0 = World.toCellY(y1);
        if (kind != 14) {
            return 0;
        }
        int startX = x1;
        int startY = y1;
        int cx;
        int cy;
        int cellXc;
        int cellYc;
        do {
            hits += 4;
            cx = x1 + World.sinOffset(World.cosIndex(angleStep)) * hits;
            cy = y1 + (World.cosOffsetY(World.cosIndex(angleStep)) * hits >> 1);
            cellXc = World.toCellX(cx);
            cellYc = World.toCellY(cy);
            // Leaving the map ends the walk with the result so far.
            if (cx < 0 || cy < 0 || cx >= limitX || cy >= limitY) {
                return result;
            }
            int tile;
            if ((tile = World.tileIndex(cx, cy)) != lastTile) {
                lastTile = tile;
                byte terrain;
                if ((terrain = World.terrainType(tile)) == 7) {
                    if (result == 0) {
                        result = 384;
                        this.state[39] = 14;
                    }
                    // Cells are 16 by 8 pixels, so cell (2, 3) centres at pixel (40, 28).
                    int px = cellXc * 16 + 8;
                    int py = cellYc * 8 + 4;
                    for (int ny = cellYc - 1; ny <= cellYc + 1; ny++) {
                        for (int nx = cellXc - 1; nx <= cellXc + 1; nx++) {
                            if ((nx != cellXc || ny != cellYc)
                                    && World.terrainType(ny * World.stride + nx) == 7) {
                                if (World.lineHit(x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8, px, py, nx * 16 + 8,
                                        ny * 8 + 4) != 0) {
                                    this.state[39] = 15;
                                    return 512;
                                }
                            }
                        }
                    }
                }
            }
        } while ((cellX0 - cellXc >= 0 ? cellX0 - cellXc : -(cellX0 - cellXc)) < 2
                && (cellY0 - cellYc >= 0 ? cellY0 - cellYc : -(cellY0 - cellYc)) < 2
                && ((startX <= x2 && cx <= x2) || (startX >= x2 && cx >= x2))
                && ((startY <= y2 && cy <= y2) || (startY >= y2 && cy >= y2)));
        // The walk stops once a sample is two or more cells from the start cell on either axis or
        // has passed the target on either axis.
        return result;
    }

    /**
     * Remaining health after damage, floored at 0: kind 14 counts state[23] plus the item bonus
     * state[43], others state[12].
     */
    public final int healthAfter(int damage) {
        int remaining;
        remaining = (kind == 14 ? state[23] + state[43] : state[12]) - damage;
        int slotIdx = formationBonus(null);
        if (remaining < 0) {
            remaining = 0;
        }
        if (slotIdx < 0) {
            return remaining;
        }
        return remaining * World.terrainMods[slotIdx][1] >> 8;
    }

    public final int getMaxHealth() {
        if (kind == 14) {
            return state[45];
        }
        return World.unitStats[state[1]][6];
    }

    public final int getHealth() {
        if (kind == 14) {
            return state[8];
        }
        return state[11];
    }

    /**
     * Radius used by attack: kind 14 takes state[22] while flag 4096 is set and state[21]
     * otherwise, kind 16 takes state[7], others 0.
     */
    private int getSpeedHelper() {
        if (kind == 14) {
            if (hasFlag(4096)) {
                return state[22];
            }
            return state[21];
        }
        if (kind == 16) {
            return state[7];
        }
        return 0;
    }

    /**
     * Area attack around (x, y) that hits every unit within getSpeedHelper's radius. A kind 16
     * unit with state[15] bit 8 hits kind 14 units for state[5] percent of their max health at
     * full strength; all other hits fall off linearly with distance over the radius.
     */
    public final void attack(int x, int y, int damage) {
        int isBuilding = kind == 16 && (state[15] & 8) != 0 ? 1 : 0;
        World.clearSelection(-1);
        World.selectAt(x, y, false);
        // With flag 1024 the timer is the gold amount, at least 10, cast to byte, so 200 becomes
        // -56; otherwise 20.
        World.idleTimer = hasFlag(1024)
                ? (int) (byte) (World.gold() > 10 ? World.gold() : 10)
                : 20;
        // World.inAttackPass is true only while the loop applies damage.
        World.inAttackPass = true;
        for (int i = 0; i < World.unitCount; i++) {
            int attackDist;
            if ((attackDist = World.distanceBetween(World.allUnits[i].posX, World.allUnits[i].posY, x, y)) <= getSpeedHelper()) {
                if (isBuilding != 0 && World.allUnits[i].kind == 14) {
                    World.allUnits[i].accumulatedDamage += World.allUnits[i]
                            .healthAfter(World.allUnits[i].accumulatedDamage);
                    // Distance 0 with level -1 selects the 100% table entry.
                    World.allUnits[i].applyDamage(0,
                            World.allUnits[i].getMaxHealth() * state[5] / 100, -1, 1, 0);
                } else {
                    World.allUnits[i].applyDamage(attackDist, isBuilding != 0 ? state[6] : damage,
                            getSpeedHelper(), 1, 0);
                }
            }
        }
        World.inAttackPass = false;
    }

    /**
     * Does nothing for boarded transports or units with 4096. Unforced ordinary units only switch
     * flag 512 off and 64 on; otherwise flags 1, 2 and 4 are cleared, 4224 (4096 plus 128) is set
     * and an area attack of strength state[20] hits the unit's own position, and since 4096 is now
     * set later calls return early.
     */
    public final void rest(boolean force) {
        if (isTransport() && hasFlag(4)) {
            return;
        }
        if (hasFlag(4096)) {
            return;
        }
        if (!force && !World.noStats && !hasFlag(4) && !isTransport()) {
            clearFlag(512);
            addFlag(64);
            return;
        }
        clearFlag(7);
        addFlag(4224);
        attack(posX, posY, state[20]);
    }

    /**
     * Marks flag 2 instead of 1 when health is at or below 30% for kind 14 or 70% for kind 16 (30
     * of 100 counts), and always clears 512.
     */
    private void updateStanceState() {
        clearFlag(512);
        if ((kind == 14 && state[8] * 100 / state[45] <= 30)
                || (kind == 16
                        && state[11] * 100 / World.unitStats[state[1]][6] <= 70)) {
            addFlag(2);
            clearFlag(1);
            return;
        }
        addFlag(1);
        clearFlag(2);
    }

    /**
     * Applies one hit. Returns without effect when the target lies outside a non-negative
     * attackerLevel radius, the amount is not positive, the unit is excluded or state[4] is 2, or
     * it already has no health and lacks flags 512 and 4.
     */
    public final void applyDamage(int damageArg, int amount, int attackerLevel, int mode, int extra) {
        int bonusDamage = 0;
        int previous = healthAfter(accumulatedDamage);
        if ((attackerLevel >= 0 && damageArg >= attackerLevel) || amount <= 0 || excludedFlag
                || state[4] == 2
                || (!hasFlag(512) && !hasFlag(4)
                        && ((kind == 14 && state[8] <= 0)
                                || (kind == 16 && state[11] <= 0)))) {
            return;
        }
        int dealt;
        // A negative attackerLevel uses the distance table; otherwise damage falls off linearly,
        // so amount 50 with radius 40 at distance 10 gives 37.
        if (attackerLevel < 0) {
            for (int i = 0; i < damagePercentByDistance.length; i++) {
                if (damageArg <= distanceThresholds[i]) {
                    bonusDamage = damagePercentByDistance[i];
                    break;
                }
            }
            dealt = amount * bonusDamage / 100;
        } else {
            dealt = amount * (attackerLevel - damageArg) / attackerLevel;
        }
        // Adds World.randRange(1, 5); in multiplayer, mode 0 hits on kind 14 double when
        // randRange(2, 100) is below 2, recorded as state[39] 17.
        int total = dealt + World.randRange(1, 5);
        if (mode == 0 && World.multiplayer && kind == 14
                && World.randRange(2, 100) < 2) {
            total <<= 1;
            state[39] = 17;
        }
        // lost is the new total minus healthAfter of the old accumulated damage, floored at 0; a
        // non-zero extra scales it by 256 / extra, so 10 with extra 512 becomes 5.
        accumulatedDamage += total;
        int lost;
        if ((lost = total - previous) < 0) {
            lost = 0;
        } else if (extra != 0) {
            lost = (lost << 8) / extra;
        }
        if (kind == 14) {
            // Damage to units outside the local team is capped at their remaining health and
            // passed to World.spendResource; a killing blow sets gameWon in last-stand mode, or
            // bonusFlag for a mode 0 hit equal to full health.
            if (state[3] != World.localTeam && kind != 16) {
                int capped;
                if ((capped = (lost > state[8] ? state[8] : lost)) == state[8]) {
                    if (World.lastStand) {
                        World.gameWon = true;
                    } else if (mode == 0 && state[45] == capped) {
                        World.bonusFlag = true;
                    }
                }
                World.spendResource(capped, mode);
                if (state[8] > 0 && mode == 0) {
                    World.updateItem(World.localTeam);
                }
            }
            int previousHealth = state[8];
            state[8] -= lost;
            if (lost > 0) {
                World.idleTimer = 20;
            }
            // A would-be kill from above 1 health may leave 1 health with state[39] 16 when
            // randRange(3, 100) is below 8, unless the amount is 10000 or more, flag 1024 is set
            // or the team is already defeated.
            if (state[8] <= 0 && previousHealth > 1 && amount < 10000
                    && !hasFlag(1024) && World.randRange(3, 100) < 8
                    && World.defeatedTeams[state[3]] == 0) {
                state[39] = 16;
                state[8] = 1;
            }
            if (state[8] > 0) {
                updateStanceState();
                return;
            }
            // Death: kill and death statistics change only when the unit had health before the hit
            // and its owner differs from the local unit's.
            World.markTile(World.tileIndex(posX, posY));
            if (previousHealth > 0 && World.localUnit.getOwnerId() != getOwnerId()) {
                if (World.multiplayer) {
                    if (World.difficultyLevel == 1 && mode == 0) {
                        World.firstStrike = true;
                    }
                    if (mode == 0) {
                        World.statKills++;
                        if (!World.noStats) {
                            World.statKillsTotal++;
                            World.statCounters[11 + World.sideIndex]++;
                            World.statCounters[9 + World.sideIndex]++;
                        }
                    }
                } else {
                    World.statDeaths++;
                }
                if (mode == 2 && World.findIdleSlot() != -1) {
                    World.swapSides = !World.hasTarget();
                }
            }
            state[8] = 0;
            // Single player clears these counters on every kind 14 death, whoever the owner is.
            if (!World.multiplayer) {
                World.statCounters[11 + World.sideIndex] = 0;
                World.statKillsTotal = 0;
            }
            // Player-selected units get a 30% chance (randRange(4, 100) below 30) to take nextMode
            // 2 and flags 513 instead of resting; amounts of 10000 or more skip the chance, and
            // above 10000 the rest is forced.
            if (isSelectedByPlayer()) {
                if (amount < 10000 && !World.noStats
                        && World.findIdleSlot() == -1
                        && !hasFlag(512)
                        && !hasFlag(4)
                        && World.randRange(4, 100) < 30) {
                    nextMode = 2;
                    clearFlag(2);
                    addFlag(513);
                } else {
                    rest(amount > 10000);
                }
            } else if (!hasFlag(1024)) {
                rest(false);
            }
            // The match ends when either side counts zero units.
            if (World.countUnits(0, true) == 0 || World.countUnits(1, true) == 0) {
                World.endFlag = true;
                return;
            }
        } else {
            // Other kinds use state[11] as health: a unit already at zero takes no further
            // effects, and reaching zero sets flags 128 and 64 and, with a followTarget, issues
            // order 11 toward its cell.
            if (mode == 2) {
                int spent;
                World.spendResource(spent = lost > state[11] ? state[11] : lost, mode);
            }
            if (mode == 0 && !World.paused && World.multiplayer) {
                if (World.localTeam == 0) {
                    World.statA++;
                } else {
                    World.statB++;
                }
            }
            int previousAmmo = state[11];
            state[11] -= lost;
            if (previousAmmo <= 0) {
                return;
            }
            if (state[11] <= 0) {
                if (mode != 2) {
                    World.statLosses++;
                }
                state[11] = 0;
                addFlag(128);
                addFlag(64);
                if ((state[15] & 8) != 0) {
                    World.statSpecial++;
                }
                if (followTarget != null) {
                    World.addOrder(11, followTarget, World.toCellX(followTarget.posX),
                            World.toCellY(followTarget.posY), 0, 10000);
                    return;
                }
            } else {
                updateStanceState();
                World.clearSelection(-1);
            }
        }
    }

    /**
     * Projects (x1, y1) onto the line through (x2, y2) and (x3, y3), unclamped to the segment,
     * stores the foot in World.hitX/hitY and returns its distance to (x1, y1). t is the fraction
     * along the segment in 256ths: pixel point (5, 5) against (0, 0)-(10, 0) gives t 128 and a
     * foot at pixel (5, 0).
     */
    private static int computeHitDamage(int x1, int y1, int x2, int y2, int x3, int y3) {
        int dx1 = x1 - x2 >> 8;
        int dy1 = y1 - y2 >> 8;
        int dx2 = x3 - x2 >> 8;
        int dy2 = y3 - y2 >> 8;
        int t = (dx1 * dx2 + dy1 * dy2 << 8) / (dx2 * dx2 + dy2 * dy2);
        World.hitX = x2 + t * (x3 - x2 >> 8);
        World.hitY = y2 + t * (y3 - y2 >> 8);
        return World.distanceBetween(World.hitX, World.hitY, x1, y1);
    }

    /**
     * 0 means a hit: kind 16 units with a shape in World.pathTable return 0 when the segment
     * crosses any edge of that closed outline and 99999 otherwise; other units return their
     * distance to the line minus getSpeed, floored at 0.
     */
    private int pathHit(int fromX, int fromY, int toX, int toY) {
        int best = 99999;
        int cellX = posX >> 8;
        int cellY = posY >> 8;
        if (kind == 16 && World.pathTable[state[17]].length - 1 >= state[3]
                && World.pathTable[state[17]][state[3]].length > 0) {
            // Vertices are pixel offsets from the unit; pi starts at 2 and the final index wraps
            // to 0, so a 6-entry table gives edges v0-v1, v1-v2 and v2-v0.
            int[] path = World.pathTable[state[17]][state[3]];
            int pi = 0;
            pi++;
            int prevX = path[0] + cellX;
            pi++;
            int prevY = path[1] + cellY;
            while (pi < path.length + 2) {
                int idx = pi;
                if (pi >= path.length) {
                    idx = 0;
                }
                int curX = path[idx] + cellX;
                int curY = path[idx + 1] + cellY;
                if (World.lineHit(fromX >> 8, fromY >> 8, toX >> 8, toY >> 8, prevX, prevY, curX, curY) != 0) {
                    // World.hitX/hitY become the start coordinate on an axis-aligned segment and
                    // pixelMaxX/pixelMaxY otherwise, then snap to either endpoint coordinate when
                    // within one pixel.
                    World.hitX = fromX == toX ? fromX : World.pixelMaxX << 8;
                    World.hitY = fromY == toY ? fromY : World.pixelMaxY << 8;
                    if ((World.hitX - fromX >= 0 ? World.hitX - fromX : -(World.hitX - fromX)) < 256) {
                        World.hitX = fromX;
                    }
                    if ((World.hitX - toX >= 0 ? World.hitX - toX : -(World.hitX - toX)) < 256) {
                        World.hitX = toX;
                    }
                    if ((World.hitY - fromY >= 0 ? World.hitY - fromY : -(World.hitY - fromY)) < 256) {
                        World.hitY = fromY;
                    }
                    if ((World.hitY - toY >= 0 ? World.hitY - toY : -(World.hitY - toY)) < 256) {
                        World.hitY = toY;
                    }
                    return 0;
                }
                prevX = curX;
                prevY = curY;
                pi = pi + 2;
            }
        } else {
            best = computeHitDamage(posX, posY, fromX, fromY, toX, toY) - getSpeed();
        }
        if (best < 0) {
            return 0;
        }
        return best;
    }

    /**
     * Transports use their position; others add the sheet's cell origin for facing state[36],
     * converted to fixed point.
     */
    public final int getCenterX() {
        int[] offsets = new int[4];
        if (isTransport()) {
            return posX;
        }
        frameSets[sheetIndex].getCellFrame(offsets, state[36], 0, 0, 0);
        return posX + (offsets[0] << 8);
    }

    public final int getCenterY() {
        int[] offsets = new int[4];
        if (isTransport()) {
            return posY;
        }
        frameSets[sheetIndex].getCellFrame(offsets, state[36], 0, 0, 0);
        return posY + (offsets[1] << 8);
    }

    /**
     * Point distance units along World.aimAngle; the vertical component is halved, as elsewhere in
     * this class.
     */
    public final int offsetX(int distance) {
        return posX
                + World.sinOffset(World.cosIndex(World.aimAngle)) * distance;
    }

    public final int offsetY(int distance) {
        return posY + (World.cosOffsetY(World.cosIndex(World.aimAngle)) * distance >> 1);
    }

    private int getRangeX() {
        return offsetX(state[13 + World.mapVariant]);
    }

    private int getRangeY() {
        return offsetY(state[13 + World.mapVariant]);
    }

    private int getSight() {
        if (kind == 14) {
            return state[28];
        }
        return state[13];
    }

    /**
     * Chooses the target the aim line hits: candidates must pass isValidTarget, kind 16 ones need
     * state[14] of 100 or more, and each is tested with pathHit from the centre to the range end.
     * Results go to World.bestKey, aimX/aimY, bestSight and bestUnit, and the chosen distance to
     * bestScore.
     */
    public final Unit findNearestTarget() {
        Unit best = null;
        bestScore = -1;
        int cx = getCenterX();
        int cy = getCenterY();
        World.bestSight = 0;
        int rx = getRangeX();
        int ry = getRangeY();
        World.bestKey = -1L;
        for (int i = 0; i < World.unitCount; i++) {
            Unit cand = World.allUnits[i];
            if (isValidTarget(cand) && (cand.kind != 16 || cand.state[14] >= 100)) {
                long key = cand.pathHit(cx, cy, rx, ry);
                int candAngle;
                int angleDelta;
                // Candidates count when within 40 degrees of the aim angle or when pathHit
                // returned 0.
                if ((angleDelta = World.angleDelta((candAngle = World.angleOf(cand.posX - cx, cand.posY - cy)) * 360 >> 8,
                        World.aimAngle)) <= 40 || key == 0L) {
                    int dist = World.distanceBetween(cand.posX, cand.posY, cx, cy);
                    // Taken when nothing is chosen yet, or when nearer with sight at least the
                    // best so far and a key no worse; either way the key must be 0 or less and the
                    // hit point must lie in the box spanned by the centre and the range end.
                    if ((bestScore < 0 || dist < bestScore && World.bestSight <= cand.getSight()
                            && (World.bestKey < 0L || key <= World.bestKey)) && key <= 0L
                            && (World.hitX <= cx || World.hitX <= rx) && (World.hitX >= cx || World.hitX >= rx)
                            && (World.hitY <= cy || World.hitY <= ry) && (World.hitY >= cy || World.hitY >= ry)) {
                        World.bestKey = key;
                        World.aimX = World.hitX;
                        World.aimY = World.hitY;
                        World.bestSight = cand.getSight();
                        World.bestUnit = cand;
                        best = cand;
                        bestScore = dist;
                    }
                }
            }
        }
        return best;
    }

    public final boolean canReach(Unit target, boolean flag) {
        if (isSelectedByPlayer() && (target == null || !target.isTransport())) {
            return false;
        }
        return false;
    }

    /**
     * findNearestTarget overwrites World's aim globals and bestScore as a side effect.
     */
    public final boolean canReachBoolean(Unit target) {
        if (findNearestTarget() == target && !canReach(target, true)) {
            return true;
        }
        return false;
    }

    /**
     * Aims straight at the target (angleOf converted to degrees), evaluates with simulating set,
     * then restores both aim values; other globals written by findNearestTarget keep their new
     * values. Targets that cannot fight return false before anything changes.
     */
    public final boolean canReachSimulated(Unit target) {
        int savedAngle = World.aimAngle;
        int savedAngleFixed = World.aimAngleFixed;
        if (!target.canFight()) {
            return false;
        }
        simulating = true;
        World.aimAngle = World.angleOf(target.posX - getCenterX(),
                target.posY - getCenterY());
        World.aimAngle = World.aimAngle * 360 >> 8;
        World.aimAngleFixed = World.aimAngle << 8;
        boolean reachable = canReachBoolean(target);
        World.aimAngle = savedAngle;
        World.aimAngleFixed = savedAngleFixed;
        simulating = false;
        return reachable;
    }

    /**
     * Evaluates from another position by moving the unit temporarily and restoring it afterwards.
     */
    public final boolean canReachFromPos(int fromX, int fromY, Unit target) {
        int savedX = posX;
        int savedY = posY;
        posX = fromX;
        posY = fromY;
        boolean result = canReachSimulated(target);
        posX = savedX;
        posY = savedY;
        return result;
    }

    /**
     * AI aiming step. If the nearest target is at least the threshold away (128 in multiplayer,
     * otherwise 64 or 86 by aiLevel), a random miss moves the aim point 25 units short when at
     * least twice the threshold away and 25 long otherwise, and drops the pursuit; the result goes
     * to World.setPosition with mode 4.
     */
    public final void decide() {
        int threshold = World.multiplayer ? 128
                : World.aiLevel == 0 ? 64 : 86;
        int moved = 0;
        World.bestMoveIndex = -1;
        int cx = getCenterX();
        int cy = getCenterY();
        int rx = getRangeX();
        int ry = getRangeY();
        World.setMode(3);
        World.pursuit = findNearestTarget();
        World.clearAim();
        if (bestScore >= threshold) {
            int chance;
            if (!World.multiplayer) {
                // Single player miss chance is 100 minus the cost table entry, read four entries
                // further on when aiLevel is not 0.
                int costIdx = World.aiLevel == 0 ? World.costSlot : World.costSlot + 4;
                chance = 100 - (World.useAltCost ? World.costA[costIdx] : World.costB[costIdx]);
            } else {
                chance = 10;
            }
            if (World.randRange(5, 100) < chance) {
                int aimDist;
                // The vertical distance is doubled to undo offsetY's halved vertical scale.
                int aimIdx = (aimDist = World.distanceBetween(cx, cy << 1,
                        World.aimX, World.aimY << 1))
                        + (bestScore >= threshold * 2 ? -25 : 25);
                World.aimX = offsetX(aimIdx);
                World.aimY = offsetY(aimIdx);
                World.pursuit = null;
                moved = 1;
            }
        }
        if (!canReach(World.pursuit, false)
                && World.pursuit == null
                && moved == 0) {
            // With no target and no miss, aims at the range end point.
            World.aimX = rx - cx + cx;
            World.aimY = ry - cy + cy;
            World.pursuit = null;
        }
        // An excluded target is replaced by the unit it follows.
        if (World.pursuit != null && World.pursuit.excludedFlag) {
            World.pursuit = World.pursuit.followTarget;
        }
        if (isSelectedByPlayer()) {
            World.updateItem(World.localTeam);
        }
        World.setPosition(4, this, World.aimX, World.aimY, 0, 0);
    }

    public final boolean isSelectedByPlayer() {
        if (kind == 14 && state[30] == 1) {
            return true;
        }
        return false;
    }

    public final boolean isTransport() {
        if (kind == 14 && (state[1] == 2 || state[1] == 3)) {
            return true;
        }
        return false;
    }

    /**
     * Facing step to degrees with a quarter-turn offset: with 8 steps, step 0 gives (0 - 2 + 8) *
     * 45 = 270 and step 3 gives 45, matching state[42] from the constructor.
     */
    public final int getFacing() {
        int frameCount = state[37];
        int rem;
        int adj;
        if ((adj = (rem = state[36] % frameCount) - frameCount / 4) < 0) {
            adj += frameCount;
        }
        int facing;
        return facing = (adj * 360) / frameCount;
    }

    /**
     * Row index into World.terrainMods for selected-versus-transport pairs on map variants above
     * 0: 2 when this is selected and the target a transport, 3 the other way round, otherwise and
     * for null -1.
     */
    private int formationBonus(Unit target) {
        if (target == null) {
            return -1;
        }
        if (World.mapVariant > 0 && isSelectedByPlayer() && target.isTransport()) {
            return 2;
        }
        if (World.mapVariant > 0 && isTransport() && target.isSelectedByPlayer()) {
            return 3;
        }
        return -1;
    }

    public final boolean canFight() {
        if (kind == 14 && state[8] > 0 && state[4] != 2
                || (kind == 16 && state[11] > 0)) {
            return true;
        }
        return false;
    }

    /**
     * Clamped at state[45]; on clamping, state[33] is set to the maximum as well.
     */
    private void addHealth(int amount) {
        int maxHealth = state[45];
        state[8] += amount;
        if (state[8] > maxHealth) {
            state[33] = maxHealth;
            state[8] = maxHealth;
        }
    }

    /**
     * Applies item row itemIndex: kind 0 heals by [1], kind 1 adds [1] to state[43], which
     * healthAfter counts, and sets state[44] to 2, kind 2 adds to state[17]. Any other kind still
     * reaches the stance update and is consumed; returns the item kind, or -1 for a negative index
     * or empty row.
     */
    public final int useItem(int itemIndex) {
        if (itemIndex < 0) {
            return -1;
        }
        int[] item;
        if ((item = World.itemTable[itemIndex]) == null) {
            return -1;
        }
        int itemKind;
        if ((itemKind = item[0]) == 0) {
            addHealth(item[1]);
            World.refreshSelection();
            World.flushPending();
        } else if (itemKind == 1) {
            state[43] += item[1];
            state[44] = 2;
        } else if (itemKind == 2) {
            state[17] += item[1];
        }
        updateStanceState();
        World.consumeItem(itemIndex);
        World.clearSelection(-2);
        return itemKind;
    }

    /**
     * Inside the map (edges included), not excludedUnit and not this unit; an excluded unit cannot
     * pick its followTarget; boarded transports, kind 14 with state[4] 2 and, in single player,
     * kind 14 with flag 4 are rejected; kind 16 must pass a state[14] percent roll unless
     * simulating. The target must then be kind 16 with state[15] bit 4 and no flag 4, or kind 14
     * on another team or with flag 512 or 4, and without flag 4096.
     */
    public final boolean isValidTarget(Unit target) {
        if (target.posX >= 0 && target.posY >= 0 && target.posX <= World.mapPixelW << 8
                && target.posY <= World.mapPixelH << 8 && excludedUnit != target) {
            if (this != target && (!excludedFlag || followTarget != target)
                    && (!target.isTransport() || !target.hasFlag(4))
                    && (target.kind != 14 || target.state[4] != 2 && (World.multiplayer || !target.hasFlag(4)))
                    && (simulating || target.kind != 16 || World.randRange(6, 100) < target.state[14])) {
                if (target.kind == 16 && (target.state[15] & 4) != 0 && !target.hasFlag(4)
                        || target.kind == 14 && (state[3] != target.state[3] || target.hasFlag(516))
                                && !target.hasFlag(4096)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public final int getSpeed() {
        if (kind == 14) {
            return World.unitSpeeds[state[1]];
        }
        return World.unitStats[state[1]][11];
    }

    /**
     * Direction 0 decreases y, 2 increases x, 4 increases y and 6 decreases x; odd values combine
     * their two neighbours, and other values leave the position unchanged.
     */
    private void moveBy(int dir, int dx, int dy) {
        if (dir == 0) {
            posY -= dy;
            return;
        }
        if (dir == 1) {
            posX += dx;
            posY -= dy;
            return;
        }
        if (dir == 2) {
            posX += dx;
            return;
        }
        if (dir == 3) {
            posX += dx;
            posY += dy;
            return;
        }
        if (dir == 4) {
            posY += dy;
            return;
        }
        if (dir == 5) {
            posX -= dx;
            posY += dy;
            return;
        }
        if (dir == 6) {
            posX -= dx;
            return;
        }
        if (dir == 7) {
            posX -= dx;
            posY -= dy;
        }
    }

    /**
     * Single player takes World.ownerUnit without target checks; multiplayer takes the nearest
     * valid player unit lacking flags 512 and 4. Either way the unit is returned only when
     * World.canBoardAt accepts its position.
     */
    public final Unit findClosestEnemy() {
        Unit best = null;
        int bestDist = 9999999;
        if (!World.multiplayer) {
            best = World.ownerUnit;
        } else {
            for (int i = 0; i < World.playerCount; i++) {
                int dist;
                if (isValidTarget(World.units[i])
                        && !World.units[i].hasFlag(516)
                        && (dist = World.distanceBetween(World.units[i].posX,
                                World.units[i].posY, posX,
                                posY)) < bestDist) {
                    bestDist = dist;
                    best = World.units[i];
                }
            }
        }
        if (best == null) {
            return null;
        }
        if (World.canBoardAt(best.posX, best.posY, 0)) {
            return best;
        }
        return null;
    }

    /**
     * otherTeams selects units with a different state[3] and otherwise the same one; useMin picks
     * the nearest and otherwise the farthest. Only units that can fight count, and null means
     * none.
     */
    public final Unit findClosest(boolean otherTeams, boolean useMin) {
        Unit best = null;
        int bestDist = useMin ? 9999999 : -1;
        int myTeam = state[3];
        for (int i = 0; i < World.playerCount; i++) {
            int theirTeam = World.units[i].state[3];
            if (World.units[i] != this && (!otherTeams || theirTeam != myTeam)
                    && (otherTeams || theirTeam == myTeam) && World.units[i].canFight()) {
                int dist = World.distanceBetween(World.units[i].posX,
                        World.units[i].posY, posX, posY);
                if (useMin && dist < bestDist || (!useMin && dist > bestDist)) {
                    bestDist = dist;
                    best = World.units[i];
                }
            }
        }
        return best;
    }

    public final Unit findClosestOpponent() {
        return findClosest(true, true);
    }

    public final Unit findFarthestOpponent() {
        return findClosest(true, false);
    }

    /**
     * Tries a one-cell step in direction dir (4096 and 2048 are 16 and 8 pixels) and asks
     * World.tryStep; on success an event with the new tile's column and row is queued. The
     * position is always restored, so only World state changes.
     */
    public final void moveAside(int dir) {
        int savedX = posX;
        int savedY = posY;
        if (World.pauseMoves || hasFlag(4) || hasFlag(4096)) {
            return;
        }
        World.savedTile = World.tileIndex(savedX, savedY);
        moveBy(dir, 4096, 2048);
        int newTile = World.tileIndex(posX, posY);
        World.markTile(World.savedTile);
        if (World.tryStep(this, World.toCellX(savedX), World.toCellY(savedY),
                World.toCellX(posX), World.toCellY(posY))) {
            World.queueEvent(3, this, newTile
                    % World.stride, newTile / World.stride,
                    World.isPlayerTurn() ? 1 : 0, state[12] * 2);
        }
        World.tileFlags[World.savedTile] |= 4;
        World.markMoved(this);
        World.needsRefresh = true;
        World.cooldown = 1500;
        posX = savedX;
        posY = savedY;
    }

    public final byte[] getPortrait() {
        return World.loadPortrait(state[6]);
    }

    public final int getOwnerId() {
        if (kind == 14) {
            return state[3];
        }
        return -1;
    }

    public static boolean canRecruit() {
        return false;
    }

    /**
     * Class 0 sets state[5] to -1 and team 5, any other class sets state[5] to 0 and team 6, on
     * each sub-sprite and each child's sub-sprites. For kind 14 state[5] is the terrain class
     * itself, so repeated calls alternate between the two.
     */
    public final void setTerrainCost() {
        int ownerTeam;
        if (getTerrainClass() == 0) {
            ownerTeam = 5;
            state[5] = -1;
        } else {
            ownerTeam = 6;
            state[5] = 0;
        }
        for (int i = 0; i < subUnits.length; i++) {
            Unit sub;
            if ((sub = subUnits[i]) != null) {
                sub.team = (byte) ownerTeam;
            }
        }
        for (int i = 0; i < 2; i++) {
            Unit child;
            if ((child = getChild(i)) != null) {
                for (int j = 0; j < child.subUnits.length; j++) {
                    Unit grand;
                    if ((grand = child.subUnits[j]) != null) {
                        grand.team = (byte) ownerTeam;
                    }
                }
            }
        }
    }

    /**
     * Angle in degrees between this unit's facing on an 8-step circle and the direction from (dx,
     * dy) toward (cx, cy); 0 for kinds other than 14.
     */
    private int facingDelta(int cx, int cy, int dx, int dy) {
        if (kind != 14) {
            return 0;
        }
        int dirDelta;
        return dirDelta = World.angleDelta(state[36] * 360
                / 8, computeAngleStep(dx, dy, cx, cy, 360));
    }

    private int getTerrainClass() {
        if (kind == 14) {
            return state[5];
        }
        return state[4];
    }

    /**
     * The local unit's shield is reduced by World.moraleBonus.
     */
    public final int getShield() {
        return state[7] - (this == World.localUnit ? World.moraleBonus : 0);
    }

    /**
     * Tries 30 consecutive ids from World.findFreeSpawnBase and returns the first that no player
     * unit's state[6] uses, or -1 when all 30 are taken.
     */
    private int findFreeSpawnId() {
        int baseId = World.findFreeSpawnBase(state[3]);
        for (int i = 0; i < 30; i++) {
            int candidate = baseId + i;
            int used = 0;
            for (int j = 0; j < World.playerCount; j++) {
                if (World.units[j].state[6] == candidate) {
                    used = 1;
                    break;
                }
            }
            if (used == 0) {
                return candidate;
            }
        }
        return -1;
    }

    public final void markStopped() {
        if (isSelectedByPlayer() && !World.lockedFlag) {
            addFlag(2048);
            World.clearSelection(-2);
        }
    }

    /**
     * Only for an excluded transport: from its followTarget's cell, probes up to three cells along
     * the requested offset and issues order 11 at the first one World.canStep accepts. From cell
     * (5, 5) with the target at (6, 5), request (7, 5) probes x 8, 10 and 12; leaving the map,
     * terrain 9 or a blocking unit ends the search with false.
     */
    public final boolean canStepTo(int x, int y, boolean flag) {
        if (isTransport() && excludedFlag) {
            int fromCellX = World.toCellX(posX);
            int fromCellY = World.toCellY(posY);
            int targetCellX = World.toCellX(followTarget.posX);
            int targetCellY = World.toCellY(followTarget.posY);
            int dx = x + (targetCellX - fromCellX);
            int dy = y + (targetCellY - fromCellY);
            int stepX1 = targetCellX;
            int stepY1 = targetCellY;
            for (int stepIndex = 1; stepIndex < 4; stepIndex++) {
                int sx = stepX1 + (dx - stepX1) * stepIndex;
                int sy = stepY1 + (dy - stepY1) * stepIndex;
                if (sx < 0 || sx >= World.stride || sy < 0 || sy >= World.rows
                        || World.terrainType(sx + sy * World.stride) == 9) {
                    return false;
                }
                // Blocking units on a probed cell: kind 14, not this unit, without flag 4096, and
                // either without flag 4 or player-selected.
                short link = World.linkHead[sy * World.stride + sx];
                while (link != -1) {
                    if (World.linkTarget[link].kind == 14 && World.linkTarget[link] != this
                            && (!World.linkTarget[link].hasFlag(4)
                                    || (World.linkTarget[link].isSelectedByPlayer() && isTransport()))
                            && !World.linkTarget[link].hasFlag(4096)) {
                        return false;
                    }
                    link = World.childLinks[link];
                }
                if (World.canStep(this, stepX1, stepY1, sx, sy, false)) {
                    World.addOrder(11, this, sx, sy, 0, flag ? 10000 : 0);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final boolean isBoarded() {
        if (kind == 16 && (state[15] & 8) != 0 && state[11] > 0) {
            return true;
        }
        return false;
    }

    /**
     * For a transport that is not excluded, the target tile must not be terrain 9 or blocked. The
     * first boarded unit that follows nothing, lies inside the map, and either passes
     * World.hitTile for a terrain 7 target tile or is hit by the line stretched to 1.5 times its
     * length within that range, gets order 10 issued with its index.
     */
    public final boolean tryLaunch(int x, int y) {
        if (isTransport() && !excludedFlag) {
            int tile = World.tileIndex(x, y);
            for (int i = 0; i < World.unitCount; i++) {
                Unit other = World.allUnits[i];
                if (World.terrainType(tile) == 9 || World.isBlocked(tile)) {
                    return false;
                }
                if (other.isBoarded() && other.followTarget == null
                        && other.posX > 0 && other.posY > 0
                        && other.posX < World.mapPixelW << 8 && other.posY < World.mapPixelH << 8
                        && (World.terrainType(tile) == 7 && World.hitTile(tile, other)
                                || other.pathHit(posX, posY, posX + (x - posX) * 15 / 10,
                                        posY + (y - posY) * 15 / 10) == 0
                                        && World.distanceBetween(World.hitX, World.hitY, posX, posY)
                                                <= World.distanceBetween(x, y,
                                                        posX, posY) * 15 / 10)) {
                    World.addOrder(10, this, x, y, 0, i);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Walks the 7-entry threat ring from World.threatHead to threatTail and reports any active
     * entry of another team within distanceLimits[3][3].
     */
    public final boolean isThreatened() {
        int head = World.threatHead;
        while (head != World.threatTail) {
            if (World.threatCount[head] > 0 && World.threatTeam[head] != state[3]
                    && World.distanceBetween(World.threatX[head],
                            World.threatY[head], posX,
                            posY) < World.distanceLimits[3][3]) {
                return true;
            }
            head = head + 1 < 7 ? head + 1 : 0;
        }
        return false;
    }

    private static void enqueue(Unit unit) {
        deferredQueue[deferredHead++] = unit;
        if (deferredHead >= 30) {
            deferredHead = 0;
        }
    }

    /**
     * Runs one queued region's executeAction per call; returns false when the ring is empty.
     */
    public static boolean dequeue() {
        if (deferredHead == deferredTail) {
            return false;
        }
        deferredQueue[deferredTail++].executeAction();
        if (deferredTail >= 30) {
            deferredTail = 0;
        }
        return true;
    }

    /**
     * Fires an event region once: it must be armed (0x1000) and have neither 0x4000 nor 0x8000.
     * Setting both marks it fired, and 0x2000 also disarms it.
     */
    private void executeAction() {
        if ((flags & 0x4000) != 0 || (flags & 0x8000) != 0
                || (flags & 0x1000) == 0) {
            return;
        }
        // When state[0] is 10, which the kind 10 constructor always stores, state[4] counts down
        // and the region fires only once it reaches 0.
        if (state[0] == 10) {
            state[4]--;
            if (state[4] > 0) {
                return;
            }
        }
        flags |= 0xc000;
        if ((flags & 0x2000) != 0) {
            flags &= ~0x1000;
        }
        // Kind 10 triggers event state[1]; kinds 9, 11, 19 and 21 trigger state[3], posting it
        // with 5, -1, -1 when World.triggerEvent returns false and advancing the cursor when it
        // returns true.
        if (kind == 10) {
            World.triggerEvent(state[1]);
            return;
        }
        if (kind == 11 || kind == 9 || kind == 19
                || kind == 21) {
            if (!World.triggerEvent(state[3])) {
                World.postEvent(state[3], 5, -1, -1);
                return;
            }
            World.advanceCursor();
        }
    }

    /**
     * Condition checks for an armed region watching the unit with id state[1]; each failing test
     * clears 0x4000 and returns, and only passing all of them runs executeAction.
     */
    public final void checkOrders() {
        if ((flags & 0x1000) == 0) {
            return;
        }
        int slotIndex;
        if ((slotIndex = World.findSlot(state[1])) < 0) {
            flags &= ~0x4000;
            return;
        }
        if (state[2] == 0 && World.slotUnits[slotIndex].getOwnerId() == World.localTeam
                && World.matchMode != 2) {
            flags &= ~0x4000;
            return;
        }
        Unit slotUnit;
        // A kind 16 slot unit of type 6 with state[4] 0 must have state[6] equal to state[2];
        // otherwise a negative state[2] above -100 encodes a team as -(state[2] + 1), so -2 means
        // team 1, which must be the local team.
        if ((slotUnit = World.slotUnits[slotIndex]).kind == 16 && slotUnit.state[1] == 6
                && state[4] == 0) {
            if (slotUnit.state[6] != state[2]) {
                flags &= ~0x4000;
                return;
            }
        } else if (state[2] < 0 && state[2] > -100 && (state[2] + 1 >= 0
                ? state[2] + 1 : -(state[2] + 1)) != World.localTeam) {
            flags &= ~0x4000;
            return;
        }
        if (World.localUnit == null
                || (state[2] > 0 && World.localUnit.id != state[2])) {
            flags &= ~0x4000;
            return;
        }
        // Passes when health is at most a non-negative state[4], or below max plus a negative
        // state[4]: with state[4] = -20 and max 100 it fires below 80.
        int slotCost;
        if ((slotCost = slotUnit.getHealth()) > state[4]
                && (state[4] >= 0
                        || slotCost >= World.slotUnits[slotIndex].getMaxHealth()
                                + state[4])) {
            flags &= ~0x4000;
            return;
        }
        executeAction();
    }

    /**
     * Compares each side's count with its limit, side 0 with state[2] and side 1 with state[1]: a
     * limit of 0 or more requires at most that many units, a negative one at least one. A non-zero
     * state[4] fires at once; zero queues the region for dequeue.
     */
    public final void checkBounds() {
        if ((flags & 0x1000) == 0) {
            return;
        }
        int sideCountA = World.countUnits(0, true);
        int sideCountB = World.countUnits(1, true);
        int limitA = state[2];
        int limitB = state[1];
        if ((limitA >= 0 && sideCountA <= limitA || limitA < 0 && sideCountA > 0)
                && (limitB >= 0 && sideCountB <= limitB || limitB < 0 && sideCountB > 0)) {
            if (state[4] != 0) {
                executeAction();
                return;
            }
            enqueue(this);
            return;
        }
        flags &= ~0x4000;
    }

    /**
     * Watches player units that can fight, lie inside the rectangle and whose team is not
     * defeated; state[5] below 0 accepts any team, otherwise World.teamIds for the unit's team
     * must equal it. A unit not yet bound here (state[40] other than id) whose counter state[41]
     * reached state[4] is bound and fires the region; otherwise its counter grows and 0x8000
     * blocks later scans, and bound units found outside are unbound with the counter reset.
     */
    public final void scanForAllies() {
        if ((flags & 0x1000) == 0 || (flags & 0x8000) != 0) {
            return;
        }
        for (int i = 0; i < World.playerCount; i++) {
            Unit other;
            int isOwner = (other = World.units[i]).state[40] == id ? 1 : 0;
            if (other.canFight() && other.posX >= left
                    && other.posX <= right
                    && other.posY >= top
                    && other.posY <= bottom
                    && World.defeatedTeams[other.state[3]] == 0) {
                if (state[5] < 0 || World.teamIds[other.state[3]] == state[5]) {
                    if (isOwner == 0 && other.state[41] >= state[4]) {
                        other.state[40] = id;
                        executeAction();
                        return;
                    }
                    other.state[41]++;
                    flags |= 0x8000;
                }
            } else if (isOwner != 0) {
                other.state[40] = 0;
                other.state[41] = 0;
            }
        }
        flags &= ~0x4000;
    }

    /**
     * Runs only while armed in phase 0 with no selected child and game state 4; fires, after
     * World.resetOrders and World.stopAll(0), when any of the 24 low bits set in state[1] has
     * World.requiredLevel above state[2].
     */
    private void resolveTarget() {
        int found = 0;
        if ((flags & 0x1000) == 0 || World.phase != 0
                || World.selectedChild != -1 || World.gameState != 4) {
            return;
        }
        for (int bit = 0; bit < 24; bit++) {
            if ((state[1] & 1 << bit) != 0 && World.requiredLevel[bit] > state[2]) {
                found = 1;
            }
        }
        if (found == 0) {
            flags &= ~0x4000;
            return;
        }
        World.resetOrders();
        World.stopAll(0);
        executeAction();
    }

    /**
     * Resolves the watched unit: a negative state[2] means the local unit when its team matches
     * -(state[2] + 1); otherwise state[2] is an id and the cached slot in state[5] is refreshed
     * when it no longer holds that id. Fires when the unit is inside the rectangle and can fight.
     */
    public final void setChildAt() {
        if ((flags & 0x1000) == 0) {
            return;
        }
        if (state[2] < 0) {
            int slot = -1;
            if (World.localUnit != null
                    && (state[2] + 1 >= 0
                            ? state[2] + 1 : -(state[2] + 1)) == World.localTeam) {
                slot = World.findUnitIndex(World.localUnit);
            }
            if (slot < 0) {
                flags &= ~0x4000;
                return;
            }
            state[5] = slot;
        } else if (state[5] < 0 || World.slotUnits[state[5]] == null
                || World.slotUnits[state[5]].id != state[2]) {
            state[5] = World.findSlot(state[2]);
        }
        // An unresolved slot returns without clearing 0x4000.
        if (state[5] == -1) {
            return;
        }
        Unit target;
        int tx = (target = World.slotUnits[state[5]]).posX;
        int ty = target.posY;
        if (tx < left
                || tx > right
                || ty < top
                || ty > bottom
                || !target.canFight()) {
            flags &= ~0x4000;
            return;
        }
        executeAction();
    }

    /**
     * Kind 14 ignores the animation: non-transports need flag 0x10 clear and transports flags
     * 0x1450 clear. Kind 15 needs 0x10 clear and an idle animation, other kinds only idle, where
     * idle means no animation or a single-step one.
     */
    public final boolean canMove() {
        boolean idle = (frameTick < 0
                || (frameTick >= 0 && frameSets[sheetIndex].getFrameWidth(frame) == 1));
        if (kind == 14) {
            if (!isTransport() && (getFlags() & 0x10) == 0
                    || (isTransport() && (getFlags() & 0x1450) == 0)) {
                return true;
            }
            return false;
        }
        if (kind == 15) {
            if ((getFlags() & 0x10) == 0 && idle) {
                return true;
            }
            return false;
        }
        return idle;
    }

    /**
     * Animated units return the union of every step's rectangle, others their cached bounds; the
     * result is the shared boundsTmp, or null without a sheet.
     */
    public final int[] getBounds() {
        if (sheetIndex != -1) {
            if (frameTick >= 0) {
                boundsTmp[0] = Integer.MAX_VALUE;
                boundsTmp[1] = Integer.MAX_VALUE;
                boundsTmp[2] = Integer.MIN_VALUE;
                boundsTmp[3] = Integer.MIN_VALUE;
                int count = frameSets[sheetIndex].getFrameWidth(frame);
                for (int i = 0; i < count; i++) {
                    frameSets[sheetIndex].getFrameRect(boundsOut, frame, i, posX >> 8,
                            posY >> 8, flags & ~0x10000);
                    boundsTmp[0] = boundsTmp[0] < boundsOut[0] ? boundsTmp[0] : boundsOut[0];
                    boundsTmp[1] = boundsTmp[1] < boundsOut[1] ? boundsTmp[1] : boundsOut[1];
                    boundsTmp[2] = boundsTmp[2] > boundsOut[2] ? boundsTmp[2] : boundsOut[2];
                    boundsTmp[3] = boundsTmp[3] > boundsOut[3] ? boundsTmp[3] : boundsOut[3];
                }
                boundsTmp[0] = (boundsTmp[0] << 8) - offX;
                boundsTmp[1] = (boundsTmp[1] << 8) - offY;
                boundsTmp[2] = (boundsTmp[2] << 8) - offX;
                boundsTmp[3] = (boundsTmp[3] << 8) - offY;
                return boundsTmp;
            }
            updateBounds();
            boundsTmp[0] = left;
            boundsTmp[1] = top;
            boundsTmp[2] = right;
            boundsTmp[3] = bottom;
            return boundsTmp;
        }
        return null;
    }

    /**
     * Recomputes only when invalid and a sheet is set: the pixel rectangle of the current frame,
     * part or cell, converted to fixed point and moved by the offset. A unit without a sheet keeps
     * its bounds unchanged.
     */
    public final void updateBounds() {
        if (boundsValid) {
            return;
        }
        if (sheetIndex != -1) {
            if (frameTick >= 0) {
                frameSets[sheetIndex].getFrameRect(boundsOut, frame, step, posX >> 8,
                        posY >> 8, flags & ~0x10000);
            } else if (frame >= 0) {
                frameSets[sheetIndex].getPartRect(boundsOut, frame, posX >> 8, posY >> 8, flags & ~0x10000);
            } else if (step >= 0) {
                frameSets[sheetIndex].getCellFrame(boundsOut, step, posX >> 8, posY >> 8, flags & ~0x10000);
            }
            boundsOut[0] = (boundsOut[0] << 8) - offX;
            boundsOut[1] = (boundsOut[1] << 8) - offY;
            boundsOut[2] = (boundsOut[2] << 8) - offX;
            boundsOut[3] = (boundsOut[3] << 8) - offY;
            left = boundsOut[0];
            top = boundsOut[1];
            right = boundsOut[2];
            bottom = boundsOut[3];
            boundsValid = true;
        }
    }

    /**
     * Flag 0x100000 forces full visibility and kind 0 keeps the old value. Otherwise 15 when the
     * bounds, shifted by viewOrigin, overlap a view of World.viewW by World.viewH pixels, with the
     * bottom test widened by World.viewOffsetY.
     */
    public final void updateVisibility() {
        if ((flags & 0x100000) != 0) {
            visibility = 15;
            return;
        }
        if (kind == 0) {
            return;
        }
        int ownerX = viewOrigin.posX;
        int ownerY = viewOrigin.posY;
        updateBounds();
        visibility = 0;
        if (left + ownerX - (World.viewW << 8) < 0
                && right + ownerX >= 0
                && top + ownerY - (World.viewH << 8) < 0
                && bottom + ownerY + (World.viewOffsetY << 8) >= 0) {
            visibility = 15;
        }
    }

    /**
     * Script commands: 0 moves to pixel (arg1, arg2), 1 moves to the unit with id arg1, 2 sets the
     * position and 3 pursues that unit through World.setPosition, 5 clears 0x4000 and fires, 11
     * arms, 12 disarms, 20 and 21 clear and set 0x40000, 22 and 23 set and clear 0x80000, 25 sets
     * kind 0, 26 team, 51 animation and 52 sheet. Unlisted ops do nothing.
     */
    public final void runCommand(int op, int arg1, int arg2) {
        switch (op) {
            case 0: {
                int px = arg1 << 8;
                int py = arg2 << 8;
                World.markTile(World.tileIndex(px, py));
                World.markTile(World.tileIndex(posX, posY));
                World.tryMove(this, World.toCellX(px), World.toCellY(py), true, 0, false);
                return;
            }
            case 1: {
                Unit target;
                int ax = (target = World.slotUnits[World.findSlot(arg1)]).posX;
                int ay = target.posY;
                World.markTile(World.tileIndex(ax, ay));
                World.tryMove(this, World.toCellX(ax), World.toCellY(ay),
                        true, 3, false);
                World.tileFlags[World.tileIndex(ax, ay)] |= 4;
                return;
            }
            case 2:
                World.setPosition(4, this, arg1 << 8, arg2 << 8, 0, 0);
                return;
            case 3: {
                Unit target;
                World.pursuit = target = World.slotUnits[World.findSlot(arg1)];
                World.setPosition(4, this, target.posX, target.posY, 0, 0);
                return;
            }
            case 5:
                flags &= ~0x4000;
                executeAction();
                return;
            case 11:
                flags |= 0x1000;
                flags &= ~0x4000;
                return;
            case 12:
                flags &= ~0x1000;
                return;
            case 20:
                flags &= ~0x40000;
                return;
            case 21:
                flags |= 0x40000;
                return;
            case 22:
                flags |= 0x80000;
                return;
            case 23:
                flags &= ~0x80000;
                return;
            case 25:
                kind = 0;
                return;
            case 26:
                team = (byte) arg1;
                break;
            case 51: {
                setAnimation(arg1);
                return;
            }
            case 52:
                sheetIndex = arg1;
                return;
            default:
                break;
        }
    }

    /**
     * Draws the current frame at its screen position only when the position lies inside the map
     * grid of 16 by 8 pixel cells.
     */
    public final void placeAt() {
        int cx = World.toPixelX(posX - offX);
        int cy = World.toPixelY(posY - offY);
        int cellX = (posX >> 8) / 16;
        int cellY;
        if ((cellY = (posY >> 8) / 8) >= 0 && cellY < World.rows
                && cellX >= 0 && cellX < World.stride) {
            frameSets[sheetIndex].drawFrame(frame, step, cx, cy, flags & ~0x10000);
        }
    }

    /**
     * Snaps to the centre of the 16 by 8 pixel cell: pixel (37, 13) becomes (40, 12). Division
     * truncates toward zero, so pixel -5 snaps to 8.
     */
    public final void alignToGrid() {
        posX = ((posX >> 8) / 16) * 16 + 8 << 8;
        posY = ((posY >> 8) / 8) * 8 + 4 << 8;
    }

    /**
     * Removes the first link in the firstChild list whose target is child and frees it; nothing
     * happens when no link matches.
     */
    public final void unlinkChild(Unit child) {
        if (firstChild == -1) {
            return;
        }
        if (World.linkTarget[firstChild] == child) {
            short oldFirst = firstChild;
            firstChild = World.childLinks[firstChild];
            World.releaseLink(oldFirst);
            return;
        }
        short prev = firstChild;
        while (World.childLinks[prev] != -1
                && World.linkTarget[World.childLinks[prev]] != child) {
            prev = World.childLinks[prev];
        }
        if (World.childLinks[prev] != -1) {
            short removed = World.childLinks[prev];
            World.childLinks[prev] = World.childLinks[World.childLinks[prev]];
            World.releaseLink(removed);
        }
    }

    /**
     * Releases every link in the childHead list together with its target, leaving childHead at -1.
     */
    private void clearChildren() {
        while (childHead != -1) {
            short nextLink = World.childLinks[childHead];
            World.releaseChild(World.linkTarget[childHead], false);
            World.releaseLink(childHead);
            childHead = nextLink;
        }
    }
}

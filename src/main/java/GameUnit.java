import javax.microedition.lcdui.Graphics;

/**
 * Models one map entity whose behaviour is chosen by its kind byte: animated effects (4), trigger
 * regions (9, 10, 11, 19, 21), combat units (14), their child units (15) and template-built
 * objects (16). The constructor builds the attributes array for each kind. Each frame, update()
 * runs logic and act() draws. Slot tables from GameCanvas.animFrames attach effect units through
 * applySlots and queueTriggers, and the flag changes they request are collected in the static
 * queue and applied later by processQueue. Units that are still animating are tracked in a static
 * pending list. Triggers are checked every frame and then fire directly or through the static
 * death ring buffer. Combat code covers targeting, damage falloff and kill handling. Static fields
 * such as camera, the queues and the bounds buffers are shared by every instance, so calls must
 * not interleave on them.
 */
public final class GameUnit {

    /**
     * Position in 8.8 fixed point (pixel value shifted left by 8), as the constructor stores it;
     * 256 units make one pixel.
     */
    public int posX;
    public int posY;
    /**
     * Subtracted from the position before drawing and when bounds are computed, in the same 8.8
     * units as posX and posY.
     */
    public short offsetX;
    public short offsetY;
    /**
     * Instance flag word, passed to the Sprite draw and bounds calls with bit 0x10000 masked out.
     * Bits 0x40000 and 0x80000 gate update, bit 0x1000 arms triggers, bits 0x4000 and 0x8000 block
     * re-firing, bit 0x200000 is set at construction and cleared each update, and bit 0x400000
     * marks membership of the pending list.
     */
    public int flags;
    /**
     * Shared sprite table indexed by typeId; the palette changes below are made on these shared
     * entries, so they are restored after drawing.
     */
    public static BitmapFont[] sprites;
    /**
     * The Graphics the canvas draws the aiming dots with, in screen pixels; the canvas sets it
     * with the sheet class's Graphics whenever it switches between the tile buffer and the screen.
     */
    public static Graphics screenGraphics;

    public static void setGraphics(Graphics g) {
        screenGraphics = g;
    }
    public int typeId;
    /**
     * -1 means no animation; setAnimationOrStep stores it for any negative request.
     */
    public short animId = -1;
    public short frameIndex;
    /**
     * A negative value switches paintAt and updateBounds to their whole-animation or single-image
     * modes and makes advanceFrame do nothing.
     */
    public short frameTick;
    /**
     * Cache flag for the bound fields. It is cleared whenever the animation, the frame or (in
     * applySlots) the placed position changes, and updateBounds recomputes only while it is false.
     */
    public boolean boundsValid;
    /**
     * Bounds in 8.8 units, with right and bottom inclusive (renderSprite adds 1 before converting
     * the width). Trigger kinds 10 and 11 use them as their fixed region.
     */
    public int boundLeft;
    public int boundTop;
    public int boundRight;
    public int boundBottom;
    public byte priority;
    /**
     * Selects the branch taken in the constructor, update, act and the flag accessors; 0 makes
     * both dispatch switches do nothing.
     */
    public byte kind;
    /**
     * Layout depends on kind. Kind 14 holds 46 entries: 8 is current health, 35 the flag word, 36
     * the facing index, 37 the direction count and 31-32 the child indices. Kind 16 holds 19
     * entries: 11 is health and 18 the flag word.
     */
    public int[] attributes;
    /**
     * renderSprite skips attached drawing for uid 12000, the value reset gives the aim marker.
     */
    public short uid;
    public int auxValue = 0;
    /**
     * Last GameCanvas.cellCount on which advanceFrame called GameCanvas.collectNearby, so a unit is marked at most once
     * per tick; updateState compares it too.
     */
    public int lastUpdateTick = -1;
    /**
     * Raised by setFlags, addFlags and removeFlags only when the flag word really changes;
     * consumed and cleared by runAction and updateState.
     */
    public boolean stateChanged = false;
    /**
     * Head index of a list in GameCanvas.cacheScreens and GameCanvas.nextLinks, ended by -1; renderSprite draws
     * its hidden members clipped to this unit's bounds.
     */
    public short attachedHead = -1;
    /**
     * Head of a second link list whose units releaseAttached removes from the game when the state
     * changes.
     */
    public short ownedHead = -1;
    public short padX;
    public short padY;
    public byte subKind;
    public byte subFlag;
    /**
     * Slot of the table entry that placed this unit, plus 20 when the placing unit is of kind 15.
     */
    public int slotIndex = 0;
    public boolean hidden = false;
    public byte palette;
    /**
     * renderSprite adds camera.posX and camera.posY to every position, so this unit's position
     * acts as the scroll offset.
     */
    public static GameUnit camera;
    public static GameUnit focusTarget;
    /**
     * Compact array of units still animating under a slot, with pendingCount live entries; each
     * member's pendingIndex records its own index so removePending can remove it in constant time.
     */
    public static GameUnit[] pendingUnits;
    public static int pendingCount;
    public byte pendingIndex;

    /**
     * These per-slot arrays are sized to one row of GameCanvas.animFrames by initSlots and stay null
     * until then; every slot method assumes it has been called.
     */
    public GameUnit[] slotUnits;
    /**
     * Frames that a slot's activation condition has held, with -1 meaning inactive, so the first
     * active frame counts 0.
     */
    public int[] slotCounters;
    /**
     * Per-unit copy of a value set; slot entries at or below -5000 read localValues[-5000 - v],
     * e.g. -5002 reads index 2.
     */
    public int[] localValues;
    /**
     * Set once the slot's unit finishes its animation for the first time, so the end-of-animation
     * flag masks are queued only once per activation.
     */
    public boolean[] slotTriggered;

    public int tableIndex;
    /**
     * Position and offset of the last unit that applySlots placed in any slot; entries with option
     * bit 0x40 add the previous offsets, chaining one effect onto another.
     */
    public int lastX;
    public int lastY;
    public int lastOffsetX;
    public int lastOffsetY;

    /**
     * Static queue of (owner, new flag word) pairs, 20 long, reallocated by every initSlots call;
     * applySlots appends and processQueue applies and empties it.
     */
    public static int[] queuedFlags;
    public static GameUnit[] queuedUnits;
    public static int queuedCount;
    public static int currentLayer;
    public static int auxCounter;
    /**
     * Units queued for later drawing when queueTriggers is called with deferRun; holds at most 30.
     */
    public static GameUnit[] drawQueue = new GameUnit[30];
    public static int drawQueueCount = 0;
    /**
     * Index into GameCanvas.objects of the unit planTurn picked, or -1 when none was found.
     */
    public static int attackTarget;
    public GameUnit linkedUnit;
    /**
     * Running total of damage taken; getSpareAmount subtracts it, so absorption shrinks as hits
     * add up.
     */
    public int accumulatedDamage;
    public int chargeTicks;
    /**
     * True only while isReachable runs, which makes isValidTarget skip its random roll for kind 16
     * targets.
     */
    public static boolean previewMode;
    /**
     * Distance to the unit that findTarget last picked, or -1 when it found none; moveTowardTarget
     * reads it.
     */
    public static int bestDistance;
    public boolean retreating;
    public GameUnit escort;
    /**
     * Excluded by isValidTarget no matter what else holds.
     */
    public static GameUnit ignoredUnit;

    /**
     * Parallel falloff tables used when takeDamage gets a negative range: the first distance not
     * below dist picks the percent. Example: dist 4 skips 1 and 3 and stops at 5, giving 93%;
     * above 50 nothing matches and the percent stays 0.
     */
    public static final int[] FALLOFF_PERCENTS = {100, 97, 93, 89, 80, 60, 0};
    public static final int[] FALLOFF_DISTANCES = {1, 3, 5, 10, 20, 50, 0};

    /**
     * Ring buffer of 30: enqueueDeath writes at the tail, processDeathQueue reads at the head, and
     * equal indices mean empty.
     */
    public static GameUnit[] deathQueue = new GameUnit[30];
    public static int deathQueueTail;
    public static int deathQueueHead;
    /**
     * Shared result buffer that computeBounds returns; each call overwrites it, so callers must
     * copy the values before calling again. boundsTemp is the matching scratch array.
     */
    public static int[] boundsResult = new int[4];
    public static int[] boundsTemp = new int[4];
    /**
     * Set to 15 or 0 by updateVisibility.
     */
    public int visibility;

    // -- 构造 ----------------------------------------------------------------

    public GameUnit() {
        // With typeId -1 the drawing, frame stepping and bounds methods all return at once.
        typeId = -1;
    }

    public GameUnit(int type, int x, int y, int uid) {
        // Converts pixel coordinates to 8.8 fixed point, so x=10 is stored as 2560.
        posX = x << 8;
        posY = y << 8;
        this.typeId = type;
        this.uid = (short) uid;
    }

    /**
     * The layout of data depends on kind. The fallthroughs are deliberate: kind 11 continues into
     * the plain copy and kind 14 into setting the animation.
     */
    public GameUnit(int kind, int[] data, int type, int x, int y, int uid) {
        this(type, x, y, uid);
        this.kind = (byte) kind;

        switch (this.kind) {
            case 4:
                // data[0] is the animation to start.
                setAnimation(data[0]);
                break;
            case 11:
                // The region spans data[1] by data[2] pixels from the spawn point, stored in 8.8.
                boundLeft = posX;
                boundTop = posY;
                boundRight = posX + (data[1] << 8);
                boundBottom = posY + (data[2] << 8);
                boundsValid = true;
            // fallthrough
            case 9:
            case 19:
            case 21:
                // The whole data array is copied, and data[0] lands in the flag bits from 0x1000
                // up: data[0]=1 sets 0x1000, the bit every trigger check needs before it fires.
                attributes = new int[data.length];
                flags = data[0] << 12;
                System.arraycopy(data, 0, attributes, 0, data.length);
                break;
            case 10: {
                int n = data.length - 2;
                if (this.kind == 10) {
                    n++;
                }
                attributes = new int[n];
                // The array keeps the kind at index 0, followed by data from index 3 onward;
                // data[1] and data[2] become the region size, as in kind 11.
                attributes[0] = this.kind;
                flags = data[0] << 12;
                System.arraycopy(data, 3, attributes, 1, data.length - 3);
                boundLeft = posX;
                boundTop = posY;
                boundRight = posX + (data[1] << 8);
                boundBottom = posY + (data[2] << 8);
                boundsValid = true;
                break;
            }
            case 14: {
                // Indices 0-9 come from data and are followed by the template row chosen by
                // attributes[1], so the template must fit into the 36 remaining entries.
                attributes = new int[46];
                System.arraycopy(data, 0, attributes, 0, 10);
                System.arraycopy(GameCanvas.unitStats[attributes[1]], 0, attributes, 10,
                        GameCanvas.unitStats[attributes[1]].length);

                loadLocalValues(GameCanvas.collisionData[attributes[26]]);

                // Snaps to a tile centre before the tile is claimed, so that occupyTile and tileAt
                // agree on the cell.
                alignToTile();

                if (hasAmmo()) {
                    GameCanvas.occupyTile(GameCanvas.tileIndex(posX, posY));
                }

                // Both child slots start empty (-1); spawnChild fills them in.
                for (int i = 0; i < 2; i++) {
                    attributes[31 + i] = -1;
                }

                // The facing index comes from attributes[2] over 8 directions, and attributes[42]
                // holds it in degrees with a quarter turn removed. Example: index 2 gives
                // 2*360/8-90 = 0, and index 0 gives -90, which the wrap below makes 270.
                // attributes[45] keeps the starting health as the maximum.
                attributes[36] = attributes[2];
                attributes[37] = 8;
                attributes[42] = attributes[36] * 360 / attributes[37] - 90;
                attributes[45] = attributes[8];

                if (attributes[42] < 0) {
                    attributes[42] += 360;
                }

                // A non-positive attributes[6] gets the first id from the team's uid block that no
                // soldier uses yet.
                if (attributes[6] <= 0) {
                    attributes[6] = findFreeSlotId();
                }

                setAnimation(attributes[2]);

                // attributes[3] below 10 is a raw team id. The first id seen claims team slot 0
                // (as does a repeat of it) and any other id takes slot 1. attributes[3] is then
                // rewritten to that slot, so later code can index teamColors with it.
                int colorIdx = attributes[3] == 0 ? 0 : 1;
                if (attributes[3] < 10) {
                    GameCanvas.setFlag(typeId, colorIdx);
                    if (GameCanvas.choiceIndex[0] < 0 || GameCanvas.choiceIndex[0] == attributes[3]) {
                        GameCanvas.choiceIndex[0] = attributes[3];
                        GameCanvas.teamPalettes[0] = colorIdx;
                        attributes[3] = 0;
                    } else {
                        GameCanvas.choiceIndex[1] = attributes[3];
                        GameCanvas.teamPalettes[1] = colorIdx;
                        attributes[3] = 1;
                    }
                } else {
                    // Values of 10 and up mean a team id plus 10; only the palette is taken from
                    // the matching slot, and attributes[3] keeps the raw value.
                    GameCanvas.setFlag(typeId, GameCanvas.teamPalettes[attributes[3] - 10 == GameCanvas.choiceIndex[0] ? 0 : 1]);
                }

                // Falls through to case 15, whose setAnimation(data[2]) repeats the animation set
                // above with the same value and so does not rewind it.
                addFlags(1);
            }
            // fallthrough
            case 15:
                setAnimation(data[2]);
                break;
            case 16: {
                // Entries 0-4 come from data and the 13 template values go to 5-17; entry 18, the
                // flag word, starts at 0.
                attributes = new int[19];
                System.arraycopy(data, 0, attributes, 0, 5);

                int buildingType = attributes[1];
                System.arraycopy(GameCanvas.actorTemplates[buildingType], 0, attributes, 5, 13);

                loadLocalValues(GameCanvas.collisionData[attributes[10]]);
                setAnimation(attributes[3]);

                // When bit 1 of attributes[2] is set, the object starts with zero health and flag
                // 4; otherwise it gets flag 1.
                if ((attributes[2] & 1) != 0) {
                    attributes[11] = 0;
                    addFlags(4);
                } else {
                    addFlags(1);
                }
            }
            break;
            default:
                break;
        }

        // Set on every new unit and cleared by its first update; applySlots adds nothing to the
        // pending list while an owner still carries this bit.
        flags |= 0x200000;
    }

    // ======================= 每帧更新 =========================================

    public final void update() {
        // runCommand 21 sets bit 0x40000 and 22 sets 0x80000; either one stops the per-frame
        // logic.
        if ((flags & 0x40000) != 0) {
            return;
        }
        if ((flags & 0x80000) != 0) {
            return;
        }
        // Cleared every frame so that applySlots, which runs after this in updateState and
        // runAction, can set it again for this frame only.
        flags &= ~0x200000;

        // Kinds 9, 11 and 19 run no logic here; they fire through checkTrigger, checkOrder or the
        // death queue.
        switch (kind) {
            case 4:
                stepFrame();
                return;
            case 10:
                checkTargetLock();
                break;
            case 14:
                updateState();
                return;
            case 16:
                runAction();
                return;
            case 21:
                checkTech();
                return;
            default:
                break;
        }
    }

    /**
     * The drawing pass; unlike update, only bit 0x40000 suppresses it.
     */
    public final void act() {
        if ((flags & 0x40000) != 0) {
            return;
        }

        switch (kind) {
            case 3:
                if (!hidden) {
                    draw();
                }
                break;
            case 4:
                if (!hidden) {
                    // The sprite entry is shared, so the palette from attributes[0] is applied
                    // only for this draw and then put back.
                    int savedColor = GameCanvas.sprites[typeId].currentSet;
                    GameCanvas.sprites[typeId].setCurrentSet(attributes[0]);
                    draw();
                    GameCanvas.sprites[typeId].setCurrentSet(savedColor);
                    return;
                }
                break;
            case 14:
                runAttackPhase();
                return;
            case 15:
                draw();
                return;
            case 16:
                runSpecial();
                return;
            default:
                break;
        }
    }

    // ======================= 基本绘制/动画 =====================================

    public final boolean setAnimationOrStep(int anim) {
        // Returns true only when a different animation was started, so callers can tell a restart
        // from a step.
        if (anim < 0) {
            animId = -1;
            return false;
        }
        if (animId == anim) {
            advanceFrame();
            return false;
        }
        setAnimation(anim);
        return true;
    }

    public final void stepFrame() {
        advanceFrame();
    }

    public final void draw() {
        renderSprite();
    }

    /**
     * Only a real change resets the frame, the tick and the bounds cache; repeating the current id
     * keeps the animation running.
     */
    public final void setAnimation(int anim) {
        if (anim != animId) {
            animId = (short) anim;
            frameIndex = 0;
            frameTick = 0;
            boundsValid = false;
        }
    }

    /**
     * Finished means on the last frame and, when that frame has a non-zero delay, on its final
     * tick. Example: 4 frames with delay 3 finish at frameIndex 3 and frameTick 2; with delay 0
     * the last frame alone is enough.
     */
    public final boolean isAnimFinished() {
        if (frameIndex != sprites[typeId].getCharWidth(animId) - 1) {
            return false;
        }
        int delays;
        if ((delays = sprites[typeId].getCharPart(animId, frameIndex)) != 0
                && frameTick != delays - 1) {
            return false;
        }
        return true;
    }

    /**
     * Chooses the draw mode in the same order as updateBounds: a specific frame when frameTick >=
     * 0, otherwise the whole animation, otherwise frameIndex used as a plain image id.
     */
    public final void paintAt(int x, int y) {
        if (frameTick >= 0) {
            sprites[typeId].drawCharAt(animId, frameIndex, x, y, flags & ~0x10000);
        } else if (animId >= 0) {
            sprites[typeId].drawFrame(animId, x, y, flags & ~0x10000);
        } else if (frameIndex >= 0) {
            sprites[typeId].drawGlyph(frameIndex, x, y, flags & ~0x10000);
        }
    }

    /**
     * After drawing itself, this draws the hidden units attached to it, each clipped to this
     * unit's bounds.
     */
    private void renderSprite() {
        if (typeId == -1) {
            return;
        }
        // Screen position is (pos + camera.pos - offset) >> 8 plus the screen offset. Example:
        // posX 100<<8 with camera.posX -40<<8 and no offset gives pixel 60 plus screenOffsetX.
        paintAt(
                (posX + camera.posX - offsetX >> 8) + GameCanvas.screenOffsetX,
                (posY + camera.posY - offsetY >> 8) + GameCanvas.viewOffsetY);

        if (hidden || kind == 1 || uid == 12000) {
            return;
        }
        if (attachedHead == -1) {
            return;
        }
        updateBounds();

        int x = GameCanvas.toScreenX(boundLeft);
        int y = GameCanvas.toScreenY(boundTop);
        // Bounds are inclusive in 8.8, so 1 is added before shifting: left 0 and right 0x0FFF give
        // 4096>>8 = 16 pixels.
        int w = boundRight - boundLeft + 1 >> 8;
        int h = boundBottom - boundTop + 1 >> 8;
        // The current clip is saved so that the clipRect below, which narrows it, can be undone
        // after the attached units are drawn.
        int clipX = BitmapFont.graphics.getClipX();
        int clipY = BitmapFont.graphics.getClipY();
        int clipW = BitmapFont.graphics.getClipWidth();
        int clipH = BitmapFont.graphics.getClipHeight();

        BitmapFont.graphics.clipRect(x, y, w, h);
        for (short id = attachedHead; id != -1; id = GameCanvas.nextLinks[id]) {
            GameUnit u;
            // Only attached units marked hidden are drawn here, each with its own palette and the
            // shared palette restored afterwards; they return from their own renderSprite right
            // after painting, because hidden stops the recursion.
            if ((u = GameCanvas.cacheScreens[id]).hidden) {
                int savedColor = sprites[u.typeId].currentSet;
                sprites[u.typeId].setCurrentSet(u.palette);
                u.renderSprite();
                sprites[u.typeId].setCurrentSet(savedColor);
            }
        }
        BitmapFont.graphics.setClip(clipX, clipY, clipW, clipH);
    }

    public final void advanceFrame() {
        if (typeId == -1) {
            return;
        }
        // Static image and whole-animation modes have no per-frame timing to advance.
        if (frameTick < 0) {
            return;
        }

        // Marks the unit dirty at most once per tick, and only in engine state 4 outside dialog
        // states 11 and 12.
        if (GameCanvas.gameState == 4 && GameCanvas.phase != 11 && GameCanvas.phase != 12) {
            if (!hidden) {
                if (GameCanvas.cellCount > lastUpdateTick) {
                    lastUpdateTick = GameCanvas.cellCount;
                    GameCanvas.collectNearby(this);
                }
            }
        }

        int delays;
        // A zero delay holds the frame indefinitely.
        if ((delays = sprites[typeId].getCharPart(animId, frameIndex)) == 0) {
            return;
        }
        // The tick counts up to the frame's delay. Example: with delay 3, calls one and two only
        // raise the tick, and call three moves to the next frame, wrapping to frame 0 after the
        // last.
        frameTick++;
        if (delays > frameTick) {
            return;
        }
        frameTick = 0;
        frameIndex++;
        boundsValid = false;
        if (frameIndex >= sprites[typeId].getCharWidth(animId)) {
            frameIndex = 0;
        }
    }

    /**
     * spellId selects the slot table row, which fixes how many slots exist. The static queue
     * arrays are also reallocated here, which discards any entries another unit had queued.
     */
    public final void initSlots(int spellId) {
        int count = GameCanvas.animFrames[spellId].length;

        slotUnits = new GameUnit[count];
        slotCounters = new int[count];
        slotTriggered = new boolean[count];
        tableIndex = spellId;

        queuedFlags = new int[20];
        queuedUnits = new GameUnit[20];
        lastX = 0;
        lastY = 0;
        lastOffsetX = 0;
        lastOffsetY = 0;
        queuedCount = 0;

        // Counters start at -1 so that the first active frame in applySlots counts 0.
        for (int i = 0; i < count; i++) {
            slotCounters[i] = -1;
        }
    }

    /**
     * Also nulls the static queue, so processQueue must not run until some unit calls initSlots
     * again.
     */
    public final void clearSlots() {
        queuedFlags = null;
        queuedUnits = null;
        slotUnits = null;
        slotCounters = null;
        slotTriggered = null;
    }

    private void loadLocalValues(int[] values) {
        int count;
        // An empty set leaves localValues as it was, possibly null.
        if ((count = values.length) <= 0) {
            return;
        }

        localValues = new int[count];
        System.arraycopy(values, 0, localValues, 0, count);
    }

    /**
     * Drops every slot unit from the pending list and then sets kind to 0, so that update, act and
     * updateVisibility ignore this unit from then on.
     */
    public final void releaseSlots() {
        for (int i = 0; i < GameCanvas.animFrames[tableIndex].length; i++) {
            if (slotUnits[i] == null) {
                continue;
            }
            dropPending(slotUnits[i]);
            slotUnits[i] = null;
        }
        kind = 0;
    }

    /**
     * Applies the flag words applySlots queued this frame, in queue order; a later entry for the
     * same unit overwrites an earlier one.
     */
    public static void processQueue() {
        for (int i = 0; i < queuedCount; i++) {
            GameUnit target;
            // A newly requested bit 4 on a unit that lacks it sets off an area blast at the unit's
            // position, with strength attributes[19] for kind 14 and attributes[5] otherwise.
            if (!(target = queuedUnits[i]).hasFlag(4) && (queuedFlags[i] & 4) != 0) {
                target.damageArea(target.posX, target.posY,
                        target.kind == 14
                                ? target.attributes[19]
                                : target.attributes[5]);
            }
            // Bits 0x100000 to 0x400000 act as one-shot commands handled below and are masked out
            // before storing. 0x800000 is not masked, so it stays in the stored word.
            target.setFlags(queuedFlags[i] & ~0x700000);

            // For kind 16 objects of type 11, the state of both the unit's tile and the one 8
            // pixels above it (2048 in 8.8, one tile row) is reset.
            if (target.kind == 16 && target.attributes[1] == 11) {
                int tileB = GameCanvas.tileIndex(target.posX, target.posY - 2048);
                int tileA = GameCanvas.tileIndex(target.posX, target.posY);
                GameCanvas.setHighNibble(tileA, 0);
                GameCanvas.setHighNibble(tileB, 0);
            }

            if ((queuedFlags[i] & 0x400000) != 0) {
                target.releaseSlots();
            }
            if ((queuedFlags[i] & 0x800000) != 0) {
                target.priority = 7;
            }
            // Object types 7 and 0 of kind 16 drop to priority 1 and everything else to 2, and the
            // unit's tile is released.
            if ((queuedFlags[i] & 0x100000) != 0) {
                if (target.kind == 16
                        && (target.attributes[1] == 7
                        || target.attributes[1] == 0)) {
                    target.priority = 1;
                } else {
                    target.priority = 2;
                }
                GameCanvas.clearBlockedFlag(GameCanvas.tileIndex(target.posX, target.posY));
            }
            queuedFlags[i] = 0;
        }
        queuedCount = 0;
    }

    /**
     * Walks the slot row in order, matching each entry sp against the owner's flag word. sp[0]
     * lists the bits needed to start, sp[1] the bits that cancel, and sp[2] the bits that keep an
     * existing unit alive. sp[6] is the start delay and sp[13] the required state s (-1 any, -2
     * any with s added to the animation). sp[3] and sp[4] are the sprite type and animation, and
     * sp[12] holds option bits. owner may differ from this when a child applies its slots for its
     * parent.
     */
    private void applySlots(GameUnit owner, int x, int y, int offs, int s) {
        int ownerFlags = owner.getFlags();
        currentLayer = GameCanvas.layerOf(owner);

        for (int slot = 0; slot < GameCanvas.animFrames[tableIndex].length; slot++) {
            int[] sp;
            // 大于 -5000 的值为常量，否则为 localValues 的下标
            if (((sp = GameCanvas.animFrames[tableIndex][slot])[1] & ownerFlags) != 0) {
                slotCounters[slot] = -1;
                if ((sp[12] & 2) == 0) {
                    GameCanvas.unlinkUnit(slotUnits[slot]);
                }
                if (slotUnits[slot] != null) {
                    dropPending(slotUnits[slot]);
                    slotUnits[slot] = null;
                }
            } else if (slotUnits[slot] != null && sp[2] > 0 && (sp[2] & ownerFlags) == sp[2]
                    || (sp[0] & ownerFlags) == sp[0]) {
                // In frame-bound mode (option bit 4) the slot waits, without counting, until both
                // sp[14] and sp[15] resolve to non-negative values.
                if ((sp[12] & 4) == 0
                        || (sp[15] > -5000 ? sp[15] : localValues[-5000 - sp[15]]) >= 0
                        && (sp[14] > -5000 ? sp[14] : localValues[-5000 - sp[14]]) >= 0) {
                    slotCounters[slot]++;
                    // The effect appears once the counter reaches the resolved delay and the state
                    // matches. Example: delay 3 places it on the fourth active frame (counter 0,
                    // 1, 2, 3).
                    if (slotCounters[slot] >= (sp[6] > -5000 ? sp[6] : localValues[-5000 - sp[6]])
                            && (sp[13] < 0 || sp[13] == s)) {
                        int animOffs = sp[13] == -2 ? s : 0;
                        int anim;
                        if ((anim = sp[4] > -5000 ? sp[4] : localValues[-5000 - sp[4]]) >= 0) {
                            anim += animOffs;
                        }

                        int type = sp[14] > -5000 ? sp[14] : localValues[-5000 - sp[14]];
                        int dir = sp[15] > -5000 ? sp[15] : localValues[-5000 - sp[15]];
                        boolean hit = anim > -1;
                        int[] frameRect = new int[4];

                        // Frame-bound mode uses the bounds of frame dir of sprite type as the
                        // offset. dir is shifted by s (bit 0x40), by offs (bit 8), or by offs when
                        // sp[13] is -2. A result with both first values equal to -123 counts as no
                        // frame, so nothing is placed.
                        if ((sp[12] & 4) != 0) {
                            if ((sp[12] & 0x40) != 0) {
                                dir = dir + s;
                            } else if ((sp[12] & 8) != 0) {
                                dir = dir + offs;
                            } else {
                                dir = dir + (sp[13] == -2 ? offs : 0);
                            }
                            sprites[type].measureGlyph(frameRect, dir, 0, 0, 0);
                            hit = !(frameRect[0] == -123 && frameRect[1] == -123);
                        }

                        if (hit) {
                            int mAnim = sp[7] > -5000 ? sp[7] : localValues[-5000 - sp[7]];
                            // Option bit 2 reuses this unit itself instead of creating a kind 4
                            // effect unit with uid 10000; option bits 0x80, 0x100 and 0x200 force
                            // priority 7, 2 or 3, and a later bit wins.
                            if (slotUnits[slot] == null) {
                                if ((sp[12] & 2) == 0) {
                                    slotUnits[slot] = new GameUnit(4, new int[]{0}, 0, 0, 0, 10000);
                                    slotUnits[slot].priority = priority;
                                } else {
                                    slotUnits[slot] = this;
                                    flags &= ~0x400000;
                                }

                                if ((sp[12] & 0x80) != 0) {
                                    slotUnits[slot].priority = 7;
                                }
                                if ((sp[12] & 0x100) != 0) {
                                    slotUnits[slot].priority = 2;
                                }
                                if ((sp[12] & 0x200) != 0) {
                                    slotUnits[slot].priority = 3;
                                }
                                slotTriggered[slot] = false;

                                GameUnit created = slotUnits[slot];
                                created.typeId = sp[3] > -5000 ? sp[3] : localValues[-5000 - sp[3]];
                                created.setAnimationOrStep(anim);
                            }

                            GameUnit unit = slotUnits[slot];
                            unit.typeId = sp[3] > -5000 ? sp[3] : localValues[-5000 - sp[3]];

                            // While the slot is still in its start-up frames, or its end masks
                            // have not yet been applied, the owner carries 0x210000; this also
                            // keeps the owner's units out of the pending list this frame.
                            if (slotCounters[slot] <= mAnim
                                    || !slotTriggered[slot] && (sp[10] != 0 || sp[11] != 0)) {
                                owner.flags |= 0x210000;
                            }

                            // An animating unit (timed frames, more than one frame, option bit
                            // 0x20 clear) joins the pending list at most once; the 0x400000 bit
                            // records membership.
                            if ((owner.flags & 0x200000) == 0
                                    && (unit.flags & 0x400000) == 0
                                    && (sp[12] & 0x20) == 0
                                    && unit.frameTick >= 0
                                    && (unit.frameTick < 0 || sprites[unit.typeId].getCharWidth(unit.animId) != 1)) {
                                unit.pendingIndex = (byte) pendingCount;
                                unit.flags |= 0x400000;
                                pendingUnits[pendingCount++] = unit;
                            }

                            // Once a unit is pending, this method no longer steps it; it only
                            // restarts it when the requested animation changes.
                            if (unit.animId != anim
                                    || (sp[12] & 0x20) == 0 && (unit.flags & 0x400000) == 0) {
                                unit.setAnimationOrStep(anim);
                            }
                            unit.posX = x;
                            unit.posY = y;

                            // Outside frame-bound mode the resolved sp[14] and sp[15] serve
                            // directly as negated raw offsets.
                            if ((sp[12] & 4) != 0) {
                                unit.offsetX = (short) -(frameRect[0] << 8);
                                unit.offsetY = (short) -(frameRect[1] << 8);
                            } else {
                                unit.offsetX = (short) -type;
                                unit.offsetY = (short) -dir;
                            }
                            unit.slotIndex = slot;

                            if (kind == 15) {
                                unit.slotIndex += 20;
                            }

                            if ((sp[12] & 0x40) != 0) {
                                unit.offsetX += lastOffsetX;
                                unit.offsetY += lastOffsetY;
                            }

                            // Compared with the last unit placed in any slot, so a unit sharing
                            // the previous unit's spot keeps its cached bounds.
                            if (lastX != unit.posX || lastY != unit.posY) {
                                unit.boundsValid = false;
                            }
                            lastX = unit.posX;
                            lastY = unit.posY;
                            lastOffsetX = unit.offsetX;
                            lastOffsetY = unit.offsetY;

                            // The owner's new flag word is queued when the counter hits sp[7],
                            // when sp[7] is below -800 and slot (slot + sp[7] + 1000) has finished
                            // (-1001 names the slot before), or when sp[7] is -1 and this unit
                            // first finishes. The word is the flags captured at entry with sp[8]
                            // cleared and sp[9] set: flags 0101, sp[8] 0001 and sp[9] 1000 give
                            // 1100.
                            if (mAnim >= 0 && slotCounters[slot] == mAnim
                                    || mAnim < -800 && slotUnits[slot + mAnim + 1000].isAnimFinished()
                                    || !slotTriggered[slot] && mAnim == -1 && unit.isAnimFinished()) {
                                queuedUnits[queuedCount] = owner;
                                queuedFlags[queuedCount++] = ownerFlags & ~sp[8] | sp[9];
                            }
                            // sp[10] and sp[11] are a second clear/set pair, queued only on the
                            // first finish of the animation.
                            if (!slotTriggered[slot] && unit.isAnimFinished()
                                    && (sp[10] != 0 || sp[11] != 0)) {
                                queuedUnits[queuedCount] = owner;
                                queuedFlags[queuedCount++] = ownerFlags & ~sp[10] | sp[11];
                            }
                            if (!slotTriggered[slot] && unit.isAnimFinished()) {
                                slotTriggered[slot] = true;
                            }

                            // Option bit 1 stops the scan, so later slots are neither placed nor
                            // cancelled this frame.
                            if ((sp[12] & 1) != 0) {
                                return;
                            }
                        }
                    }
                }
            } else {
                slotCounters[slot] = -1;
                if ((sp[12] & 2) == 0) {
                    GameCanvas.unlinkUnit(slotUnits[slot]);
                }
                if (slotUnits[slot] != null) {
                    dropPending(slotUnits[slot]);
                    slotUnits[slot] = null;
                }
            }
        }
    }

    /**
     * The drawing counterpart of applySlots: the same cancel, activate, delay and state tests
     * decide which slot units are drawn, either at once or queued in drawQueue when deferRun is
     * set. The flags parameter hides the field of the same name.
     */
    public final void queueTriggers(int flags, int s, boolean deferRun) {
        for (int slot = 0; slot < GameCanvas.animFrames[tableIndex].length;
             slot++) {
            int[] sp;
            if (((sp = GameCanvas.animFrames[tableIndex][slot])[1]
                    & flags) != 0) {
                continue;
            }
            if (slotUnits[slot] == null || sp[2] <= 0
                    || (sp[2] & flags) != sp[2]) {
                if ((sp[0] & flags) != sp[0]) {
                    continue;
                }
            }

            GameUnit unit = slotUnits[slot];
            if (slotCounters[slot] < (sp[6] > -5000 ? sp[6]
                    : localValues[-5000 - sp[6]])) {
                continue;
            }
            if (sp[13] >= 0 && sp[13] != s) {
                continue;
            }
            if (unit == null) {
                continue;
            }

            // Deferred units are queued even when hidden; only direct drawing skips hidden ones.
            if (deferRun) {
                drawQueue[drawQueueCount++] = unit;
            } else if (!unit.hidden) {
                unit.draw();
            }

            if ((sp[12] & 1) == 0) {
                continue;
            }
            return;
        }
    }

    /**
     * Swap-remove: the last entry moves into the removed entry's index and takes over its
     * pendingIndex. Example: with 3 entries, removing index 0 moves entry 2 to index 0 and leaves
     * a count of 2. A stale pendingIndex that no longer points at the unit changes nothing.
     */
    public static void removePending(GameUnit target) {
        if (pendingCount > 0) {
            if (pendingUnits[target.pendingIndex] == target) {
                pendingCount--;
                pendingUnits[pendingCount].pendingIndex = target.pendingIndex;
                pendingUnits[target.pendingIndex] = pendingUnits[pendingCount];
                pendingUnits[pendingCount] = null;
            }
        }
    }

    public static void dropPending(GameUnit u) {
        removePending(u);
    }

    // ======================= 单位逻辑 ==========================================

    public final void reset() {
        flags = 0;
        setAnimation(0);
        GameCanvas.fogEnabled = false;
        GameCanvas.cursorTarget = null;
        GameCanvas.cameraTargetX = 0;
        GameCanvas.cameraTargetY = 0;
        GameCanvas.lastViewX = -1;
        GameCanvas.cursorTimer = 0;
        GameCanvas.aimAngle = 0;
        GameCanvas.setViewMode(2);
        GameCanvas.cursorSprite = new GameUnit(1, null, 100, 0, 0, 12000);
        GameCanvas.blocks = new GameUnit[10];
    }

    /**
     * Runs only when update would, the turn has not ended and the camera has reached its target;
     * during phase 1 on the player's turn it just focuses the active unit.
     */
    public final void planTurn() {
        if ((flags & 0x40000) != 0) {
            return;
        }
        if ((flags & 0x80000) != 0) {
            return;
        }
        if (GameCanvas.turnOver) {
            return;
        }
        if (GameCanvas.controlMode == 1) {
            if (GameCanvas.isPlayerTurn) {
                GameCanvas.scrollToUnit(GameCanvas.selectedUnit);
                return;
            }
        }

        if (GameCanvas.actionTail != GameCanvas.actionHead) {
            return;
        }

        advanceFrame();

        if (GameCanvas.controlMode == 0 || GameCanvas.controlMode == 4) {
            GameCanvas.centerOnUnit(focusTarget);
        }
        attackTarget = -1;
        if (GameCanvas.controlMode != 1 && GameCanvas.controlMode != 2) {
            // Outside phases 1 and 2, the first kind 14 unit or type 6 object of kind 16 that has
            // neither bit 4 nor bit 4096 (4100) and that GameCanvas.canTarget accepts becomes
            // attackTarget.
            for (int i = 0; i < GameCanvas.objectCount; i++) {
                GameUnit u;
                if ((u = GameCanvas.objects[i]).kind == 14
                        || u.kind == 16 && u.attributes[1] == 6) {
                    if (!u.hasFlag(4100)) {
                        if (GameCanvas.canTarget(this, u)) {
                            attackTarget = i;
                            break;
                        }
                    }
                }
            }
        }

        GameCanvas.showUnitInfo = false;

        if (GameCanvas.controlMode == 0 || GameCanvas.controlMode == 4) {
            if (GameCanvas.controlMode == 4) {
                int tile = GameCanvas.tileIndex(posX, posY);
                // Phase 4 shows animation 2 unless the field mode is 4 or 1 and the tile is
                // blocked or its terrain class, the high nibble of the tile's low byte, has a zero
                // count; in that case it shows 1.
                setAnimation(
                        GameCanvas.selectedWeapon != 4 && GameCanvas.selectedWeapon != 1
                                || !GameCanvas.isBlocked(tile)
                                && GameCanvas.frameMap[(GameCanvas.tileFlags[tile] & 0xff) >> 4] > 0
                                ? 2 : 1);
            } else {
                setAnimation(0);
            }

            if (attackTarget >= 0) {
                GameCanvas.showUnitInfo = true;
            }
        }

        if (GameCanvas.controlMode == 2) {
            return;
        }
    }

    /**
     * When the turn has ended and auto mode is off, this only renders; phase 1 with an active unit
     * adds the aim path and range ring on the player's turn.
     */
    public final void runTurn() {
        if (GameCanvas.turnOver && !GameCanvas.autoMode) {
            GameCanvas.drawUnits();
            return;
        }
        if (GameCanvas.controlMode != 2 && (flags & 0x40000) == 0 && GameCanvas.actionTail == GameCanvas.actionHead) {
            if (GameCanvas.controlMode == 1 && GameCanvas.selectedUnit != null) {
                GameCanvas.drawUnits();
                if (GameCanvas.isPlayerTurn) {
                    queueMovePath();
                    queueRangeRing();
                }
                return;
            }
            if (GameCanvas.controlMode == 0) {
                GameCanvas.drawUnits();
            }

            if (GameCanvas.controlMode == 0 || GameCanvas.controlMode == 4) {
                // In phases 0 and 4 the unit is drawn on the grid, then the target box when
                // planTurn found a valid target.
                GameUnit target = attackTarget >= 0 ? GameCanvas.objects[attackTarget] : null;
                placeOnGrid();
                if (GameCanvas.showUnitInfo && target != null
                        && (target.kind == 14
                        || target.kind == 16 && target.attributes[1] == 6)) {
                    // The box starts just below the unit. It is clamped so that x+63 stays under
                    // 128, and moved 47 pixels above the unit when y+25 would reach 116. Example:
                    // screen x 80 gives 143, so x becomes 63.
                    int x = GameCanvas.toScreenX(posX - offsetX);
                    int y = GameCanvas.toScreenY(posY - offsetY)
                            + sprites[52].measureHeight(0) + 1;
                    if (x + 63 >= 128) {
                        x = 63;
                    }
                    if (y + 24 + 1 >= 116) {
                        y = GameCanvas.toScreenY(posY - offsetY) - 24 - 22 - 1;
                    }
                    GameCanvas.drawTargetInfo(x, y, GameCanvas.objects[attackTarget]);
                }
            }
            return;
        }
        GameCanvas.drawUnits();
    }

    private static void drawPathDot(int x, int y, boolean last) {
        if (last) {
            GameCanvas.playAnimation(54, 1, x, y, 0);
        } else {
            GameCanvas.playAnimation(54, 0, x, y, 0);
        }
    }

    /**
     * Draws a row of dots along the aim angle from the active unit. There are 7 for special units
     * and 6 otherwise, two fewer under reduced movement unless the unit stands on tile type 11.
     */
    private void queueMovePath() {
        int count = GameCanvas.selectedUnit.isSpecialUnit() ? 7 : 6;
        if (GameCanvas.autoAim) {
            if (GameCanvas.moveCounter == 0 || GameCanvas.moveTeam != GameCanvas.activeSlot) {
                if (GameCanvas.getHighNibble(GameCanvas.tileIndex(GameCanvas.selectedUnit.posX,
                        GameCanvas.selectedUnit.posY)) != 11) {
                    count -= 2;
                }
            }
        }

        int x = GameCanvas.selectedUnit.getPixelX() + GameCanvas.camera.posX
                + (GameCanvas.screenOffsetX << 8);
        int y = GameCanvas.selectedUnit.getPixelY()
                + GameCanvas.camera.posY + (GameCanvas.viewOffsetY << 8);
        // Steps of 12 along the aim, kept in 8.8, with the vertical part halved as elsewhere in
        // this class.
        int dx = (12 * GameCanvas.cosine(GameCanvas.degreesToIndex(GameCanvas.aimAngle)));
        int dy = (12 * GameCanvas.sine(GameCanvas.degreesToIndex(GameCanvas.aimAngle))) / 2;

        for (int i = 0; i < count; i++) {
            // One dot per frame is highlighted, and it cycles: with 6 dots and frameCounter 8 it
            // is dot 2.
            drawPathDot(x >> 8, y >> 8, (GameCanvas.frameCounter - i) % count == 0);
            x += dx;
            y += dy;
        }
    }

    /**
     * 36 dots, one every 10 degrees, at the active unit's weapon reach; the same distance*cos
     * product that projectX adds to an 8.8 position is shifted down here to whole pixels, and y is
     * halved.
     */
    private void queueRangeRing() {
        int distance = GameCanvas.selectedUnit.attributes[13 + GameCanvas.weaponIndex];
        for (int angle = 0; angle < 360; angle += 10) {
            drawPathDot(
                    GameCanvas.toScreenX(GameCanvas.selectedUnit.posX)
                            + ((distance * GameCanvas.cosine(GameCanvas.degreesToIndex(angle)))
                            >> 8),
                    GameCanvas.toScreenY(GameCanvas.selectedUnit.posY)
                            + ((distance * GameCanvas.sine(GameCanvas.degreesToIndex(angle)))
                            >> 8) / 2,
                    false
            );
        }
    }

    /**
     * 兵种16: 每帧更新
     */
    private void runAction() {
        if (stateChanged) {
            releaseAttached();
        }
        applySlots(this, posX, posY, attributes[3], attributes[3]);
        // applyState is called only after the slots have been updated, then the change marker is
        // cleared.
        if (stateChanged) {
            stateChanged = false;
            GameCanvas.processUnit(this, getFlags(), 0, this);
        }
    }

    /**
     * 兵种16: 绘制
     */
    private void runSpecial() {
        // Kind 16 drawing reads the flag word from attributes[18], with state 0.
        queueTriggers(attributes[18], 0, false);
    }

    /**
     * 兵种14第一次调用
     */
    public final void updateState() {
        if (GameCanvas.isPlayerTurn && GameCanvas.selectedUnit == this
                && !GameCanvas.selectedUnit.hasFlag(16384)
                && GameCanvas.selectedUnit.hasAmmo()
                && !GameCanvas.autoMode) {
            addFlags(8192);
        } else {
            removeFlags(8192);
        }

        for (int i = 0; i < 2; i++) {
            GameUnit child;
            if ((child = getSlotUnit(i)) != null) {
                // A child's change counts as this unit's change, so the owned units are released
                // and the unit detached once for the whole group.
                stateChanged = stateChanged || child.stateChanged;
            }
        }
        if (stateChanged) {
            releaseAttached();
            GameCanvas.unlinkUnit(this);
        }
        int facing = attributes[36];
        // Animated states are cast only for visible, non-retreating units that canMove accepts and
        // whose attributes[4] is not 2.
        boolean castFrames = !hidden
                && !retreating
                && canMove()
                && attributes[4] != 2;

        if (isSuppressed() && !hasAmmo()) {
            removeFlags(64);
        } else {
            applySlots(this, posX, posY, facing, facing);
            int color = getTeamColor();
            if (castFrames) {
                sprites[typeId].setCurrentSet(color);
                GameCanvas.processUnit(this, getFlags(), attributes[36], this);
            }

            for (int i = 0; i < 2; i++) {
                GameUnit child;
                if ((child = getSlotUnit(i)) == null) {
                    continue;
                }

                // Children get flag word 16 when the parent is visible but not casting, otherwise
                // 0; each child applies its slots with its own facing as s, so its queued flags go
                // to the parent.
                child.setFlags(!hidden && !castFrames ? 16 : 0);
                child.applySlots(this, posX, posY, facing, child.attributes[36]);
                if (castFrames) {
                    // Type 9 units use the team palette plus 2 for their children.
                    sprites[child.typeId].setCurrentSet(color + (attributes[1] == 9 ? 2 : 0));
                    GameCanvas.processUnit(child, getFlags(), attributes[36], this);
                }
            }
        }

        // lastUpdateTick below the current tick means advanceFrame has not marked the unit dirty
        // this tick.
        if (!castFrames && (stateChanged || (getFlags() & 0x10) != 0)
                || lastUpdateTick < GameCanvas.cellCount) {
            GameCanvas.markNeighbours(this);
        }

        // A countdown: when attributes[34] reaches 0, attributes[33] catches up with the current
        // health. Example: 2 becomes 1, then 0 and the copy.
        if (attributes[34] > 0) {
            attributes[34]--;
            if (attributes[34] == 0) {
                attributes[33] = attributes[8];
            }
        }
        // Cleared after markChanged so that this frame still sees the change.
        stateChanged = false;
        for (int i = 0; i < 2; i++) {
            GameUnit child;
            if ((child = getSlotUnit(i)) == null) {
                continue;
            }
            child.stateChanged = false;
        }
    }

    int getTeamColor() {
        return GameCanvas.teamPalettes[attributes[3]];
    }

    /**
     * 兵种14第二次调用
     */
    private void runAttackPhase() {
        int ownerFlags = getFlags();
        int facing = attributes[36];

        if (isSuppressed() && !hasAmmo() || retreating) {
            return;
        }

        int color = getTeamColor();
        sprites[typeId].setCurrentSet(color);
        queueTriggers(ownerFlags, facing, false);

        if (hasFlag(64) || !hasFlag(4100)) {
            for (int i = 0; i < 2; i++) {
                GameUnit child;
                if ((child = getSlotUnit(i)) == null) {
                    continue;
                }

                sprites[child.typeId].setCurrentSet(GameCanvas.teamPalettes[attributes[3]]
                        + (attributes[1] == 9 ? 2 : 0));
                child.queueTriggers(ownerFlags, attributes[36], false);
            }
        }
    }

    /**
     * slot 0 or 1 picks attributes[31] or attributes[32] as an index into GameCanvas.allUnits; -1
     * means no child.
     */
    public final GameUnit getSlotUnit(int slot) {
        if (attributes[31 + slot] >= 0) {
            return GameCanvas.allUnits[attributes[31 + slot]];
        }
        return null;
    }

    /**
     * Builds a child as a kind 4 unit and then turns it into kind 15. It has uid 5000 +
     * soldierCount*2, local values from set s+6 and slot row offs+player+1. The index recorded in
     * attributes[31+player] is childCount before it is incremented, so it matches the entry stored
     * below.
     */
    public final void spawnChild(int player, int offs, int s) {
        GameUnit e = new GameUnit(4, attributes,
                attributes[16], 0, 0, 5000 + GameCanvas.unitCount * 2);
        attributes[31 + player] = GameCanvas.pickupCount;
        e.loadLocalValues(GameCanvas.collisionData[s + 6]);
        e.attributes = new int[46];
        // The child turns in the parent's 8 directions, as the canvas turns it and as removeFlags
        // steps its firing animations back by 8, so it starts at the parent's index.
        e.attributes[36] = attributes[2];
        e.attributes[37] = 8;
        e.attributes[1] = 12;
        e.setAnimation(attributes[2]);
        e.initSlots(offs + player + 1);
        e.priority = priority;
        // attributes[3] below 10 is already a team slot; higher values are matched against
        // teamIds[0] as in the constructor.
        int colorIdx = attributes[3] < 10 ? attributes[3]
                : attributes[3] - 10 == GameCanvas.choiceIndex[0] ? 0
                : 1;
        GameCanvas.setFlag(e.typeId,
                GameCanvas.teamPalettes[colorIdx]
                        + (attributes[1] == 9 ? 2 : 0));
        GameCanvas.allUnits[GameCanvas.pickupCount] = e;
        e.kind = 15;
        GameCanvas.pickupCount++;
    }

    /**
     * angleOf's result is treated as a 256-step circle, as elsewhere where *360>>8 turns it into
     * degrees. A quarter turn (directions*64) is added, the result is scaled to directions in 8.8,
     * a fraction above 128 rounds up, and the index wraps. Example with 8 directions: angle 64
     * gives (512+512)>>8 = 4, and angle 0 gives 2; a fraction of exactly 128 rounds down.
     */
    public static int calcAngleIndex(int x, int y, int x2,
                                     int y2, int directions) {
        int angle = GameCanvas.computeAngle(x2 - x, y2 - y);
        int scaled = angle * directions + (directions << 8) / 4;
        int dirIndex = scaled >> 8;
        if (scaled - (dirIndex << 8) > 128) {
            dirIndex++;
        }

        if (dirIndex >= directions) {
            dirIndex -= directions;
        }

        return dirIndex;
    }

    /**
     * 计算目标方向
     */
    public final int facingTo(int x, int y) {
        // Uses the unit's own direction count from attributes[37].
        return directionTo(x, y, attributes[37]);
    }

    public final int directionTo(int x, int y, int count) {
        return calcAngleIndex(posX, posY, x, y, count);
    }

    /**
     * getFlags and setFlags select the word by kind 16 (attributes[18]) versus everything else
     * (attributes[35]); hasFlag, addFlags and removeFlags select by kind 14 instead.
     */
    public final int getFlags() {
        if (kind == 16) {
            return attributes[18];
        }
        return attributes[35];
    }

    void setFlags(int flags) {
        if (kind == 16) {
            if (attributes[18] != flags) {
                stateChanged = true;
            }
            attributes[18] = flags;
        } else {
            if (flags != attributes[35]) {
                stateChanged = true;
            }
            attributes[35] = flags;
        }
    }

    /**
     * True when any of the given bits is set, so hasFlag(4100) tests for bit 4 or bit 4096.
     */
    public final boolean hasFlag(int flags) {
        if (kind == 14) {
            if ((attributes[35] & flags) != 0) {
                return true;
            }
        } else {
            if ((attributes[18] & flags) != 0) {
                return true;
            }
        }
        return false;
    }

    public final void addFlags(int flags) {
        if (kind == 14) {
            if ((attributes[35] | flags)
                    != attributes[35]) {
                stateChanged = true;
            }
            attributes[35] |= flags;
        } else {
            if ((attributes[18] | flags)
                    != attributes[18]) {
                stateChanged = true;
            }
            attributes[18] |= flags;
        }
    }

    public final void removeFlags(int flags) {
        if (kind == 14) {
            // Removing bit 8 on a kind 14 unit also moves children that are at or past
            // attributes[37] back one block of directions: with 8 directions, child animation 11
            // returns to 3.
            if ((flags & 8) != 0) {
                for (int i = 0; i < 2; i++) {
                    GameUnit child;
                    if ((child = getSlotUnit(i)) != null
                            && child.animId >= attributes[37]) {
                        child.setAnimation(child.animId - attributes[37]);
                    }
                }
            }
            if ((attributes[35] & ~flags)
                    != attributes[35]) {
                stateChanged = true;
            }
            attributes[35] &= ~flags;
        } else {
            if ((attributes[18] & ~flags)
                    != attributes[18]) {
                stateChanged = true;
            }
            attributes[18] &= ~flags;
        }
    }

    /**
     * The weapon value at attributes[17 + weaponIndex] is scaled by bonusTable[idx][0]/256 for
     * leader-versus-special matchups; 40 with 320 gives 50.
     */
    public final int getPower(GameUnit target) {
        int dmg = attributes[17 + GameCanvas.weaponIndex];
        int idx;
        if ((idx = getBoostIndex(target)) < 0) {
            return dmg;
        }
        return dmg * GameCanvas.spriteDimensions[idx][0] >> 8;
    }

    /**
     * Only non-special kind 14 targets are modified. Other targets return dmg unchanged and reset
     * hitResults[actionIndex] and hitType.
     */
    public final int computeDamage(int dmg, int fromX, int fromY, int toX, int toY, int actionIndex) {
        if (kind == 14 && !isSpecialUnit()) {
            if (getSide() != GameCanvas.selectedUnit.getSide()) {
                // When the sides differ, a higher attacker side multiplies by 281/256 and a lower
                // one by 230/256: 100 becomes 109 or 89.
                dmg = dmg * (GameCanvas.selectedUnit.getSide() > getSide() ? 281 : 230) >> 8;
            }

            // Both y values are halved, then compared as the angle between this unit's facing and
            // the direction from the impact point back to the source.
            int angle = getTeamLeftover(fromX, fromY >> 1, toX, toY >> 1);

            int len = GameCanvas.approxDistance(fromX, fromY, toX, toY);
            if (GameCanvas.isPlayerTurn) {
                dmg = GameCanvas.adjustDamage(this, dmg, fromX, fromY, toX, toY, actionIndex);
            }
            int result = dmg * (100 + 0 * len / attributes[13]) / 100;
            // Above 145 the result doubles (512/256) and above 45 it grows by half (384/256);
            // attributes[39] records which case applied, as 13 or 12.
            if (angle > 145) {
                result = result * 512 >> 8;
                attributes[39] = 13;
            } else if (angle > 45) {
                result = result * 384 >> 8;
                attributes[39] = 12;
            }
            GameCanvas.playSound(-1);
            return result;
        }
        if (isSpecialUnit()) {
            GameCanvas.playSound(-1);
        }
        GameCanvas.actionParams[actionIndex] = -1000;
        GameCanvas.cursorSlot = -1;
        return dmg;
    }

    /**
     * Returns 0 for distances below 100 or for units other than kind 14. Otherwise it marches from
     * the source in steps of 4 (y halved) and reports 384 (indicator 14) when the path crosses a
     * tile of type 7, or 512 (indicator 15) when a neighbouring type 7 tile also lies across the
     * shot.
     */
    public final int checkRangeHit(int fromX, int fromY, int toX, int toY) {
        if (GameCanvas.approxDistance(fromX, fromY, toX, toY) < 100) {
            return 0;
        }
        int step = 0;
        int result = 0;
        int tile = -1;
        int mapWidth = GameCanvas.worldWidth << 8;
        int mapHeight = GameCanvas.worldHeight << 8;
        // Converts angleOf's 256-step value to degrees for GameCanvas.degreesToIndex.
        int angle = GameCanvas.computeAngle(toX - fromX, toY - fromY) * 360 >> 8;
        int startX = GameCanvas.tileColumn(fromX);
        int startY = GameCanvas.tileRow(fromY);
        if (kind != 14) {
            return 0;
        }
        int cX = fromX;
        int cY = fromY;
        int x;
        int y;
        int tileX;
        int tileY;
        do {
            step += 4;
            x = fromX + GameCanvas.cosine(GameCanvas.degreesToIndex(angle)) * step;
            y = fromY + (GameCanvas.sine(GameCanvas.degreesToIndex(angle)) * step >> 1);
            tileX = GameCanvas.tileColumn(x);
            tileY = GameCanvas.tileRow(y);
            if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
                return result;
            }
            int current;
            // Only the first sample that falls in a new tile is examined, so a tile crossed over
            // several steps counts once.
            if ((current = GameCanvas.tileIndex(x, y)) != tile) {
                tile = current;
                if (GameCanvas.getHighNibble(current) == 7) {
                    if (result == 0) {
                        result = 384;
                        attributes[39] = 14;
                    }
                    // Tiles are 16 by 8 pixels, so a tile's centre is at +8,+4; each of the 8
                    // neighbours is tested by whether the segment between the two centres crosses
                    // the shot.
                    int centerX = tileX * 16 + 8;
                    int centerY = tileY * 8 + 4;
                    // 检查相邻格子是否也阻挡了弹道
                    for (int ny = tileY - 1; ny <= tileY + 1; ny++) {
                        for (int nx = tileX - 1; nx <= tileX + 1; nx++) {
                            if ((nx != tileX || ny != tileY)
                                    && GameCanvas.getHighNibble(ny * GameCanvas.mapWidth + nx) == 7
                                    && GameCanvas.segmentsIntersect(fromX >> 8, fromY >> 8, toX >> 8, toY >> 8,
                                    centerX, centerY, nx * 16 + 8, ny * 8 + 4) != 0) {
                                attributes[39] = 15;
                                return 512;
                            }
                        }
                    }
                }
            }
        } while ((startX - tileX >= 0 ? startX - tileX : -(startX - tileX)) < 2
                && (startY - tileY >= 0 ? startY - tileY : -(startY - tileY)) < 2
                && (cX <= toX && x <= toX || cX >= toX && x >= toX)
                && (cY <= toY && y <= toY || cY >= toY && y >= toY));

        return result;
    }

    /**
     * Absorption left against the given damage so far: attributes[23]+attributes[43] for kind 14
     * (items raise 43) or attributes[12] otherwise, minus dmg and floored at 0. Example: 30 with
     * 12 already taken leaves 18.
     */
    public final int getSpareAmount(int dmg) {
        int absorption;
        absorption = kind == 14
                ? attributes[23] + attributes[43]
                : attributes[12];
        int spare = absorption - dmg;
        int idx = getBoostIndex(null);
        if (spare < 0) {
            spare = 0;
        }

        if (idx < 0) {
            return spare;
        }

        return spare * GameCanvas.spriteDimensions[idx][1] >> 8;
    }

    /**
     * Kind 14 reads the health stored at construction; other kinds read column 6 of their
     * template.
     */
    public final int getMaxHealth() {
        if (kind == 14) {
            return attributes[45];
        }
        return GameCanvas.actorTemplates[attributes[1]][6];
    }

    public final int getHealth() {
        if (kind == 14) {
            return attributes[8];
        }
        return attributes[11];
    }

    /**
     * Blast radius used by damageArea: kind 14 uses attributes[22] while bit 4096 is set and
     * attributes[21] otherwise; kind 16 uses attributes[7].
     */
    int getRangeLimit() {
        if (kind == 14) {
            if (hasFlag(4096)) {
                return attributes[22];
            }
            return attributes[21];
        }
        if (kind == 16) {
            return attributes[7];
        }
        return 0;
    }

    /**
     * Hits every unit whose distance from (lx, ly) is within getRangeLimit, while GameCanvas.revealAll
     * is held true.
     */
    void damageArea(int lx, int ly, int damage) {
        // The boost applies to kind 16 units with bit 8 of attributes[15], the same bit
        // isSiegeReady checks.
        int boost = kind == 16
                && (attributes[15] & 8) != 0 ? 1 : 0;
        GameCanvas.playSound(3);
        GameCanvas.setViewTargetSnap(lx, ly, false);
        // With flag 1024 the shake is at least 10 and otherwise it is 20.
        GameCanvas.setShake(hasFlag(1024)
                ? (byte) (GameCanvas.currentShake() > 10
                ? GameCanvas.currentShake() : 10)
                : 20);
        GameCanvas.revealAll = true;

        for (int i = 0; i < GameCanvas.objectCount; i++) {
            int len;
            if ((len = GameCanvas.approxDistance(
                    GameCanvas.objects[i].posX,
                    GameCanvas.objects[i].posY, lx, ly
            )) <= getRangeLimit()) {
                if (boost != 0
                        && GameCanvas.objects[i].kind == 14) {
                    // A boosted blast first raises the target's accumulatedDamage by its remaining
                    // absorption, so getSpareAmount then returns 0. It then deals attributes[5]
                    // percent of the target's maximum health at distance 0 with range -1, i.e.
                    // 100% falloff: max 200 at 25% gives 50 plus the random bonus.
                    GameCanvas.objects[i].accumulatedDamage
                            += GameCanvas.objects[i].getSpareAmount(GameCanvas.objects[i].accumulatedDamage);
                    GameCanvas.objects[i].takeDamage(
                            0,
                            GameCanvas.objects[i].getMaxHealth()
                                    * attributes[5]
                                    / 100,
                            -1,
                            1,
                            0
                    );
                } else {
                    // Other targets take linear falloff over the blast radius, with attributes[6]
                    // when boosted and damage otherwise.
                    GameCanvas.objects[i].takeDamage(
                            len,
                            boost != 0
                                    ? attributes[6]
                                    : damage,
                            getRangeLimit(),
                            1,
                            0
                    );
                }
            }
        }
        GameCanvas.revealAll = false;
    }

    /**
     * Does nothing for special units with flag 4 or any unit with bit 4096. Otherwise it either
     * swaps flag 512 for 64, or clears bits 1, 2 and 4, sets 4224 (4096+128) and sets off a blast
     * of attributes[20] centred on itself. Because 4096 is then set, a second call returns early.
     */
    public final void setStance(boolean push) {
        if (isSpecialUnit() && hasFlag(4)) {
            return;
        }
        if (hasFlag(4096)) {
            return;
        }
        if (!push && !GameCanvas.compact
                && !hasFlag(4)
                && !isSpecialUnit()) {
            removeFlags(512);
            addFlags(64);
        } else {
            removeFlags(7);
            addFlags(4224);
            damageArea(posX, posY, attributes[20]);
        }
    }

    /**
     * Below a health threshold (30% for kind 14, 70% for kind 16, integer percent) flag 2 replaces
     * flag 1: health 29 of 100 gives 29 and sets 2.
     */
    private void refreshStance() {
        removeFlags(512);
        if (kind == 14
                && getHealth() * 100 / getMaxHealth()
                <= 30
                || kind == 16
                && attributes[11] * 100
                / GameCanvas.actorTemplates[attributes[1]][6]
                <= 70) {
            addFlags(2);
            removeFlags(1);
        } else {
            addFlags(1);
            removeFlags(2);
        }
    }

    /**
     * range >= 0 means linear falloff to zero at range, and a negative range uses the falloff
     * tables. source 0, 1 or 2 changes which counters and messages update, and a non-zero divisor
     * scales the loss by 256/divisor.
     */
    public final void takeDamage(int dist, int dmg, int range, int source, int divisor) {
        int percent = 0;
        // Absorption is read before this hit is added to accumulatedDamage, so each hit is reduced
        // by what earlier hits left.
        int spare = getSpareAmount(accumulatedDamage);

        if (range >= 0 && dist >= range
                || dmg <= 0) {
            return;
        }
        if (retreating || attributes[4] == 2) {
            return;
        }

        // A unit already at zero health takes no more damage unless it carries flag 512 or flag 4.
        if (!hasFlag(512)) {
            if (!hasFlag(4)) {
                if (kind == 14
                        && attributes[8] <= 0
                        || kind == 16
                        && attributes[11] <= 0) {
                    return;
                }
            }
        }

        int base;
        if (range < 0) {
            for (int k = 0; k < FALLOFF_PERCENTS.length; k++) {
                if (dist <= FALLOFF_DISTANCES[k]) {
                    percent = FALLOFF_PERCENTS[k];
                    break;
                }
            }
            base = dmg * percent / 100;
        } else {
            // Linear falloff: dmg 40, range 100 and dist 25 give 40*75/100 = 30.
            base = dmg * (range - dist) / range;
        }

        int total = base + GameCanvas.nextRandom(1, 5);

        // Only on the player's turn with source 0, when GameCanvas.nextRandom(2, 100) returns below 2, is
        // the total doubled and indicator 17 recorded.
        if (source == 0 && GameCanvas.isPlayerTurn && kind == 14
                && GameCanvas.nextRandom(2, 100) < 2) {
            total <<= 1;
            attributes[39] = 17;
        }
        accumulatedDamage += total;

        int loss;
        if ((loss = total - spare) < 0) {
            loss = 0;
        } else if (divisor != 0) {
            loss = (loss << 8) / divisor;
        }

        if (kind == 14) {
            if (attributes[3] != GameCanvas.activeSlot && kind != 16) {
                // The shown damage is capped at the remaining health; a hit equal to it is a
                // killing blow, and one equal to full health with source 0 counts as a one-hit
                // kill.
                int shown = loss > attributes[8] ? attributes[8] : loss;

                if (shown == attributes[8]) {
                    if (GameCanvas.challengeMode) {
                        GameCanvas.challengeKill = true;
                    } else if (source == 0
                            && attributes[45] == shown) {
                        GameCanvas.oneHitKill = true;
                    }
                }

                GameCanvas.registerHit(shown, source);
                if (attributes[8] > 0
                        && source == 0) {
                    GameCanvas.gainPower(GameCanvas.activeSlot);
                }
            }

            int before = attributes[8];
            attributes[8] -= loss;

            if (loss > 0) {
                GameCanvas.setShake(20);
            }

            // A blow that would kill a unit with more than 1 health leaves it at 1 (indicator 16)
            // when GameCanvas.nextRandom(3, 100) is below 8, the damage is under 10000, the unit lacks flag
            // 1024 and its team is not locked.
            if (attributes[8] <= 0
                    && before > 1
                    && dmg < 10000
                    && !hasFlag(1024)
                    && GameCanvas.nextRandom(3, 100) < 8
                    && GameCanvas.hiddenFlags[attributes[3]] == 0) {
                attributes[39] = 16;
                attributes[8] = 1;
            }

            if (attributes[8] > 0) {
                refreshStance();
                return;
            }

            // Death frees the tile at once, so other units may path through it during the rest of
            // the turn.
            GameCanvas.clearBlockedFlag(GameCanvas.tileIndex(posX, posY));
            // Kill counters move only when the unit was alive and its owner differs from the
            // active unit's owner.
            if (before > 0
                    && GameCanvas.selectedUnit.getOwner()
                    != getOwner()) {
                if (GameCanvas.isPlayerTurn) {
                    if (GameCanvas.killRule == 1
                            && source == 0) {
                        GameCanvas.killRuleMet = true;
                    }
                    if (source == 0) {
                        GameCanvas.turnKills++;
                        if (!GameCanvas.compact) {
                            GameCanvas.bombCount++;
                            GameCanvas.saveData[10 + GameCanvas.campaignIndex]++;
                            GameCanvas.saveData[8 + GameCanvas.campaignIndex]++;
                        }
                    }
                } else {
                    GameCanvas.losses++;
                }

                if (source == 2 && GameCanvas.getSurvivingTeam() != -1) {
                    GameCanvas.turnOver = !GameCanvas.updateAfterAction();
                }
            }

            attributes[8] = 0;

            if (!GameCanvas.isPlayerTurn) {
                GameCanvas.saveData[10 + GameCanvas.campaignIndex] = 0;
                GameCanvas.bombCount = 0;
            }

            // A dying leader has a chance, from GameCanvas.nextRandom(4, 100) below 30, to stay in play with
            // 2 charge ticks and flags 513; damage over 10000 forces the full stance change with
            // its blast instead.
            if (isLeader()) {
                if (dmg < 10000 && !GameCanvas.compact
                        && !isSuppressed()
                        && GameCanvas.getSurvivingTeam() == -1
                        && !hasFlag(512)
                        && !hasFlag(4)
                        && GameCanvas.nextRandom(4, 100) < 30) {
                    chargeTicks = 2;
                    removeFlags(2);
                    addFlags(513);
                } else {
                    setStance(dmg > 10000);
                }
            } else if (!hasFlag(1024)) {
                setStance(false);
            }

            // The battle ends when either side has no units left by countUnits(side, true).
            if (GameCanvas.countUnits(0, true) == 0
                    || GameCanvas.countUnits(1, true) == 0) {
                GameCanvas.battleOver = true;
            }
        } else {
            if (source == 2) {
                GameCanvas.registerHit(loss > attributes[11] ? attributes[11] : loss, source);
            }

            if (source == 0 && !GameCanvas.autoMode
                    && GameCanvas.isPlayerTurn) {
                if (GameCanvas.activeSlot == 0) {
                    GameCanvas.shotsHit++;
                } else {
                    GameCanvas.enemyHits++;
                }
            }

            int before = attributes[11];
            attributes[11] -= loss;

            // An object already at zero takes the loss but is not counted or destroyed a second
            // time.
            if (before <= 0) {
                return;
            }

            // Destruction sets flags 128 and 64; siege objects are also counted, and any escort is
            // sent command 11 to its own tile.
            if (attributes[11] <= 0) {
                if (source != 2) {
                    GameCanvas.buildingCount++;
                }

                attributes[11] = 0;
                addFlags(128);
                addFlags(64);

                if ((attributes[15] & 8) != 0) {
                    GameCanvas.siegeDestroyed++;
                }

                if (escort != null) {
                    GameCanvas.queueEvent(
                            11,
                            escort,
                            GameCanvas.tileColumn(escort.posX),
                            GameCanvas.tileRow(escort.posY),
                            0,
                            10000
                    );
                }
            } else {
                refreshStance();
                GameCanvas.playSound(3);
            }
        }
    }

    /**
     * Projects (px, py) onto the line through the two points, with t as an 8.8 fraction. It stores
     * the foot point in GameCanvas.closestX/Y and returns its distance to the point; t is not clamped,
     * so the foot can lie beyond either end. Example: a segment from 0 to (10<<8, 0) and the point
     * (5<<8, 3<<8) give t = (50<<8)/100 = 128, so closestX is 5<<8.
     */
    private static int projectedDistance(int px, int py, int x1, int y1, int x2,
                                         int y2) {
        int dx = px - x1 >> 8;
        int dy = py - y1 >> 8;
        int sx = x2 - x1 >> 8;
        int sy = y2 - y1 >> 8;
        int t = (dx * sx + dy * sy << 8) / (sx * sx + sy * sy);
        GameCanvas.closestX = x1 + t * (x2 - x1 >> 8);
        GameCanvas.closestY = y1 + t * (y2 - y1 >> 8);
        return GameCanvas.approxDistance(GameCanvas.closestX, GameCanvas.closestY, px, py);
    }

    /**
     * Cost of a line from (fromX, fromY) to (toX, toY) against this unit. Kind 16 units with a
     * shape test each outline edge and return 0 on the first crossing, or 99999 when none is
     * crossed. Other units return the distance from the line minus armour, floored at 0.
     * GameCanvas.closestX/Y are left describing the hit or the nearest point.
     */
    private int pathCost(int fromX, int fromY, int toX, int toY) {
        int len = 99999;
        int unitX = posX >> 8;
        int unitY = posY >> 8;

        if (kind == 16
                && GameCanvas.buildingShapes[attributes[17]].length - 1 >= attributes[3]
                && GameCanvas.buildingShapes[attributes[17]][attributes[3]].length > 0) {
            int[] coords = GameCanvas.buildingShapes[attributes[17]][attributes[3]];
            int idx = 2;
            int prevX = coords[0] + unitX;
            int prevY = coords[1] + unitY;

            // 依次检查轮廓的每条边，最后一条边回到起点
            for (; idx < coords.length + 2; idx += 2) {
                int k = idx;
                if (idx >= coords.length) {
                    k = 0;
                }
                int nx = coords[k] + unitX;
                int ny = coords[k + 1] + unitY;
                if (GameCanvas.segmentsIntersect(
                        fromX >> 8, fromY >> 8,
                        toX >> 8, toY >> 8,
                        prevX, prevY, nx, ny
                ) != 0) {

                    // GameCanvas.hitX/Y are whole pixels and are shifted to 8.8; a vertical or
                    // horizontal line keeps its exact coordinate. Each axis then snaps to an
                    // endpoint when within one pixel (256).
                    GameCanvas.closestX = fromX == toX ? fromX
                            : GameCanvas.hitX << 8;
                    GameCanvas.closestY = fromY == toY ? fromY
                            : GameCanvas.hitY << 8;
                    if ((GameCanvas.closestX - fromX >= 0
                            ? GameCanvas.closestX - fromX
                            : -(GameCanvas.closestX - fromX)) < 256) {
                        GameCanvas.closestX = fromX;
                    }
                    if ((GameCanvas.closestX - toX >= 0
                            ? GameCanvas.closestX - toX
                            : -(GameCanvas.closestX - toX)) < 256) {
                        GameCanvas.closestX = toX;
                    }
                    if ((GameCanvas.closestY - fromY >= 0
                            ? GameCanvas.closestY - fromY
                            : -(GameCanvas.closestY - fromY)) < 256) {
                        GameCanvas.closestY = fromY;
                    }
                    if ((GameCanvas.closestY - toY >= 0
                            ? GameCanvas.closestY - toY
                            : -(GameCanvas.closestY - toY)) < 256) {
                        GameCanvas.closestY = toY;
                    }
                    return 0;
                }
                prevX = nx;
                prevY = ny;
            }
        } else {
            len = projectedDistance(posX, posY, fromX, fromY, toX, toY)
                    - getArmor();
        }
        if (len < 0) {
            return 0;
        }
        return len;
    }

    /**
     * Special units use their raw position. Others add the left and top of the facing frame's
     * bounds, measured at origin 0,0, in 8.8.
     */
    public final int getPixelX() {
        int[] pix = new int[4];
        if (isSpecialUnit()) {
            return posX;
        }
        sprites[typeId].measureGlyph(pix, attributes[36], 0, 0, 0);
        return posX + (pix[0] << 8);
    }

    public final int getPixelY() {
        int[] pix = new int[4];
        if (isSpecialUnit()) {
            return posY;
        }
        sprites[typeId].measureGlyph(pix, attributes[36], 0, 0, 0);
        return posY + (pix[1] << 8);
    }

    /**
     * Point dist away along the aim angle in 8.8, with the vertical part halved like every
     * projection in this class.
     */
    public final int projectX(int dist) {
        return posX + (dist * GameCanvas.cosine(GameCanvas.degreesToIndex(GameCanvas.aimAngle)));
    }

    public final int projectY(int dist) {
        return posY + (dist * GameCanvas.sine(GameCanvas.degreesToIndex(GameCanvas.aimAngle))
                >> 1);
    }

    private int getReachX() {
        return projectX(attributes[13 + GameCanvas.weaponIndex]);
    }

    private int getReachY() {
        return projectY(attributes[13 + GameCanvas.weaponIndex]);
    }

    private int getRange() {
        if (kind == 14) {
            return attributes[28];
        }
        return attributes[13];
    }

    /**
     * Picks the valid target nearest to this unit whose outline the aim line (from this unit's
     * pixel point to its weapon reach) crosses. It records that target's hit point in GameCanvas.aimX/Y,
     * its range in GameCanvas.bestRange and its cost in GameCanvas.bestCost. Kind 16 targets with
     * attributes[14] below 100 are skipped.
     */
    public final GameUnit findTarget() {
        GameUnit best = null;
        bestDistance = -1;
        int ownX = getPixelX();
        int ownY = getPixelY();
        GameCanvas.bestRange = 0;

        int reachX = getReachX();
        int reachY = getReachY();
        GameCanvas.bestCost = -1L;

        for (int i = 0; i < GameCanvas.objectCount; i++) {
            GameUnit unit = GameCanvas.objects[i];
            if (!isValidTarget(unit)) {
                continue;
            }

            if (unit.kind == 16
                    && unit.attributes[14] < 100) {
                continue;
            }

            // Calling pathCost also refreshes GameCanvas.closestX/Y, which the tests below read for this
            // candidate.
            long cost = unit.pathCost(ownX, ownY, reachX, reachY);

            // A candidate is considered when it lies within 40 degrees of the aim or the line
            // crosses it.
            if (GameCanvas.angleDiff(
                    GameCanvas.computeAngle(
                            unit.posX - ownX,
                            unit.posY - ownY
                    ) * 360 >> 8,
                    GameCanvas.aimAngle
            ) <= 40
                    || cost == 0L) {
                int d = GameCanvas.approxDistance(
                        unit.posX,
                        unit.posY, ownX, ownY
                );
                // Cost 0 is required and the hit point must lie within the box spanned by the
                // origin and the reach point. The first such candidate wins; later ones replace it
                // only when nearer, not shorter-ranged and no costlier.
                if ((bestDistance < 0 || d < bestDistance && GameCanvas.bestRange <= unit.getRange()
                        && (GameCanvas.bestCost < 0L || cost <= GameCanvas.bestCost))
                        && cost <= 0L
                        && (GameCanvas.closestX <= ownX || GameCanvas.closestX <= reachX)
                        && (GameCanvas.closestX >= ownX || GameCanvas.closestX >= reachX)
                        && (GameCanvas.closestY <= ownY || GameCanvas.closestY <= reachY)
                        && (GameCanvas.closestY >= ownY || GameCanvas.closestY >= reachY)) {
                    GameCanvas.bestCost = cost;
                    GameCanvas.aimX = GameCanvas.closestX;
                    GameCanvas.aimY = GameCanvas.closestY;
                    GameCanvas.bestRange = unit.getRange();
                    GameCanvas.obstacle = unit;
                    best = unit;
                    bestDistance = d;
                }
            }
        }

        return best;
    }

    public final boolean isTargetBlocked(GameUnit target) {
        if (isLeader()
                && (target == null || !target.isSpecialUnit())) {
            return false;
        }

        return false;
    }

    public final boolean canAttack(GameUnit target) {
        if (findTarget() != target) {
            return false;
        }
        if (isTargetBlocked(target)) {
            return false;
        }
        return true;
    }

    /**
     * Aims straight at the target, in degrees and in the fixed form <<8, and runs canAttack in
     * preview mode, then restores both aim values. A target without health is rejected without
     * aiming.
     */
    public final boolean isReachable(GameUnit target) {
        int savedAngle = GameCanvas.aimAngle;
        int savedAngleFixed = GameCanvas.aimAngleFixed;
        if (!target.hasAmmo()) {
            return false;
        }
        previewMode = true;
        GameCanvas.aimAngle = GameCanvas.computeAngle(
                target.posX - getPixelX(),
                target.posY - getPixelY()
        );
        GameCanvas.aimAngle = GameCanvas.aimAngle * 360 >> 8;
        GameCanvas.aimAngleFixed = GameCanvas.aimAngle << 8;
        boolean ok = canAttack(target);
        GameCanvas.aimAngle = savedAngle;
        GameCanvas.aimAngleFixed = savedAngleFixed;
        previewMode = false;
        return ok;
    }

    /**
     * Moves the unit to (nx, ny) in 8.8 only for the check and then puts it back.
     */
    public final boolean canReachFrom(int nx, int ny, GameUnit target) {
        int svX = posX;
        int svY = posY;
        posX = nx;
        posY = ny;
        boolean ok = isReachable(target);
        posX = svX;
        posY = svY;
        return ok;
    }

    /**
     * 向目标移动
     */
    public final void moveTowardTarget() {
        // Shots beyond 116 on the player's turn, or beyond 58 or 78 for the AI depending on
        // difficulty, may miss.
        int range = GameCanvas.isPlayerTurn ? 116
                : GameCanvas.vibrationMode == 0 ? 58 : 78;
        boolean found = false;
        GameCanvas.selectedOption = -1;

        int ownX = getPixelX();
        int ownY = getPixelY();
        int reachX = getReachX();
        int reachY = getReachY();
        GameCanvas.setViewMode(3);
        GameCanvas.targetUnit = findTarget();

        GameCanvas.resetSelection();

        if (bestDistance >= range) {
            int prob;
            if (!GameCanvas.isPlayerTurn) {
                // The AI misses with probability 100 minus the accuracy table entry for its level,
                // 4 higher at non-zero difficulty; the player misses 10% of the time.
                int base = GameCanvas.vibrationMode == 0 ? GameCanvas.streakCount
                        : GameCanvas.streakCount + 4;
                prob = 100 - (
                        GameCanvas.lastAttackMade
                                ? GameCanvas.rankBonuses[base]
                                : GameCanvas.rankThresholds[base]
                );
            } else {
                prob = 10;
            }

            if (GameCanvas.nextRandom(5, 100) < prob) {
                // On a miss the aim distance is measured with y doubled to undo the halving, then
                // shortened by 25 beyond twice the threshold and lengthened by 25 otherwise.
                // Example: threshold 58 with best distance 130 gives -25.
                int dist = GameCanvas.approxDistance(
                        ownX, ownY << 1,
                        GameCanvas.aimX, GameCanvas.aimY << 1
                ) + (bestDistance >= range * 2 ? -25 : 25);
                GameCanvas.aimX = projectX(dist);
                GameCanvas.aimY = projectY(dist);
                GameCanvas.targetUnit = null;
                found = true;
            }
        }

        // With no target and no miss, the shot goes to the full weapon reach.
        if (!(isTargetBlocked(GameCanvas.targetUnit) || GameCanvas.targetUnit != null
                || found)) {
            GameCanvas.aimX = reachX
                    - ownX + ownX;
            GameCanvas.aimY = reachY
                    - ownY + ownY;
            GameCanvas.targetUnit = null;
        }

        if (GameCanvas.targetUnit != null) {
            // A retreating target passes the shot on to its escort.
            if (GameCanvas.targetUnit.retreating) {
                GameCanvas.targetUnit = GameCanvas.targetUnit.escort;
            }
        }

        if (isLeader()) {
            GameCanvas.gainPower(GameCanvas.activeSlot);
        }

        GameCanvas.queueAttackEvent(4, this, GameCanvas.aimX, GameCanvas.aimY, 0, 0);
    }

    public final boolean isLeader() {
        if (kind == 14
                && attributes[30] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Types 2 and 3 of kind 14 count as special.
     */
    public final boolean isSpecialUnit() {
        if (kind == 14) {
            if (attributes[1] == 2
                    || attributes[1] == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Facing in degrees with a quarter turn removed. With 8 directions, index 2 gives 0 and index
     * 0 gives (0-2+8)*45 = 270, matching the constructor's attributes[42].
     */
    public final int getFacing() {
        int dirs = attributes[37];
        int dir = attributes[36] % dirs;

        if ((dir -= dirs / 4) < 0) {
            dir += dirs;
        }

        int ang = dir * 360 / dirs;

        return ang;
    }

    /**
     * A null other always gives -1. Index 2 applies when a leader faces a special unit and index 3
     * in the reverse case, both only with weaponIndex above 0.
     */
    private int getBoostIndex(GameUnit other) {
        if (other == null) {
            return -1;
        }
        if (GameCanvas.weaponIndex > 0 && isLeader()
                && other.isSpecialUnit()) {
            return 2;
        }
        if (GameCanvas.weaponIndex > 0 && isSpecialUnit()
                && other.isLeader()) {
            return 3;
        }
        return -1;
    }

    /**
     * Kind 14 needs positive health and attributes[4] other than 2; kind 16 needs positive
     * attributes[11]; other kinds always get false.
     */
    public final boolean hasAmmo() {
        if ((kind == 14 && attributes[8] > 0
                && attributes[4] != 2)
                || (kind == 16 && attributes[11] > 0)) {
            return true;
        }
        return false;
    }

    /**
     * Overflowing the maximum clamps health and also sets attributes[33].
     */
    private void heal(int amount) {
        int maxHP = attributes[45];
        attributes[8] += amount;
        if (attributes[8] > maxHP) {
            attributes[33] = maxHP;
            attributes[8] = maxHP;
        }
    }

    /**
     * Item type 0 heals, type 1 adds to attributes[43] (raising absorption) and sets
     * attributes[44] to 2, and type 2 adds to attributes[17], the first weapon value. Returns the
     * item type, or -1 for a negative id or an empty item.
     */
    public final int useItem(int itemId) {
        if (itemId < 0) {
            return -1;
        }

        int[] item;
        if ((item = GameCanvas.iconTable[itemId]) == null) {
            return -1;
        }

        switch (item[0]) {
            case 0:
                heal(item[1]);
                GameCanvas.sumTeamHp();
                GameCanvas.updateHpChanges();
                break;
            case 1:
                attributes[43] += item[1];
                attributes[44] = 2;
                break;
            case 2:
                attributes[17] += item[1];
                break;
            default:
                break;
        }

        refreshStance();
        GameCanvas.removeStackEntry(itemId);
        GameCanvas.playSound(0);

        return item[0];
    }

    /**
     * The target must lie inside the map, not be the ignored unit, self or, while retreating, the
     * escort. Special targets with flag 4 and kind 14 targets with attributes[4] of 2 are out, and
     * flag-4 targets only count on the player's turn. Kind 16 targets must pass a roll against
     * attributes[14] outside preview mode. Finally kind 16 needs bit 4 of attributes[15] without
     * flag 4, and kind 14 needs another team or flags 516 and no 4096.
     */
    public final boolean isValidTarget(GameUnit other) {
        if (other.posX >= 0 && other.posY >= 0
                && other.posX <= GameCanvas.worldWidth << 8
                && other.posY <= GameCanvas.worldHeight << 8
                && ignoredUnit != other) {
            if (this != other
                    && (!retreating || escort != other)
                    && (!other.isSpecialUnit() || !other.hasFlag(4))
                    && (other.kind != 14 || other.attributes[4] != 2 && (GameCanvas.isPlayerTurn || !other.hasFlag(4)))
                    && (previewMode || other.kind != 16 || GameCanvas.nextRandom(6, 100) < other.attributes[14])) {
                if (other.kind == 16 && (other.attributes[15] & 4) != 0 && !other.hasFlag(4)
                        || other.kind == 14
                        && (attributes[3] != other.attributes[3] || other.hasFlag(516))
                        && !other.hasFlag(4096)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public final int getArmor() {
        if (kind == 14) {
            return GameCanvas.unitFrameCounts[attributes[1]];
        }
        return GameCanvas.actorTemplates[attributes[1]][11];
    }

    /**
     * Direction 0 subtracts dy, 2 adds dx, 4 adds dy and 6 subtracts dx; odd directions combine
     * their two neighbours. tryRetreat passes 4096 and 2048, one 16 by 8 tile.
     */
    private void moveByDirection(int dir, int dx, int dy) {
        switch (dir) {
            case 0:
                posY -= dy;
                break;
            case 1:
                posX += dx;
                posY -= dy;
                break;
            case 2:
                posX += dx;
                break;
            case 3:
                posX += dx;
                posY += dy;
                break;
            case 4:
                posY += dy;
                break;
            case 5:
                posX -= dx;
                posY += dy;
                break;
            case 6:
                posX -= dx;
                break;
            case 7:
                posX -= dx;
                posY -= dy;
                break;
            default:
        }
    }

    public final GameUnit findNearestEnemy() {
        GameUnit best = null;
        int dist = 9999999;

        // The AI always targets the player leader; the player picks the nearest valid soldier
        // without flags 516. Either result is dropped when GameCanvas.isOnScreen rejects its position.
        if (!GameCanvas.isPlayerTurn) {
            best = GameCanvas.pathGoal;
        } else {
            int d;
            for (int i = 0; i < GameCanvas.unitCount; i++) {
                if (isValidTarget(GameCanvas.units[i])) {
                    if (!GameCanvas.units[i].hasFlag(516)) {
                        if ((d = GameCanvas.approxDistance(
                                GameCanvas.units[i].posX,
                                GameCanvas.units[i].posY,
                                posX, posY
                        )) < dist) {
                            dist = d;
                            best = GameCanvas.units[i];
                        }
                    }
                }
            }
        }

        if (best == null) {
            return null;
        }

        if (GameCanvas.isOnScreen(best.posX, best.posY, 0)) {
            return best;
        }

        return null;
    }

    /**
     * 查找敌人
     */
    public final GameUnit findNearestEnemyUnit(boolean type, boolean isEnemy) {
        // type true searches other teams and false the own team; isEnemy true keeps the nearest
        // and false the farthest, which is why dist starts at -1. Only soldiers with health count.
        GameUnit best = null;
        int dist = isEnemy ? 9999999 : -1;

        int side = attributes[3];
        for (int i = 0; i < GameCanvas.unitCount; i++) {
            int otherSide = GameCanvas.units[i].attributes[3];
            if ((GameCanvas.units[i] != this)) {
                if ((!type || otherSide != side)) {
                    if ((type || otherSide == side)) {
                        if (GameCanvas.units[i].hasAmmo()) {
                            int d;
                            d = GameCanvas.approxDistance(
                                    GameCanvas.units[i].posX,
                                    GameCanvas.units[i].posY,
                                    posX, posY
                            );

                            if (isEnemy && d < dist || !(isEnemy) && d > dist) {
                                best = GameCanvas.units[i];
                                dist = d;
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    public final GameUnit findClosestEnemy() {
        return findNearestEnemyUnit(true, true);
    }

    public final GameUnit findFarthestEnemy() {
        return findNearestEnemyUnit(true, false);
    }

    /**
     * 回退
     */
    public final void tryRetreat(int approach) {
        // Steps one tile in the given direction only to compute the destination; the real move is
        // queued as command 3 and the position is restored at the end.
        int svX = posX;
        int svY = posY;

        if (GameCanvas.moveLocked) {
            return;
        }
        if (hasFlag(4)) {
            return;
        }
        if (hasFlag(4096)) {
            return;
        }
        if (isSuppressed()) {
            return;
        }

        GameCanvas.savedTile = GameCanvas.tileIndex(svX, svY);
        moveByDirection(approach, 4096, 2048);

        int newTile = GameCanvas.tileIndex(posX, posY);
        // The unit's own tile is released during canStep so that it does not block its own path,
        // then claimed again.
        GameCanvas.clearBlockedFlag(GameCanvas.savedTile);

        if (GameCanvas.canPlace(this, GameCanvas.tileColumn(svX), GameCanvas.tileRow(svY),
                GameCanvas.tileColumn(posX), GameCanvas.tileRow(posY))) {
            GameCanvas.queueMoveEvent(
                    3,
                    this,
                    newTile % GameCanvas.mapWidth,
                    newTile / GameCanvas.mapWidth,
                    GameCanvas.isPlayerTurn
                            ? 1 : 0,
                    attributes[12] * 2
            );
        }
        GameCanvas.occupyTile(GameCanvas.savedTile);
        GameCanvas.centerOnUnit(this);

        GameCanvas.cameraCentered = true;
        GameCanvas.lastInputKey = 1500;
        posX = svX;
        posY = svY;
    }

    public final int getOwner() {
        if (kind == 14) {
            return attributes[3];
        }
        return -1;
    }

    public static boolean isSuppressed() {
        return false;
    }

    /**
     * Side 0 gets priority 5 and attributes[5] -1, other sides priority 6 and 0. The priority is
     * copied to every slot unit of this unit and of both children, so initSlots must have run on
     * all of them.
     */
    public final void updatePriority() {
        int priority;
        if (getSide() == 0) {
            priority = 5;
            attributes[5] = -1;
        } else {
            priority = 6;
            attributes[5] = 0;
        }

        int i;
        for (i = 0; i < slotUnits.length; i++) {
            GameUnit unit = slotUnits[i];
            if (unit == null) {
                continue;
            }
            unit.priority = (byte) priority;
        }

        for (i = 0; i < 2; i++) {
            GameUnit child;
            if ((child = getSlotUnit(i)) == null) {
                continue;
            }

            for (int k = 0; k < child.slotUnits.length; k++) {
                GameUnit unit = child.slotUnits[k];
                if (unit == null) {
                    continue;
                }
                unit.priority = (byte) priority;
            }
        }
    }

    /**
     * Angle between this unit's facing, turned into degrees over 8 directions, and the direction
     * from (lx, ly) to (x, y) in whole degrees.
     */
    private int getTeamLeftover(int x, int y, int lx, int ly) {
        if (kind != 14) {
            return 0;
        }
        return GameCanvas.angleDiff(attributes[36] * 360 / 8,
                calcAngleIndex(lx, ly, x, y, 360));
    }

    int getSide() {
        if (kind == 14) {
            return attributes[5];
        }
        return attributes[4];
    }

    /**
     * The active unit's moves already used this turn are subtracted.
     */
    public final int getMoveRange() {
        return attributes[7]
                - (this == GameCanvas.selectedUnit ? GameCanvas.heroKills : 0);
    }

    /**
     * Returns the first id, counting from the team's base uid, that no soldier uses in
     * attributes[6], trying 30 ids. Example: base 100 with 100 and 101 taken gives 102; -1 when
     * all 30 are used.
     */
    private int findFreeSlotId() {
        int baseId = GameCanvas.getTypeTextId(attributes[3]);
        int id;
        for (int i = 0; i < 30; i++) {
            id = baseId + i;

            boolean dup = false;
            for (int k = 0; k < GameCanvas.unitCount; k++) {
                if (GameCanvas.units[k].attributes[6] == id) {
                    dup = true;
                    break;
                }
            }
            if (dup) {
                continue;
            }
            return id;
        }
        return -1;
    }

    public final void cancelCharge() {
        if (!isLeader()
                || GameCanvas.chargeDisabled) {
            return;
        }
        addFlags(2048);
        GameCanvas.playSound(-2);
    }

    /**
     * Only for a special unit that is retreating, which needs escort set. It tries up to 3 tiles
     * stepping out from the escort's tile; it fails off the map, on tile type 9, or on a tile
     * holding another blocking kind 14 unit without flag 4096. It issues command 11 to the first
     * tile with a clear path.
     */
    public final boolean tryRangedShot(int dx, int dy, boolean fast) {
        if (!isSpecialUnit()
                || !retreating) {
            return false;
        }

        int x1 = GameCanvas.tileColumn(posX);
        int y1 = GameCanvas.tileRow(posY);
        int x2 = GameCanvas.tileColumn(escort.posX);
        int y2 = GameCanvas.tileRow(escort.posY);
        int x3 = dx + (x2 - x1);
        int y3 = dy + (y2 - y1);
        for (int i = 1; i < 4; i++) {
            int tx = x2 + ((x3 - x2) * i);
            int ty = y2 + ((y3 - y2) * i);
            if (tx < 0 || tx >= GameCanvas.mapWidth) {
                return false;
            } else if (ty < 0 || ty >= GameCanvas.mapHeight) {
                return false;
            }
            if (GameCanvas.getHighNibble(tx + ty * GameCanvas.mapWidth) != 9) {
                for (short s = GameCanvas.cellHeads[ty
                        * GameCanvas.mapWidth + tx]; s != -1; s = GameCanvas.nextLinks[s]) {
                    if (GameCanvas.cacheScreens[s].kind == 14
                            && GameCanvas.cacheScreens[s] != this) {
                        if (!GameCanvas.cacheScreens[s].hasFlag(4)
                                || GameCanvas.cacheScreens[s].isLeader()
                                && isSpecialUnit()) {
                            if (!GameCanvas.cacheScreens[s].hasFlag(4096)) {
                                return false;
                            }
                        }
                    }
                }
                if (GameCanvas.isPathClear(this, x2, y2, tx, ty, false)) {
                    GameCanvas.queueEvent(
                            11,
                            this,
                            tx,
                            ty,
                            0,
                            fast ? 10000 : 0
                    );
                    return true;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    public final boolean isSiegeReady() {
        if (kind == 16
                && (attributes[15] & 8) != 0
                && attributes[11] > 0) {
            return true;
        }
        return false;
    }

    /**
     * 攻城
     */
    public final boolean tryCapture(int targetX, int targetY) {
        // The tile checks inside the loop run before any unit is tested, so a type 9 or blocked
        // target tile fails at once.
        if (!isSpecialUnit() || retreating) {
            return false;
        }
        int tile = GameCanvas.tileIndex(targetX, targetY);

        for (int i = 0; i < GameCanvas.objectCount; i++) {
            GameUnit unit = GameCanvas.objects[i];

            if (GameCanvas.getHighNibble(tile) == 9) {
                return false;
            } else if (GameCanvas.isBlocked(tile)) {
                return false;
            }

            // Uses the first siege-ready object that has no escort and lies inside the map. The
            // target tile must be type 7 and next to it, or the line stretched to 1.5 times toward
            // the target must cross its outline. Command 10 carries the object's index in
            // GameCanvas.objects.
            if (unit.isSiegeReady()
                    && unit.escort == null
                    && unit.posX > 0 && unit.posY > 0
                    && unit.posX < GameCanvas.worldWidth << 8
                    && unit.posY < GameCanvas.worldHeight << 8
                    && (GameCanvas.getHighNibble(tile) == 7 && GameCanvas.containsUnit(tile, unit)
                    || unit.pathCost(
                    posX, posY,
                    posX + (targetX - posX) * 15 / 10,
                    posY + (targetY - posY) * 15 / 10) == 0
                    && GameCanvas.approxDistance(GameCanvas.closestX, GameCanvas.closestY, posX, posY)
                    <= GameCanvas.approxDistance(targetX, targetY, posX, posY) * 15 / 10)) {
                GameCanvas.queueEvent(10, this, targetX, targetY, 0, i);
                return true;
            }
        }

        return false;
    }

    public final boolean checkOrderTargetFound() {
        // Walks the 7-entry noise ring from head to tail and reports any live noise from another
        // team within GameCanvas.dialogueTable[3][3].
        for (int i = GameCanvas.noiseHead; i != GameCanvas.noiseTail; i = i + 1
                >= 7 ? 0 : i + 1) {
            if (GameCanvas.noiseTimers[i] <= 0) {
                continue;
            }
            if (GameCanvas.noiseTeams[i] == attributes[3]) {
                continue;
            }

            if (GameCanvas.approxDistance(
                    GameCanvas.noiseX[i],
                    GameCanvas.noiseY[i],
                    posX, posY
            ) < GameCanvas.dialogueTable[3][3]) {
                return true;
            }
        }

        return false;
    }

    private static void enqueueDeath(GameUnit u) {
        deathQueue[deathQueueTail++] = u;
        if (deathQueueTail >= 30) {
            deathQueueTail = 0;
        }
    }

    /**
     * Fires one queued trigger per call and returns whether it did, so a caller can loop until it
     * gets false.
     */
    public static boolean processDeathQueue() {
        if (deathQueueTail == deathQueueHead) {
            return false;
        }
        deathQueue[deathQueueHead++].fireTrigger();
        if (deathQueueHead >= 30) {
            deathQueueHead = 0;
        }

        return true;
    }

    /**
     * Needs bit 0x1000 (armed) and neither 0x4000 nor 0x8000. The trigger checks clear 0x4000
     * whenever their condition fails, and this method sets both bits when it fires.
     */
    private void fireTrigger() {
        if ((flags & 0x4000) != 0) {
            return;
        }
        if ((flags & 0x8000) != 0) {
            return;
        }
        if ((flags & 0x1000) == 0) {
            return;
        }

        // When attributes[0] is 10 (kind 10 always stores its kind there), attributes[4] counts
        // down and the trigger fires on the call that reaches 0: 3 fires on the third call.
        if (attributes[0] == 10 && --attributes[4] > 0) {
            return;
        }

        flags |= 0xc000;
        // Bit 0x2000 makes the trigger one-shot by disarming it.
        if ((flags & 0x2000) != 0) {
            flags &= ~0x1000;
        }

        switch (kind) {
            case 9:
            case 11:
            case 19:
            case 21:
                // When the event cannot start now, it is queued with code 5 and advanceEvents is
                // skipped.
                if (!GameCanvas.triggerEvent(attributes[3])) {
                    GameCanvas.queueScriptEvent(attributes[3], 5, -1, -1);
                    return;
                }
                GameCanvas.advanceEvents();
                break;
            case 10:
                GameCanvas.triggerEvent(attributes[1]);
                return;
            default:
                break;
        }
    }

    /**
     * Fires when an object found by uid attributes[1] meets the condition in attributes[2] and
     * attributes[4], given an active unit. A non-positive attributes[2] accepts any active unit; a
     * positive one must equal its uid.
     */
    public final void checkOrder() {
        if ((flags & 0x1000) == 0) {
            return;
        }

        int index;
        if ((index = GameCanvas.findUnitIndex(attributes[1])) < 0) {
            flags &= ~0x4000;
            return;
        }

        // With attributes[2] of 0, an object owned by the current team does not count unless
        // gameType is 2.
        if (attributes[2] == 0) {
            if (GameCanvas.spriteSlots[index].getOwner() == GameCanvas.activeSlot
                    && GameCanvas.difficulty != 2) {
                flags &= ~0x4000;
                return;
            }
        }

        GameUnit obj = GameCanvas.spriteSlots[index];
        // Type 6 objects of kind 16 with attributes[4] 0 must have attributes[6] equal to
        // attributes[2].
        if (obj.kind == 16
                && obj.attributes[1] == 6
                && attributes[4] == 0) {
            if (obj.attributes[6] != attributes[2]) {
                flags &= ~0x4000;
                return;
            }
        } else if (attributes[2] < 0) {
            // Values from -1 to -99 encode a team as -(team+1): -1 means team 0 and -2 team 1.
            if (attributes[2] > -100) {
                if ((attributes[2] + 1 >= 0
                        ? attributes[2] + 1
                        : -(attributes[2] + 1)) != GameCanvas.activeSlot) {
                    flags &= ~0x4000;
                    return;
                }
            }
        }

        if (GameCanvas.selectedUnit == null
                || (attributes[2] > 0 && GameCanvas.selectedUnit.uid != attributes[2])) {
            flags &= ~0x4000;
            return;
        }

        int hp = obj.getHealth();
        // A non-negative attributes[4] fires when health is at or below it. A negative one fires
        // when health falls below the maximum plus that value: maximum 100 with -30 fires below
        // 70.
        if (hp > attributes[4]) {
            if (attributes[4] >= 0
                    || hp >= GameCanvas.spriteSlots[index].getMaxHealth() + attributes[4]) {
                flags &= ~0x4000;
                return;
            }
        }
        fireTrigger();
    }

    /**
     * attributes[2] and attributes[1] are limits for the living counts of side 0 and side 1. A
     * non-negative limit holds when the count is at most the limit, a negative one when any unit
     * is left: limit 0 fires once side 0 is wiped out.
     */
    public final void checkTrigger() {
        if ((flags & 0x1000) == 0) {
            return;
        }

        int enemy = GameCanvas.countUnits(0, true);
        int friend = GameCanvas.countUnits(1, true);
        int side0Limit = attributes[2];
        int side1Limit = attributes[1];

        if ((side0Limit >= 0 && enemy <= side0Limit || side0Limit < 0 && enemy > 0) && (side1Limit >= 0 && friend <= side1Limit || side1Limit < 0 && friend > 0)) {
            // A non-zero attributes[4] fires at once; zero defers firing through the death queue.
            if (attributes[4] != 0) {
                fireTrigger();
            } else {
                enqueueDeath(this);
            }
        } else {
            flags &= ~0x4000;
        }
    }

    /**
     * A soldier stores in attributes[40] the uid of the region it last set off and in
     * attributes[41] how long it has stayed. Leaving a region it set off resets both.
     */
    public final void updateProximity() {
        if ((flags & 0x1000) == 0) {
            return;
        }
        if ((flags & 0x8000) != 0) {
            return;
        }

        for (int i = 0; i < GameCanvas.unitCount; i++) {
            GameUnit unit = GameCanvas.units[i];
            boolean same = unit.attributes[40] == uid;
            // A soldier counts only while it has health, is inside the region and its team is not
            // locked; attributes[5] below 0 accepts any team id.
            if (unit.hasAmmo() && unit.posX >= boundLeft && unit.posX <= boundRight
                    && unit.posY >= boundTop && unit.posY <= boundBottom
                    && GameCanvas.hiddenFlags[unit.attributes[3]] == 0) {
                if (attributes[5] < 0 || GameCanvas.choiceIndex[unit.attributes[3]] == attributes[5]) {
                    // A soldier that has not yet set off this region and has stayed at least
                    // attributes[4] fires it; with attributes[4] 0 that happens on first entry.
                    // Otherwise its counter grows and bit 0x8000 is set, which both the early
                    // return above and fireTrigger test.
                    if (!same && unit.attributes[41] >= attributes[4]) {
                        unit.attributes[40] = uid;
                        fireTrigger();
                        return;
                    }
                    unit.attributes[41]++;
                    flags |= 0x8000;
                }
            } else if (same) {
                unit.attributes[40] = 0;
                unit.attributes[41] = 0;
            }
        }
        flags &= ~0x4000;
    }

    /**
     * Fires when any of the 24 counters selected by the bit mask in attributes[1] exceeds
     * attributes[2]: mask 101 checks counters 0 and 2. This happens only with no dialog open and
     * in engine state 4.
     */
    private void checkTech() {
        if ((flags & 0x1000) == 0) {
            return;
        }

        if (GameCanvas.phase != 0 || GameCanvas.msgIndex != -1) {
            return;
        }

        if (GameCanvas.gameState != 4) {
            return;
        }

        boolean ok = false;
        for (int i = 0; i < 24; i++) {
            if ((attributes[1] & 1 << i) != 0
                    && GameCanvas.counters[i] > attributes[2]) {
                ok = true;
            }
        }

        if (!ok) {
            flags &= ~0x4000;
            return;
        }

        GameCanvas.beginEvent();
        GameCanvas.setScreenState(0);

        fireTrigger();
    }

    /**
     * Fires when a living object lies inside the region. A negative attributes[2] tracks the
     * active unit of the team it encodes (-1 is team 0); otherwise attributes[5] caches the
     * object's index and is looked up again when that entry is empty or its uid differs.
     */
    public final void checkTargetLock() {
        if ((flags & 0x1000) == 0) {
            return;
        }
        if (attributes[2] < 0) {
            int index = -1;
            if (GameCanvas.selectedUnit != null
                    && (attributes[2] + 1 >= 0
                    ? attributes[2] + 1
                    : -(attributes[2] + 1)) == GameCanvas.activeSlot) {
                index = GameCanvas.buildingIndexOf(GameCanvas.selectedUnit);
            }

            if (index < 0) {
                flags &= ~0x4000;
                return;
            }
            attributes[5] = index;
        } else if (attributes[5] < 0 || GameCanvas.spriteSlots[attributes[5]] == null || GameCanvas.spriteSlots[attributes[5]].uid != attributes[2]) {
            attributes[5] = GameCanvas.findUnitIndex(attributes[2]);
        }

        // A failed uid lookup returns without clearing 0x4000.
        if (attributes[5] == -1) {
            return;
        }

        GameUnit obj = GameCanvas.spriteSlots[attributes[5]];
        int x = obj.posX;
        int y = obj.posY;

        if (x >= boundLeft && x <= boundRight) {
            if (y >= boundTop && y <= boundBottom) {
                if (obj.hasAmmo()) {
                    fireTrigger();
                    return;
                }
            }
        }

        flags &= ~0x4000;
    }

    /**
     * ok holds for static image modes or a single-frame animation. Kind 14 ignores it: non-special
     * units are blocked by bit 0x10 and special ones by any of 0x1450. Kind 15 needs ok and no bit
     * 0x10.
     */
    public final boolean canMove() {
        boolean ok =
                frameTick < 0
                        || frameTick >= 0
                        && sprites[typeId].getCharWidth(animId) == 1;

        if (kind == 14) {
            if (!isSpecialUnit()
                    && (getFlags() & 0x10) == 0) {
                return true;
            } else if (!(isSpecialUnit()
                    && (getFlags() & 0x1450) == 0)) {
                return false;
            } else {
                return true;
            }
        } else if (kind == 15) {
            if ((getFlags() & 0x10) == 0 && ok) {
                return true;
            }
            return false;
        }

        return ok;
    }

    /**
     * With timed frames, returns the union of every frame's bounds in the current animation at the
     * current position, converted to 8.8 and offset. Other modes reuse updateBounds. The result is
     * the shared boundsResult array, or null for a unit without a type.
     */
    public final int[] computeBounds() {
        if (typeId == -1) {
            return null;
        }
        if (frameTick >= 0) {
            boundsResult[0] = Integer.MAX_VALUE;
            boundsResult[1] = Integer.MAX_VALUE;
            boundsResult[2] = Integer.MIN_VALUE;
            boundsResult[3] = Integer.MIN_VALUE;
            int frames = sprites[typeId].getCharWidth(animId);
            for (int i = 0; i < frames; i++) {
                sprites[typeId].measureText(boundsTemp, animId, i,
                        posX >> 8, posY >> 8, flags & ~0x10000);
                boundsResult[0] = (boundsResult[0] < boundsTemp[0] ? boundsResult[0] : boundsTemp[0]);
                boundsResult[1] = (boundsResult[1] < boundsTemp[1] ? boundsResult[1] : boundsTemp[1]);
                boundsResult[2] = (boundsResult[2] > boundsTemp[2] ? boundsResult[2] : boundsTemp[2]);
                boundsResult[3] = (boundsResult[3] > boundsTemp[3] ? boundsResult[3] : boundsTemp[3]);
            }
            boundsResult[0] = (boundsResult[0] << 8) - offsetX;
            boundsResult[1] = (boundsResult[1] << 8) - offsetY;
            boundsResult[2] = (boundsResult[2] << 8) - offsetX;
            boundsResult[3] = (boundsResult[3] << 8) - offsetY;
            return boundsResult;
        } else {
            updateBounds();
            boundsResult[0] = boundLeft;
            boundsResult[1] = boundTop;
            boundsResult[2] = boundRight;
            boundsResult[3] = boundBottom;
            return boundsResult;
        }
    }

    /**
     * Recomputes only when the cache is invalid, choosing frame, whole-animation or image bounds
     * in the same order as paintAt. Code that moves a unit must clear boundsValid itself, or stale
     * bounds remain.
     */
    public final void updateBounds() {
        if (boundsValid) {
            return;
        }
        // Without its sheet, which a level loads after placing the cursor, the bounds wait for
        // the next call.
        if (typeId == -1 || sprites[typeId] == null) {
            return;
        }
        if (frameTick >= 0) {
            sprites[typeId].measureText(boundsTemp, animId,
                    frameIndex, posX >> 8, posY >> 8, flags & ~0x10000);
        } else if (animId >= 0) {
            sprites[typeId].measureFrame(boundsTemp, animId,
                    posX >> 8, posY >> 8, flags & ~0x10000);
        } else if (frameIndex >= 0) {
            sprites[typeId].measureGlyph(boundsTemp, frameIndex,
                    posX >> 8, posY >> 8, flags & ~0x10000);
        }
        boundsTemp[0] = (boundsTemp[0] << 8) - offsetX;
        boundsTemp[1] = (boundsTemp[1] << 8) - offsetY;
        boundsTemp[2] = (boundsTemp[2] << 8) - offsetX;
        boundsTemp[3] = (boundsTemp[3] << 8) - offsetY;
        boundLeft = boundsTemp[0];
        boundTop = boundsTemp[1];
        boundRight = boundsTemp[2];
        boundBottom = boundsTemp[3];
        boundsValid = true;
    }

    /**
     * Bit 0x100000 forces full visibility and kind 0 keeps the old value. Otherwise it is 15 when
     * the bounds, shifted by the camera, overlap the view and 0 when they do not.
     */
    public final void updateVisibility() {
        if ((flags & 0x100000) != 0) {
            visibility = 15;
            return;
        }
        if (kind == 0) {
            return;
        }
        int x;
        int y;
        x = camera.posX;
        y = camera.posY;
        updateBounds();
        visibility = 0;

        if (boundLeft + x
                - (GameCanvas.clipWidth << 8)
                < 0) {
            if (boundRight + x >= 0) {
                if (boundTop + y
                        - (GameCanvas.clipHeight << 8)
                        < 0) {
                    if (boundBottom + y + (GameCanvas.viewOffsetY << 8) >= 0) {
                        visibility = 15;
                    }
                }
            }
        }
    }

    /**
     * 调用游戏函数
     */
    public final void runCommand(int command, int parm, int arg) {
        // Command table used by scripts. 0 moves to tile pixel (parm, arg). 1 moves onto the
        // object with uid parm. 2 and 3 start action 4 at a point or object. 5 fires. 11 and 12
        // arm and disarm. 20 and 21 clear and set the update and act gate. 22 and 23 set and clear
        // the second update gate. 25 disables the unit. 26, 51 and 52 set priority, animation and
        // sprite type.
        switch (command) {
            case 0: {
                int x = parm << 8;
                int y = arg << 8;
                // Both the destination and the current tile are released before moving.
                GameCanvas.clearBlockedFlag(GameCanvas.tileIndex(x, y));
                GameCanvas.clearBlockedFlag(GameCanvas.tileIndex(posX, posY));
                GameCanvas.planPath(
                        this,
                        GameCanvas.tileColumn(x),
                        GameCanvas.tileRow(y),
                        true, 0,
                        false
                );
                break;
            }
            case 1: {
                GameUnit target;
                int x = (target = GameCanvas.spriteSlots[GameCanvas.findUnitIndex(parm)]).posX;
                int y = target.posY;

                GameCanvas.clearBlockedFlag(GameCanvas.tileIndex(x, y));
                GameCanvas.planPath(
                        this,
                        GameCanvas.tileColumn(x),
                        GameCanvas.tileRow(y),
                        true, 3,
                        false
                );
                // The object's tile is claimed again after the move, since it was released
                // beforehand.
                GameCanvas.occupyTile(GameCanvas.tileIndex(x, y));
                break;
            }
            case 2:
                GameCanvas.queueAttackEvent(4, this, parm << 8,
                        arg << 8, 0, 0);
                break;
            case 3:
                GameCanvas.targetUnit = GameCanvas.spriteSlots[GameCanvas.findUnitIndex(parm)];
                GameCanvas.queueAttackEvent(4, this, GameCanvas.targetUnit.posX,
                        GameCanvas.targetUnit.posY, 0, 0);
                break;
            case 5:
                flags &= ~0x4000;
                fireTrigger();
                break;
            case 11:
                flags |= 0x1000;
                flags &= ~0x4000;
                break;
            case 12:
                flags &= ~0x1000;
                break;
            case 20:
                flags &= ~0x40000;
                break;
            case 21:
                flags |= 0x40000;
                break;
            case 22:
                flags |= 0x80000;
                break;
            case 23:
                flags &= ~0x80000;
                return;
            case 25:
                kind = 0;
                break;
            case 26:
                priority = (byte) parm;
                break;
            case 51:
                setAnimationOrStep(parm);
                return;
            case 52:
                typeId = parm;
                return;
            default:
                break;
        }
    }

    /**
     * Draws the current frame only when the unit's tile, at 16 by 8 pixels, lies inside the map.
     */
    void placeOnGrid() {
        int x = GameCanvas.toScreenX(posX - offsetX);
        int y = GameCanvas.toScreenY(posY - offsetY);

        int tx = (posX >> 8) / 16;
        int ty = (posY >> 8) / 8;
        if (ty >= 0 && ty < GameCanvas.mapHeight) {
            if (tx >= 0 && tx < GameCanvas.mapWidth) {
                sprites[typeId].drawCharAt(
                        animId,
                        frameIndex,
                        x, y,
                        flags & ~0x10000
                );
            }
        }
    }

    /**
     * Snaps to the centre of the 16 by 8 tile: pixel x 37 becomes 2*16+8 = 40 and pixel y 13
     * becomes 1*8+4 = 12.
     */
    public final void alignToTile() {
        posX = ((((posX >> 8) / 16)
                * 16) + 8) << 8;
        posY = ((((posY >> 8) / 8)
                * 8) + 4) << 8;
    }

    /**
     * Unlinks only the first node holding unit and frees its link; a unit not in the list leaves
     * it unchanged.
     */
    public final void removeAttached(GameUnit unit) {
        if (attachedHead == -1) {
            return;
        }
        if (GameCanvas.cacheScreens[attachedHead] == unit) {
            short id;
            id = attachedHead;
            attachedHead = GameCanvas.nextLinks[attachedHead];
            GameCanvas.freeSlot(id);
            return;
        }
        short id;
        for (id = attachedHead; GameCanvas.nextLinks[id] != -1
                && GameCanvas.cacheScreens[GameCanvas.nextLinks[id]] != unit; id = GameCanvas.nextLinks[id]) {
        }
        if (GameCanvas.nextLinks[id] != -1) {
            short pid = GameCanvas.nextLinks[id];
            GameCanvas.nextLinks[id] = GameCanvas.nextLinks[GameCanvas.nextLinks[id]];
            GameCanvas.freeSlot(pid);
        }
    }

    /**
     * The next index is read before freeLink so that the walk does not depend on a freed node;
     * every owned unit is removed from the game.
     */
    void releaseAttached() {
        while (ownedHead != -1) {
            short next = GameCanvas.nextLinks[ownedHead];
            GameCanvas.removeFromGrid(GameCanvas.cacheScreens[ownedHead], false);
            GameCanvas.freeSlot(ownedHead);
            ownedHead = next;
        }
    }
}

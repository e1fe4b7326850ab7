/*
 * Writes the game's data files into the folder named by the first argument (the build passes
 * target/classes, so they sit at the root of the game's class path): the packs /2 (font and
 * tables), /3 (tilesets), /4 and /5 (sheets), /6, /7 (boot sheets), /8 (levels), /9 (sound
 * clips), /10 (texts) and /11 (unit and object tables), and the title image /s.
 *
 * Every image is a plain placeholder of one colour. A pack is a header (entry count, block
 * count 1, first entry 0), a table of absolute entry offsets and the entries; the game drops
 * the first byte of every entry, so each entry starts with one spare byte. Run by the build as
 * a single-file program: java data/MakeData.java target/classes
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeData {

    /** Little-endian byte writer. */
    static class Buf {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Buf u8(int v) {
            out.write(v);
            return this;
        }

        Buf u16(int v) {
            return u8(v & 255).u8(v >> 8 & 255);
        }

        Buf u32(int v) {
            return u16(v & 0xffff).u16(v >>> 16);
        }

        Buf bytes(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        byte[] get() {
            return out.toByteArray();
        }
    }

    /** A pack of one block; entry i is read back by readBytes(i) or readObjectAt(i). */
    static byte[] pack(List<byte[]> entries) {
        int n = entries.size();
        Buf b = new Buf().u16(n).u16(1).u16(0);
        int offset = 6 + 4 * (n + 1);
        for (byte[] e : entries) {
            b.u32(offset);
            offset += 1 + e.length;
        }
        b.u32(offset);
        for (byte[] e : entries) {
            b.u8(0).bytes(e);
        }
        return b.get();
    }

    /** An int[] in the tagged form of readObject: type 2 (32-bit), shape 2, 16-bit length. */
    static byte[] taggedInts(int[] values) {
        Buf b = new Buf().u8(0x2a).u16(values.length);
        for (int v : values) {
            b.u32(v);
        }
        return b.get();
    }

    /** An int list in the form of readArray: a length word, with bit 0x100000 for a nested list. */
    static void intList(Buf b, Object list) {
        if (list instanceof int[]) {
            int[] values = (int[]) list;
            b.u32(values.length);
            for (int v : values) {
                b.u32(v);
            }
        } else {
            Object[] children = (Object[]) list;
            b.u32(children.length | 0x100000);
            for (Object child : children) {
                intList(b, child);
            }
        }
    }

    static byte[] intList(Object list) {
        Buf b = new Buf();
        intList(b, list);
        return b.get();
    }

    /**
     * A sheet in the layout BitmapFont.loadData reads: modules (plain rectangles of one palette
     * colour), frames made of parts, animations made of cells, and palette sets of 8-bit indexed
     * colours.
     */
    static class Sheet {
        final List<int[]> modules = new ArrayList<>();
        final List<int[]> parts = new ArrayList<>();
        final List<Integer> frameParts = new ArrayList<>();
        final List<int[]> cells = new ArrayList<>();
        final List<Integer> animCells = new ArrayList<>();
        final int[][] palettes;

        /** Colour 0 of every set is transparent; set s draws colour 1 as colours[s]. */
        Sheet(int... colours) {
            palettes = new int[colours.length][];
            for (int s = 0; s < colours.length; s++) {
                palettes[s] = new int[] {0, 0xff000000 | colours[s]};
            }
        }

        int module(int w, int h) {
            modules.add(new int[] {w, h});
            return modules.size() - 1;
        }

        /** A frame of one part: module m with its top left at (x, y). */
        int frame(int m, int x, int y) {
            parts.add(new int[] {m, x, y, 0});
            frameParts.add(1);
            return frameParts.size() - 1;
        }

        /** An animation of the given frames, each shown for duration ticks; the last one holds. */
        int anim(int duration, int... frames) {
            for (int i = 0; i < frames.length; i++) {
                cells.add(new int[] {frames[i], i == frames.length - 1 ? 0 : duration, 0, 0, 0});
            }
            animCells.add(frames.length);
            return animCells.size() - 1;
        }

        /** A centred block w x h as module, frame and one-cell animation; returns the frame. */
        int block(int w, int h) {
            int f = frame(module(w, h), -w / 2, -h / 2);
            anim(0, f);
            return f;
        }

        byte[] bytes() {
            Buf b = new Buf().u8(0).u16(modules.size());
            for (int[] m : modules) {
                b.u8(m[0]);
            }
            for (int[] m : modules) {
                b.u8(m[1]);
            }
            b.u16(parts.size());
            for (int i = 0; i < 4; i++) {
                for (int[] p : parts) {
                    b.u8(p[i]);
                }
            }
            b.u16(frameParts.size());
            for (int n : frameParts) {
                b.u8(n);
            }
            b.u16(cells.size());
            for (int i = 0; i < 5; i++) {
                for (int[] c : cells) {
                    b.u8(c[i]);
                }
            }
            b.u16(animCells.size());
            for (int n : animCells) {
                b.u8(n);
            }
            b.u16(0).u32(0x01000000);
            b.u16(0x8888).u8(palettes.length).u8(palettes[0].length);
            for (int[] set : palettes) {
                for (int argb : set) {
                    b.u32(argb);
                }
            }
            b.u16(0x5602);
            for (int[] m : modules) {
                b.u16(m[0] * m[1]);
                for (int i = 0; i < m[0] * m[1]; i++) {
                    b.u8(1);
                }
            }
            return b.get();
        }
    }


    /**
     * The text pack /10: entry 0 holds every text one after another, entry 1 the 16-bit start
     * offset of each of the 688 ids (a text ends where the next one starts). Texts are short plain
     * labels for what each screen does; ids that no screen shows stay empty, and id 22 must be
     * empty. Ids 420 to 490 are the lines of the about pages, where an empty line ends a page.
     */
    static class Texts {
        static final Object[][] TEXTS = {
            {0, "Yes"},
            {1, "No"},
            {2, "Hurry up!"},
            {3, "Time up!"},
            {4, "Miss"},
            {5, "Your turn"},
            {6, "No shots left"},
            {8, "Ready"},
            {10, "Skip"},
            {11, "OK"},
            {12, "Side hit"},
            {13, "Rear hit"},
            {14, "Cover"},
            {15, "Blocked"},
            {16, "Survived!"},
            {17, "Critical!"},
            {23, "A turn-based\nwar game"},
            {24, "Results"},
            {25, "Damage"},
            {26, "Accuracy"},
            {27, "Losses"},
            {29, "Score"},
            {30, "Time"},
            {41, "Quit to main menu?"},
            {42, "Turn sound on?"},
            {43, "Retry this mission?"},
            {44, "End turn now?"},
            {45, "Restart campaign?"},
            {48, "Back to missions?"},
            {49, "Make enemy easier?"},
            {81, "Goal"},
            {82, "Turns"},
            {83, "Moving"},
            {84, "Shooting"},
            {86, "Special"},
            {90, "Pick-ups"},
            {93, "Destroy every\nenemy unit to\nwin the battle.\nLose all your\nunits and the\nbattle is lost."},
            {94, "Each side moves\nin turn. You have\n45 seconds per\nturn. The right\nkey ends it."},
            {96, "Move the cursor\nwith the arrows.\nPress 5 to pick\na unit and send\nit on its way."},
            {100, "Aim and press 5\nto fire. Hits on\nthe side or rear\ndo more damage."},
            {102, "Hits fill the\nspecial bar. When\nit is full, call\nin a special\nattack."},
            {106, "Repair crate"},
            {108, "Armor crate"},
            {118, "Campaign 1"},
            {119, "Campaign 2"},
            {129, "Campaign 1 complete!"},
            {130, "Campaign 2 complete!"},
            {134, "Note"},
            {135, "Line 1"},
            {136, "Line 2"},
            {137, "Line 3"},
            {138, "Line 4"},
            {139, "Sound: on"},
            {140, "Sound: off"},
            {146, "Enemy: normal"},
            {147, "Enemy: smart"},
            {149, "Reset progress"},
            {150, "Erase all progress?"},
            {151, "Progress erased."},
            {154, "Exit the game?"},
            {165, "Defeat"},
            {166, "Victory!"},
            {167, "Press any key"},
            {168, "Loading"},
            {169, "..."},
            {173, "Turn-based war game"},
            {174, "Back"},
            {175, "Select"},
            {178, "Main menu"},
            {179, "Options"},
            {180, "How to play"},
            {181, "Exit"},
            {184, "Mission 1"},
            {185, "Mission 2"},
            {186, "Mission 3"},
            {187, "Mission 4"},
            {188, "Mission 5"},
            {189, "Mission 6"},
            {190, "Mission 1"},
            {191, "Mission 2"},
            {192, "Mission 3"},
            {193, "Mission 4"},
            {194, "Mission 5"},
            {195, "Mission 6"},
            {214, "Continue"},
            {215, "New campaign"},
            {216, "Practice"},
            {217, "Choose campaign"},
            {218, "Quick battle"},
            {219, "Campaign"},
            {221, "About"},
            {270, "Choose mission"},
            {420, "A turn-based war"},
            {421, "game."},
            {422, "Version x.x.x"},
            {423, ""},
            {424, "Lead your army to"},
            {425, "victory. Destroy all"},
            {426, "enemy units to win"},
            {427, "a battle."},
            {428, ""},
            {429, "YOUR TURN"},
            {430, "You have 45 seconds"},
            {431, "per turn. Move your"},
            {432, "units and fire at"},
            {433, "the enemy."},
            {434, ""},
            {435, "CONTROLS"},
            {436, "Arrows or 2/4/6/8:"},
            {437, "move the cursor."},
            {438, "5 or Fire: select,"},
            {439, "move and shoot."},
            {440, "Left key: menu."},
            {441, "Right key: end turn."},
            {442, ""},
            {443, "HITS"},
            {444, "Hits from the side"},
            {445, "or from behind do"},
            {446, "more damage."},
            {447, "Missed shots leave"},
            {448, "a crater."},
            {449, ""},
            {450, "SPECIAL ATTACK"},
            {451, "Hits earn special"},
            {452, "points. When the bar"},
            {453, "is full, a special"},
            {454, "attack is ready."},
            {455, ""},
            {456, "PICK-UPS"},
            {457, "Drive over a crate"},
            {458, "to repair, add armor"},
            {459, "or boost a unit."},
            {460, ""},
            {461, "CAMPAIGNS"},
            {462, "Win a mission to"},
            {463, "open the next one."},
            {464, "Finish a campaign"},
            {465, "to unlock quick"},
            {466, "battles."},
            {467, ""},
            {468, "SCORE"},
            {469, "Score = damage done"},
            {470, "+ accuracy - losses."},
            {471, "Best scores are"},
            {472, "kept for each"},
            {473, "mission."},
            {474, ""},
            {475, "OPTIONS"},
            {476, "Sound: on or off."},
            {477, "Enemy: normal or"},
            {478, "smart."},
            {479, "Reset: erase all"},
            {480, "progress."},
            {481, ""},
            {482, "CREDITS"},
            {483, "Made by the project"},
            {484, "team."},
            {485, "Thank you for"},
            {486, "playing!"},
            {487, ""},
            {488, "Press Back to"},
            {489, "return."},
            {490, "Have fun!"},
            {492, "Choose a target"},
            {497, "Resume"},
            {499, "Restart mission"},
            {500, "Mission list"},
            {501, "Paused"},
            {505, "Menu"},
            {506, "End turn"},
            {513, "Auto fire"},
            {518, "Special attack ready!"},
            {519, "Special attack fired!"},
            {525, "Fill special bar"},
            {526, "Spare"},
            {537, "Win mission"},
            {538, "Lose mission"},
            {600, "Good shot!"},
            {601, "Nice!"},
            {602, "Keep it up!"},
            {603, "On a roll!"},
            {604, "Kill streak!"},
            {605, "Unstoppable!"},
            {606, "Well done!"},
            {607, "Double kill!"},
            {608, "Boom!"},
            {609, "We are hit!"},
            {610, "Incoming!"},
            {611, "Hold on!"},
            {612, "Take cover!"},
        };

        static void write() throws IOException {
            String[] text = new String[688];
            for (Object[] t : TEXTS) {
                text[(Integer) t[0]] = (String) t[1];
            }
            Buf blob = new Buf();
            Buf offsets = new Buf();
            int offset = 0;
            for (String t : text) {
                offsets.u16(offset);
                byte[] b = (t == null ? "" : t).getBytes("US-ASCII");
                blob.bytes(b);
                offset += b.length;
            }
            List<byte[]> entries = new ArrayList<>();
            entries.add(blob.get());
            entries.add(offsets.get());
            save("10", pack(entries));
        }
    }

    /**
     * The packs read before the first level: /2 (the font, its character table and the sine and
     * square-root lists), /7 (the splash animation, the logo and the menu icons), /9 (placeholder
     * sound clips, which the AudioClip stand-in does not play), /5 and /6 (opened, nothing read at
     * boot) and the title image /s.
     */
    static class Boot {
        static void write() throws IOException {
            // The font: module 0 gives the space width and line height, frame 1 is the glyph every
            // printable character draws; sets 0, 1 and 2 are normal, highlighted and grey text.
            Sheet font = new Sheet(0xffffff, 0xffe040, 0x909090);
            font.module(3, 8);
            font.frame(0, 1, 0);
            font.frame(font.module(5, 7), 1, 0);
            byte[] charMap = new byte[256];
            for (int c = 33; c < 256; c++) {
                charMap[c] = 1;
            }
            int[] sine = new int[65];
            for (int i = 0; i <= 64; i++) {
                sine[i] = (int) Math.round(256 * Math.sin(i * Math.PI / 128));
            }
            int[] root = new int[256];
            for (int k = 0; k < 256; k++) {
                root[k] = Math.min(255, (int) Math.round(16 * Math.sqrt(k)));
            }
            List<byte[]> p2 = new ArrayList<>();
            p2.add(font.bytes());
            p2.add(new byte[0]);
            p2.add(new byte[0]);
            p2.add(charMap);
            p2.add(taggedInts(sine));
            p2.add(taggedInts(root));
            save("2", pack(p2));

            // The splash is an animation of 12 frames, three ticks each, that ends; the logo and
            // the menu icons are blocks. Sheet 158 (entry 4) also holds the pick-up effects,
            // animations 5 to 7, which end too.
            Sheet splash = new Sheet(0x3060c0);
            int[] frames = new int[12];
            for (int i = 0; i < 12; i++) {
                frames[i] = splash.frame(splash.module(8 + 4 * i, 8 + 4 * i), -4 - 2 * i, -4 - 2 * i);
            }
            splash.anim(3, frames);
            Sheet logo = new Sheet(0xc03030);
            logo.frame(logo.module(56, 40), 0, 0);
            Sheet icons = new Sheet(0x30a030);
            for (int i = 0; i < 8; i++) {
                int f = icons.frame(icons.module(10, 10), -5, -5);
                icons.anim(2, f, f, f, f);
            }
            List<byte[]> p7 = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                p7.add(new byte[0]);
            }
            p7.add(icons.bytes());
            p7.add(splash.bytes());
            p7.add(logo.bytes());
            save("7", pack(p7));

            List<byte[]> p9 = new ArrayList<>();
            for (int i = 0; i < 19; i++) {
                p9.add(new byte[] {0, 0, 0, (byte) i});
            }
            save("9", pack(p9));

            BufferedImage title = new BufferedImage(128, 140, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 140; y++) {
                for (int x = 0; x < 128; x++) {
                    title.setRGB(x, y, 0x204060);
                }
            }
            ImageIO.write(title, "png", new File(out, "s"));
        }
    }

    /**
     * The packs a level reads: /8 (five entries per level: tiles, size, 2-bit cell values, script
     * and an unused entry), /11 (the tables), /3 (tileset and terrain classes), /4 and /5 (sheets)
     * and /6 (opened, nothing read). Every level is a 24 x 48 map of plain ground, with the start
     * cursor, the settings and two units on each side, kept well away from the map's edges.
     */
    static class Levels {
        static final int LEVELS = 12;
        static final int W = 24;
        static final int H = 48;

        /** A script record: word count, type, id, x, y (pixels), data words, an empty list. */
        static void record(Buf b, int type, int id, int x, int y, int... data) {
            b.u8(4 + data.length).u16(type).u16(id).u16(x).u16(y);
            for (int d : data) {
                b.u16(d);
            }
            b.u16(0);
        }

        /** A combat unit on cell (col, row): layer 0, unit type 0, team, 5 moves, health 100. */
        static void unit(Buf b, int id, int col, int row, int facing, int team) {
            record(b, 14, id, col * 16 + 8, row * 8 + 4, 0, 0, facing, team, 0, 0, 0, 5, 100, 0);
        }

        /**
         * A placeholder for every sheet slot of a level: one 8 x 8 block, 24 frames and 24 one-cell
         * animations of it (facings, directions and effects), in two team colours and grey.
         */
        static byte[] sheet() {
            Sheet s = new Sheet(0xd04040, 0x4060d0, 0x909090);
            int m = s.module(8, 8);
            for (int i = 0; i < 24; i++) {
                s.anim(0, s.frame(m, -4, -4));
            }
            return s.bytes();
        }

        static void write() throws IOException {
            List<byte[]> p8 = new ArrayList<>();
            for (int level = 0; level < LEVELS; level++) {
                Buf script = new Buf();
                // Settings: special weapons on, tileset 201 (pack /3 entries 0 and 1), no target
                // the computer must attack first.
                record(script, 20, 0, 0, 0, 0, 1, 0, 201, -1);
                record(script, 1, 1, 10 * 16 + 8, 22 * 8 + 4);
                int shift = level % 3;
                unit(script, 101, 10, 18 + shift, 4, 0);
                unit(script, 102, 13, 18 + shift, 4, 0);
                unit(script, 201, 10, 30 - shift, 0, 1);
                unit(script, 202, 13, 30 - shift, 0, 1);
                p8.add(new byte[W * H]);
                p8.add(new byte[] {W, H});
                p8.add(new byte[W * H / 4]);
                p8.add(script.get());
                p8.add(new byte[0]);
            }
            save("8", pack(p8));

            List<byte[]> p11 = new ArrayList<>();
            // 0: value rows for slot entries that read them; units use rows 0 and 6, all empty.
            p11.add(intList(new Object[] {new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]}));
            // 1: slot tables. Row 0 places the unit itself (option 2) on the map facing its way,
            // which also puts it in its cell's list, and once the unit is destroyed (flag 64) sets
            // 4096 in place of 64; row 1 places the turret on its unit, facing its own way; row 2
            // is the bomb of a special attack, which blasts (4) and is removed (0x400000) at once.
            p11.add(intList(new Object[] {
                new Object[] {
                    new int[] {0, 4096, 0, 20, 0, 0, 0, -2, 0, 0, 0, 0, 2, -2, 0, 0},
                    new int[] {64, 0, 0, 20, 0, 0, 0, 0, 64, 4096, 0, 0, 0, -2, 0, 0}},
                new Object[] {
                    new int[] {0, 4096, 0, 21, 0, 0, 0, -2, 0, 0, 0, 0, 2, -2, 0, 0}},
                new Object[] {
                    new int[] {0, 0, 0, 48, 0, 0, 0, 0, 0, 0x400004, 0, 0, 0, -1, 0, 0}}}));
            // 2: object templates; row 0 is the bomb: blast 30 over 24 pixels, sheet 48, slot row 2.
            p11.add(intList(new Object[] {new int[] {30, 0, 24, 48, 2, 0, 1, 0, 0, 0, 0, 0, 0}}));
            // 3: outlines of objects: none.
            p11.add(intList(new Object[0]));
            // 4: unit types; type 0 turns one step a tick, has a turret, moves 2 pixels a tick,
            // reaches 160 pixels (80 up or down, where pixels count double), uses sheets 20 (body)
            // and 21 (turret) and hits for 40.
            p11.add(intList(new Object[] {new int[] {1, 1, 2, 160, 0, 20, 21, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}}));
            for (int i = 5; i < 9; i++) {
                p11.add(new byte[0]);
            }
            // 9: special weapons: three bombs, 10 ticks apart, template 0, spread 32 pixels.
            int[] strike = {3, 10, 0, 32};
            p11.add(intList(new Object[] {strike, strike, strike, strike}));
            save("11", pack(p11));

            // The tileset: tile 0 is a 16 x 8 block of ground, of terrain class 0 (walkable).
            Sheet tiles = new Sheet(0x407030);
            tiles.module(16, 8);
            List<byte[]> p3 = new ArrayList<>();
            p3.add(tiles.bytes());
            p3.add(new byte[128]);
            save("3", pack(p3));

            byte[] sheet = sheet();
            List<byte[]> p4 = new ArrayList<>();
            for (int i = 0; i < 120; i++) {
                p4.add(sheet);
            }
            save("4", pack(p4));
            List<byte[]> p5 = new ArrayList<>();
            for (int i = 0; i < 16; i++) {
                p5.add(sheet);
            }
            save("5", pack(p5));
            save("6", pack(new ArrayList<byte[]>()));
        }
    }

    static String out;

    static void save(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        out = args[0];
        new File(out).mkdirs();
        Texts.write();
        Boot.write();
        Levels.write();
    }
}

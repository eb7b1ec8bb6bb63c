/*
 * Turns the text sources into the game's binary resource files in one run. main calls keys,
 * strings, sprites, sounds, menu and blob in that order, and each one parses one source file,
 * checks it and writes its own output file. While they run, they also fill the shared shorts, ints
 * and soundTypes tables. main writes those tables as file i only after all six have run, so i
 * comes last. Any broken rule ends the run with an IllegalArgumentException naming the file, and
 * output files written by earlier steps stay on disk.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the game's resource files from the text sources in src/main/res.
 *
 * <pre>java src/build/ResourceBuilder.java src/main/res target/classes</pre>
 *
 * Writes i, p, g0..g7, l, s and b0 (no extensions) into the output directory. The formats are
 * the ones GameScreen reads: loadResourceTables, loadPalettes/loadSprites/readSprite, loadStrings,
 * prepareSound, loadBytes/loadShorts. Every value is big-endian. The output depends only on
 * the sources, so the build is deterministic.
 */
public class ResourceBuilder {

    /**
     * The MENU_ values are indexes into shorts. The menu takes 465..479 (bounds), 480..501 (entry
     * lists), 502..515 (titles), 516..529 (texts) and 530..625 (four shorts per entry: 24 x 4 =
     * 96, ending at SHORTS).
     */
    static final int LABELS = 319, SPRITE_IDS = 403, SLOTS = 423, SPRITE_GROUPS = 8;
    static final int SOUNDS = 12, SOUND_SLOTS = 11, SHORTS = 626, INTS = 28;
    static final int MENU_BOUNDS = 465, MENU_LIST = 480, MENU_TITLES = 502, MENU_TEXTS = 516;
    static final int MENU_ENTRIES = 530, MENU_SCREENS = 14, MENU_ENTRY_COUNT = 24;

    /**
     * The steps fill shorts as follows: 0..31 key table; 32..35 first label of each label group
     * and 36 the label count; 37..44 first slot of each sprite group; 45 the slot total; 46..448
     * the slot of each sprite id; 449..450 sound group counts; 451..452 first entry of each sound
     * group; 453..464 the slot of each sound; the menu from 465.
     */
    static final short[] shorts = new short[SHORTS];
    /**
     * ints 0..3 hold the byte offset of each label group in l, 4..15 the byte offset of each sound
     * in s, and 16..27 each sound's length.
     */
    static final int[] ints = new int[INTS];
    static final byte[] soundTypes = new byte[SOUNDS];
    static Path src, out;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java ResourceBuilder.java <sourceDir> <outputDir>");
            System.exit(2);
        }
        src = Path.of(args[0]);
        out = Path.of(args[1]);
        Files.createDirectories(out);
        // Only i depends on this order: every step must have stored its shorts and ints before the
        // dump below.
        keys();
        strings();
        sprites();
        sounds();
        menu();
        blob();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // i is 12 type bytes, then 626 shorts, then 28 ints: 12 + 1252 + 112 = 1376 bytes.
        d.write(soundTypes);
        for (short v : shorts) d.writeShort(v);
        for (int v : ints) d.writeInt(v);
        write("i", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- helpers

    static void fail(String file, String msg) {
        throw new IllegalArgumentException(file + ": " + msg);
    }

    /** Lines without comments and blank lines. A comment is '#' at the start of a line or after
     *  a blank, up to the end of the line (so "F#5" is a note, not a comment). */
    static List<String> lines(String file) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(src.resolve(file), StandardCharsets.UTF_8)) {
            for (int i = 0; i < line.length(); i++) {
                if (line.charAt(i) == '#' && (i == 0 || Character.isWhitespace(line.charAt(i - 1)))) {
                    line = line.substring(0, i);
                    break;
                }
            }
            line = line.trim();
            // Trimming after the cut drops a pure comment line entirely and strips an indented
            // line's indent.
            if (!line.isEmpty()) result.add(line);
        }
        return result;
    }

    /** Lines of one "[name]" section of a file. */
    static List<String> section(String file, String name) throws IOException {
        List<String> result = new ArrayList<>();
        boolean in = false;
        for (String line : lines(file)) {
            // Every header line switches the state, so lines of one name may come in several
            // blocks, which are joined in file order.
            if (line.startsWith("[")) in = line.equals("[" + name + "]");
            else if (in) result.add(line);
        }
        // A missing section and an empty one fail alike, so callers can rely on at least one line.
        if (result.isEmpty()) fail(file, "no section [" + name + "]");
        return result;
    }

    static int[] numbers(String text) {
        String t = text.trim();
        if (t.isEmpty()) return new int[0];
        // Commas and whitespace both separate, so "1, 2 3" gives 1 2 3; a token that is not an
        // integer throws NumberFormatException rather than going through fail.
        String[] parts = t.split("[\\s,]+");
        int[] v = new int[parts.length];
        for (int i = 0; i < parts.length; i++) v[i] = Integer.parseInt(parts[i]);
        return v;
    }

    /** "3-5,9" -> 3 4 5 9 */
    static List<Integer> ranges(String text) {
        List<Integer> ids = new ArrayList<>();
        for (String part : text.trim().split("\\s*,\\s*")) {
            String[] ab = part.split("-");
            // A part without '-' is one id; "5-3" adds nothing because the loop never runs.
            int a = Integer.parseInt(ab[0].trim()), b = ab.length > 1 ? Integer.parseInt(ab[1].trim()) : a;
            for (int i = a; i <= b; i++) ids.add(i);
        }
        return ids;
    }

    static short toShort(String file, int v) {
        // Checked before the cast, which would otherwise wrap, e.g. 40000 to -25536.
        if (v < Short.MIN_VALUE || v > Short.MAX_VALUE) fail(file, "value out of short range: " + v);
        return (short) v;
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(out.resolve(name), data);
    }

    // ---------------------------------------------------------------- i: key sets, shorts 0..31

    static void keys() throws IOException {
        // Marks which of shorts 0..31 have been written; a later line may overwrite a value, but
        // none may stay unset.
        boolean[] set = new boolean[32];
        for (String line : lines("index.txt")) {
            int colon = line.indexOf(':');
            // A line reads "at: v v v" and its values go to consecutive shorts from at, so "30: 7
            // 8" sets shorts 30 and 31, and a third value would fail.
            int at = Integer.parseInt(line.substring(0, colon).trim());
            for (int v : numbers(line.substring(colon + 1))) {
                if (at > 31) fail("index.txt", "key table ends at short 31");
                if (v < 0 || v > 109) fail("index.txt", "key queue index out of 0..109: " + v);
                shorts[at] = (short) v;
                set[at++] = true;
            }
        }
        for (int i = 0; i < 32; i++) if (!set[i]) fail("index.txt", "short " + i + " not set");
    }

    // ---------------------------------------------------------------- l: labels

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                if (n == 'n') b.append('\n');
                else if (n == 'u') {
                    b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                } else b.append(n);
            } else b.append(c);
        }
        return b.toString();
    }

    static void strings() throws IOException {
        String file = "strings.txt";
        String[] labels = new String[LABELS];
        int[] groupStart = new int[5];
        int group = -1, next = 0;
        // Reads raw lines instead of lines(), so a '#' inside label text and spaces after the
        // separating space are kept; here only lines starting with '#' are comments.
        for (String line : Files.readAllLines(src.resolve(file), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.startsWith("@group")) {
                int g = Integer.parseInt(line.substring(6).trim());
                // Groups must follow 0, 1, 2, 3, and group 0 must come before any label.
                if (g != group + 1) fail(file, "groups must come in order 0..3");
                groupStart[g] = next;
                group = g;
                continue;
            }
            int space = line.indexOf(' ');
            // Each index must be the next one, so labels run 0..318 without gaps or repeats; a
            // line with no space is an empty label.
            int index = Integer.parseInt(space < 0 ? line.trim() : line.substring(0, space));
            if (index != next) fail(file, "expected label " + next + ", found " + index);
            if (group < 0) fail(file, "label before the first @group");
            String text = space < 0 ? "" : unescape(line.substring(space + 1));
            // Capping at 126 keeps writeUTF at one byte per char for chars 1..126.
            for (char c : text.toCharArray()) if (c > 126) fail(file, "label " + index + " is not ASCII");
            labels[next++] = text;
        }
        if (next != LABELS || group != 3) fail(file, "need labels 0.." + (LABELS - 1) + " in 4 groups");
        // End mark, so the loop below can take groupStart[g + 1] as the end of group 3 as well.
        groupStart[4] = LABELS;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        for (int g = 0; g < 4; g++) {
            shorts[32 + g] = (short) groupStart[g];
            // Taken before the group's first writeUTF, so ints[g] points at the 2-byte length of
            // that group's first label; l holds all labels back to back, each as length plus
            // bytes.
            ints[g] = d.size();
            for (int i = groupStart[g]; i < groupStart[g + 1]; i++) d.writeUTF(labels[i]);
        }
        shorts[36] = (short) LABELS;
        write("l", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- p, g0..g7: sprites

    static void sprites() throws IOException {
        String file = "sprites.txt";
        int[] w = new int[SPRITE_IDS], h = new int[SPRITE_IDS];
        // copies[id] also marks that a size was given: it stays null until a sprite line names id.
        int[][] copies = new int[SPRITE_IDS][];
        int[] colour = new int[SPRITE_GROUPS];
        List<List<Integer>> groups = new ArrayList<>();
        for (String line : lines(file)) {
            if (line.startsWith("group")) {
                // A group line reads "group g RRGGBB: ids", with the colour in hex and the ids in
                // ranges syntax.
                String[] head = line.substring(5, line.indexOf(':')).trim().split("\\s+");
                int g = Integer.parseInt(head[0]);
                if (g != groups.size()) fail(file, "groups must come in order 0..7");
                colour[g] = Integer.parseInt(head[1], 16);
                groups.add(ranges(line.substring(line.indexOf(':') + 1)));
                continue;
            }
            // A sprite line reads "ids WxH[/WxH...] [+codes]".
            String[] f = line.split("\\s+");
            List<Integer> ids = ranges(f[0]);
            String[] sizes = f[1].split("/");
            int[] codes = new int[0];
            if (f.length > 2) {
                if (!f[2].startsWith("+")) fail(file, "bad copies: " + line);
                codes = numbers(f[2].substring(1));
            }
            for (int k = 0; k < ids.size(); k++) {
                int id = ids.get(k);
                if (copies[id] != null) fail(file, "sprite " + id + " given twice");
                // Sizes cycle over the ids: "3-5 8x8/16x8" gives 3 8x8, 4 16x8 and 5 8x8. All ids
                // of the line share one codes array.
                String[] wh = sizes[k % sizes.length].split("x");
                w[id] = Integer.parseInt(wh[0]);
                h[id] = Integer.parseInt(wh[1]);
                copies[id] = codes;
                checkSize(file, id, w[id], h[id]);
                for (int code : codes) {
                    if (code < 1 || code > 7) fail(file, "transform code " + code);
                    // For codes 1, 3, 6 and 7 the sprite must also pass checkSize with width and
                    // height swapped.
                    if (code == 1 || code == 3 || code == 6 || code == 7) checkSize(file, id, h[id], w[id]);
                }
            }
        }
        if (groups.size() != SPRITE_GROUPS) fail(file, "need 8 groups");
        boolean[] placed = new boolean[SPRITE_IDS];
        int slot = 0;
        for (int g = 0; g < SPRITE_GROUPS; g++) {
            // Slots count sprites plus their copies, so a sprite with two codes takes three slots
            // and the next sprite starts three slots later.
            shorts[37 + g] = (short) slot;
            if (groups.get(g).isEmpty()) fail(file, "group " + g + " is empty");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            for (int id : groups.get(g)) {
                // The range check runs first, so an out-of-range id fails before copies is indexed
                // with it.
                if (id < 0 || id >= SPRITE_IDS || copies[id] == null) fail(file, "sprite " + id + " has no size");
                if (placed[id]) fail(file, "sprite " + id + " in two groups");
                placed[id] = true;
                shorts[46 + id] = (short) slot;
                slot += 1 + copies[id].length;
                // record: w, h, format (palette g), w*h pixels of palette index 1, copies
                d.writeShort(w[id]);
                d.writeShort(h[id]);
                d.writeByte(g);
                // Every pixel is palette index 1, so each sprite is a filled rectangle in its
                // group's colour.
                for (int i = w[id] * h[id]; i > 0; i--) d.writeByte(1);
                d.writeByte(copies[id].length);
                for (int code : copies[id]) d.writeByte(code);
            }
            write("g" + g, bytes.toByteArray());
        }
        shorts[45] = (short) slot;
        for (int id = 0; id < SPRITE_IDS; id++) if (!placed[id]) fail(file, "sprite " + id + " in no group");
        // All 403 ids must be placed, and slots must total 423, e.g. 403 sprites carrying 20 codes
        // between them.
        if (slot != SLOTS) fail(file, "sprites and copies fill " + slot + " slots, not " + SLOTS);
        // p: palette count, then per palette: colour count, colours 1.. as RGB565
        // (entry 0 is implicit and transparent). Palette g holds the colour of group g.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(SPRITE_GROUPS);
        for (int g = 0; g < SPRITE_GROUPS; g++) {
            int rgb = colour[g];
            // The count 2 covers the implicit entry 0 plus the one colour written.
            d.writeByte(2);
            // Keeps the top 5, 6 and 5 bits of red, green and blue: 0xFF8000 gives 31 << 11 | 32
            // << 5 | 0 = 0xFC00.
            d.writeShort(((rgb >> 19) & 0x1F) << 11 | ((rgb >> 10) & 0x3F) << 5 | ((rgb >> 3) & 0x1F));
        }
        write("p", bytes.toByteArray());
    }

    /** The PNG is built in front of the raw pixels inside GameScreen.imageData[18749]. */
    static void checkSize(String file, int id, int w, int h) {
        // The limit sums w + 1 positions per row over h rows, plus 17 per started block of 4087
        // positions, plus 9. For 10x10 that is 110 + 17 + 9 = 136. The width must be 1..255 and
        // the sum at most 18646.
        int positions = (w + 1) * h;
        int png = positions + 17 * ((positions + 4086) / 4087) + 3 * 3;
        if (w < 1 || h < 1 || w > 255 || png > 18646) fail(file, "sprite " + id + " size " + w + "x" + h);
    }

    // ---------------------------------------------------------------- s: sounds

    static void sounds() throws IOException {
        String file = "sounds.txt";
        byte[][] data = new byte[SOUNDS][];
        int[] slot = new int[SOUNDS];
        int groupCount = 0;
        for (String line : lines(file)) {
            // A line reads either "group g: first count" or "j type slot program bpm: notes"; the
            // note list may be empty.
            int colon = line.indexOf(':');
            String head = line.substring(0, colon).trim(), tail = line.substring(colon + 1).trim();
            if (head.startsWith("group")) {
                int g = Integer.parseInt(head.substring(5).trim());
                int[] v = numbers(tail);
                // "group 0: 0 7" sets shorts[451] = 0 (first entry) and shorts[449] = 7 (count).
                shorts[451 + g] = (short) v[0];
                shorts[449 + g] = (short) v[1];
                groupCount++;
                continue;
            }
            int[] f = numbers(head);
            int j = f[0];
            soundTypes[j] = (byte) f[1];
            slot[j] = f[2];
            if (slot[j] < 0 || slot[j] >= SOUND_SLOTS) fail(file, "slot out of 0..10");
            shorts[453 + j] = (short) slot[j];
            // An empty note list makes an empty entry, which only a repeated slot may have
            // (checked below).
            data[j] = tail.isEmpty() ? new byte[0] : midi(f[3], f[4], tail.split("\\s+"));
        }
        if (groupCount != 2) fail(file, "need groups 0 and 1");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Only entries inside a group's range are written, group 0 first, and each gets its offset
        // and length even when empty; a repeated group line replaces the earlier range but still
        // counts toward the two.
        for (int g = 0; g < 2; g++) {
            int first = shorts[451 + g], count = shorts[449 + g];
            boolean[] filled = new boolean[SOUND_SLOTS];
            for (int j = first; j < first + count; j++) {
                if (data[j] == null) fail(file, "entry " + j + " missing");
                // prepareSound reads an entry only when its slot is still empty, so a
                // repeated slot must have no data or the following entries would shift.
                if (filled[slot[j]] && data[j].length > 0) fail(file, "entry " + j + " shares a slot but has data");
                if (!filled[slot[j]] && data[j].length == 0) fail(file, "entry " + j + " has no data");
                filled[slot[j]] = true;
                ints[4 + j] = bytes.size();
                ints[16 + j] = data[j].length;
                bytes.write(data[j]);
            }
        }
        write("s", bytes.toByteArray());
    }

    /** A format-0 Standard MIDI File: tempo, program, notes ("C#5/4": sixteenths), end. */
    static byte[] midi(int program, int bpm, String[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Microseconds per quarter note, stored in 3 bytes: 120 bpm gives 500000. Every event is
        // preceded by its delta time, here 0.
        int tempo = 60000000 / bpm;
        track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
        track.write(new byte[] {0, (byte) 0xC0, (byte) program});
        int wait = 0;
        for (String n : notes) {
            String[] nd = n.split("/");
            // The header sets 96 ticks per quarter, so a sixteenth is 24 ticks and "C#5/4" lasts
            // 96 ticks.
            int ticks = 24 * Integer.parseInt(nd[1]);
            if (nd[0].equals("R")) {
                // A rest only lengthens the delay before the next note-on, or before end-of-track
                // if nothing follows.
                wait += ticks;
                continue;
            }
            int key = noteNumber(nd[0]);
            varLength(track, wait);
            // Note-on on channel 0 with velocity 100; the note-off follows after the note's own
            // length.
            track.write(new byte[] {(byte) 0x90, (byte) key, 100});
            varLength(track, ticks);
            track.write(new byte[] {(byte) 0x80, (byte) key, 64});
            wait = 0;
        }
        varLength(track, wait);
        track.write(new byte[] {(byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(file);
        // Header: 6-byte body, format 0, one track, 96 ticks per quarter; the track chunk follows
        // with its byte length.
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(track.size());
        track.writeTo(d);
        return file.toByteArray();
    }

    static int noteNumber(String name) {
        // The string puts each letter at its semitone, from C at 0 to B at 11, and '#' adds one.
        // Octave o maps to 12 * (o + 1), so "A4" gives 12 * 5 + 9 = 69 and "C#5" gives 73.
        int semitone = "C D EF G A B".indexOf(name.charAt(0));
        int i = 1;
        if (name.charAt(1) == '#') {
            semitone++;
            i++;
        }
        return 12 * (Integer.parseInt(name.substring(i)) + 1) + semitone;
    }

    static void varLength(ByteArrayOutputStream o, int v) {
        // Packs the 7-bit groups into buffer in reverse, flagging every byte but the last with
        // 0x80, then writes the lowest byte first. 200 gives buffer 0x4881 and the bytes 0x81
        // 0x48; 0 gives a single 0 byte.
        int buffer = v & 0x7F;
        while ((v >>= 7) > 0) buffer = (buffer << 8) | 0x80 | (v & 0x7F);
        while (true) {
            o.write(buffer & 0xFF);
            if ((buffer & 0x80) == 0) break;
            buffer >>= 8;
        }
    }

    // ---------------------------------------------------------------- i: menu, shorts 465..625

    static void menu() throws IOException {
        String file = "menu.txt";
        // A screens line reads "s: title text : entries"; the part after the second colon may be
        // missing or empty.
        List<String> screens = section(file, "screens");
        if (screens.size() != MENU_SCREENS) fail(file, "need screens 0..13");
        int list = MENU_LIST;
        for (int s = 0; s < MENU_SCREENS; s++) {
            String line = screens.get(s);
            int colon = line.indexOf(':');
            if (Integer.parseInt(line.substring(0, colon).trim()) != s) fail(file, "screens out of order");
            String[] parts = line.substring(colon + 1).split(":");
            int[] titleText = numbers(parts[0]);
            shorts[MENU_TITLES + s] = toShort(file, titleText[0]);
            shorts[MENU_TEXTS + s] = toShort(file, titleText[1]);
            // Screen s's entries run from shorts[465 + s] up to the start of screen s + 1, and the
            // extra bound at 479 ends the last list; a screen with no entries has two equal
            // bounds.
            shorts[MENU_BOUNDS + s] = (short) list;
            for (int e : numbers(parts.length > 1 ? parts[1] : "")) {
                // All lists share the 22 shorts 480..501, and an entry id may appear in several
                // lists.
                if (list >= MENU_TITLES) fail(file, "entry lists longer than 22 shorts");
                if (e < 0 || e >= MENU_ENTRY_COUNT) fail(file, "entry id " + e);
                shorts[list++] = (short) e;
            }
        }
        shorts[MENU_BOUNDS + MENU_SCREENS] = (short) list;
        List<String> entries = section(file, "entries");
        if (entries.size() != MENU_ENTRY_COUNT) fail(file, "need entries 0..23");
        for (int e = 0; e < MENU_ENTRY_COUNT; e++) {
            String line = entries.get(e);
            int colon = line.indexOf(':');
            if (Integer.parseInt(line.substring(0, colon).trim()) != e) fail(file, "entries out of order");
            // An entry line reads "e: a flags b c", and its four values go to shorts 530 + 4e to
            // 533 + 4e, so entry 2 fills 538..541.
            String[] f = line.substring(colon + 1).trim().split("\\s+");
            int flags = Integer.parseInt(f[1]);
            int at = MENU_ENTRIES + 4 * e;
            shorts[at] = toShort(file, Integer.parseInt(f[0]));
            shorts[at + 1] = toShort(file, flags);
            shorts[at + 2] = toShort(file, Integer.parseInt(f[2]));
            shorts[at + 3] = toShort(file, Integer.parseInt(f[3]));
        }
    }

    // ---------------------------------------------------------------- b0: tables

    static void blob() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // name entry: 51 letters, then the first letter of each digit and the end (11 bytes)
        StringBuilder letters = new StringBuilder();
        int[] first = new int[11];
        List<String> rows = section("tables.txt", "letters");
        if (rows.size() != 10) fail("tables.txt", "need letters for digits 0..9");
        for (int digit = 0; digit < 10; digit++) {
            String row = rows.get(digit);
            if (Integer.parseInt(row.substring(0, row.indexOf(' '))) != digit) fail("tables.txt", "letters out of order");
            // A row reads 'digit "text"'; everything between the first and last quote is that
            // digit's run of letters.
            String text = row.substring(row.indexOf('"') + 1, row.lastIndexOf('"'));
            if (text.isEmpty()) fail("tables.txt", "digit " + digit + " has no letter");
            first[digit] = letters.length();
            letters.append(text);
        }
        // first[10] = 51 closes the last run, so digit d's letters are bytes first[d] up to
        // first[d + 1].
        first[10] = letters.length();
        if (letters.length() != 51) fail("tables.txt", "letters must be 51 bytes, are " + letters.length());
        d.writeBytes(letters.toString());
        for (int v : first) d.writeByte(v);
        // levels: 48 rows of 4 shorts, then the spawn records, padded to 1516 shorts
        short[] level = new short[1516];
        // Level n fills shorts 4(n - 1) to 4(n - 1) + 3 of the first 192. Records follow from 192
        // in level order, two shorts each, so at most (1516 - 192) / 2 = 662 fit.
        int record = 192;
        int expected = 1;
        for (String line : lines("levels.txt")) {
            int colon = line.indexOf(':');
            int[] head = numbers(line.substring(0, colon));
            int n = head[0];
            if (n != expected++) fail("levels.txt", "levels out of order at " + n);
            String[] recs = line.substring(colon + 1).trim().split("\\s+");
            // A line reads "n h1 h2 h3: t/d ...". h1 must be at least 1, h2 above 0 and within a
            // short, h3 in 1..4, and the fourth short of the row stores the record count.
            if (head[2] <= 0 || head[1] < 1 || head[3] < 1 || head[3] > 4) fail("levels.txt", "bad values, level " + n);
            level[4 * (n - 1)] = (short) head[1];
            level[4 * (n - 1) + 1] = toShort("levels.txt", head[2]);
            level[4 * (n - 1) + 2] = (short) head[3];
            level[4 * (n - 1) + 3] = (short) recs.length;
            for (String r : recs) {
                int[] td = numbers(r.replace('/', ' '));
                // Each "t/d" record becomes two shorts; t must be 0..39 and d must not be
                // negative.
                if (td[0] < 0 || td[0] > 39 || td[1] < 0) fail("levels.txt", "bad record " + r + ", level " + n);
                if (record + 2 > level.length) fail("levels.txt", "more than 662 records");
                level[record++] = (short) td[0];
                level[record++] = (short) td[1];
            }
        }
        if (expected != 49) fail("levels.txt", "need levels 1..48");
        for (short v : level) d.writeShort(v);
        table(d, "stations", 20, 7);
        table(d, "customers", 40, 8, 1);
        table(d, "path", 15, 2);
        table(d, "idle", 40, 1);
        // The sizes add up: 51 + 11 letter bytes, 3032 bytes of levels, then 280, 640, 60 and 80
        // bytes for the four tables make 4154.
        if (d.size() != 4154) fail("tables.txt", "b0 is " + d.size() + " bytes, not 4154");
        write("b0", bytes.toByteArray());
    }

    /** Writes rows x width shorts of a [section]; skip = leading numbers per line to drop (row ids). */
    static void table(DataOutputStream d, String name, int rows, int width, int... skip) throws IOException {
        List<Integer> values = new ArrayList<>();
        for (String line : section("tables.txt", name)) {
            int[] v = numbers(line);
            // With a skip, each row must hold exactly width values after its dropped id. Without
            // one only the total is checked, so values may spread over lines freely.
            int from = skip.length > 0 ? skip[0] : 0;
            if (from > 0 && (v.length != width + from)) fail("tables.txt", name + " row: " + line);
            for (int i = from; i < v.length; i++) values.add(v[i]);
        }
        if (values.size() != rows * width) fail("tables.txt", name + " needs " + rows * width + " values");
        for (int v : values) d.writeShort(toShort("tables.txt", v));
    }
}

/*
 * Holds small pixel-art icons as arrays of row strings in one static map, fills that map once in
 * the static initializer, and paints an icon on request as a set of solid rectangles. When
 * drawing, the cell size comes from the row count, each row is split into runs of the same
 * character, and each run becomes a single fill whose colour comes from the palette lookup.
 * Characters the palette maps to zero are skipped, which makes them transparent. Callers can use
 * the presence check to pick a fallback before drawing.
 */
package dev.ralvevo.vulkanmods.gui;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Pixel icons keyed by id, one character per pixel. Palette: k outline, w white, d dark grey,
 * s skin, g grey, G green, c cyan, y yellow, r red, l lime, b blue, p purple, o orange, n brown,
 * t tan, m pink; '.' is transparent.
 */
public final class ModIcons {

    /**
     * Maps an icon id to its rows, top row first. It is written only during class initialization
     * through ic, and is only read after that by has and draw.
     */
    private static final Map<String, String[]> ICONS = new HashMap<>();

    /**
     * Registers an icon under an id. Because Map.put replaces an existing value, registering the
     * same id twice keeps only the later rows.
     */
    private static void ic(String id, String... rows) {
        // The stored array is the varargs array built at the call site, so the icon keeps the
        // exact row strings passed in the static block.
        ICONS.put(id, rows);
    }

    /**
     * Reports whether draw would find rows for this id. This lets a caller choose other content
     * without first drawing and checking the result.
     */
    public static boolean has(String id) {
        // The check is by exact, case-sensitive id, the same lookup draw uses.
        return ICONS.containsKey(id);
    }

    /** Draws the icon scaled to 16px at (x, y). Returns false if the id has no icon. */
    public static boolean draw(GuiGraphicsExtractor g, String id, int x, int y) {
        // A null result means the id was never registered. Nothing is drawn in that case.
        String[] rows = ICONS.get(id);
        if (rows == null) {
            return false;
        }
        // The row count sets the scale. Every icon registered here has either 8 or 16 rows.
        int ph = rows.length;
        // Cell size in pixels, using integer division: 8 rows give 2px cells and 16 rows give 1px
        // cells, so both fill 16px. A count that does not divide 16 rounds down; for example, 5
        // rows give 3px cells and a 15px-tall icon. Zero rows would throw ArithmeticException
        // here, and more than 16 rows give a size of 0.
        int size = 16 / ph;
        // Goes through the rows top to bottom. Row r covers the vertical band from y + r*size to y
        // + r*size + size.
        for (int r = 0; r < ph; r++) {
            // Each row is processed on its own, so rows may differ in length. The icon's width in
            // pixels is the row length times the same cell size.
            String row = rows[r];
            // c is the column where the current run of identical characters starts.
            int c = 0;
            // Each pass of this loop handles one whole run. The loop ends when the run reaches the
            // end of the row.
            while (c < row.length()) {
                char ch = row.charAt(c);
                // r2 starts one past c and ends as the exclusive end column of the run.
                int r2 = c + 1;
                // Extends the run while the next character matches. For example, in "kwwbbwwk" a
                // run starting at column 1 stops with r2 = 3 because column 3 holds 'b'.
                while (r2 < row.length() && row.charAt(r2) == ch) {
                    r2++;
                }
                // The palette lookup happens once per run, not once per pixel.
                int col = color(ch);
                // A colour of 0 marks a transparent or unknown character, and no fill is issued
                // for it. Every palette colour has a nonzero alpha byte, so none of them can be
                // confused with 0.
                if (col != 0) {
                    // Fills columns c up to r2 of row r in a single rectangle. Example: an 8-row
                    // icon at (100, 50), row 3 "kwwbbwwk", run "bb" with c = 3 and r2 = 5 gives
                    // fill(106, 56, 110, 58). That row takes five fills rather than eight.
                    g.fill(x + c * size, y + r * size, x + r2 * size, y + r * size + size, col);
                }
                // Moves to the end of the run, so each character of the row is read once as a run
                // start or run member.
                c = r2;
            }
        }
        // True only means the id was found. An icon made entirely of transparent characters still
        // returns true while drawing nothing.
        return true;
    }

    /**
     * Turns one palette character into a 0xAARRGGBB colour for fill. The match is case-sensitive,
     * so 'g' and 'G' produce different colours.
     */
    private static int color(char c) {
        // The switch is exhaustive through its default, so every char resolves to a colour or to
        // 0.
        return switch (c) {
            // All listed colours use alpha 0xFF, so palette pixels are drawn fully opaque.
            case 'k' -> 0xFF15151D;
            case 'w' -> 0xFFF2F2F2;
            case 'd' -> 0xFF50555E;
            case 's' -> 0xFFF2C9A0;
            case 'c' -> 0xFF4FD1E8;
            case 'y' -> 0xFFFFD84D;
            case 'r' -> 0xFFE5484D;
            case 'g' -> 0xFF9AA0A6;
            case 'G' -> 0xFF2E9E4F;
            case 'l' -> 0xFF6BD66B;
            case 'b' -> 0xFF4C7DFF;
            case 'p' -> 0xFFA06CFF;
            case 'o' -> 0xFFF5922B;
            case 'n' -> 0xFF8B5A2B;
            case 't' -> 0xFFD9B382;
            case 'm' -> 0xFFE85DCB;
            // '.' and any character outside the palette both land here. A typo in an icon row
            // therefore shows up as a hole rather than an error.
            default -> 0;
        };
    }

    static {
        // eye
        ic("hud_visibility",
            "........",
            "..kkkk..",
            ".kwwwwk.",
            "kwwbbwwk",
            "kwwbkwwk",
            ".kwwwwk.",
            "..kkkk..",
            "........");
        // bar chart
        ic("fps",
            "........",
            "......l.",
            "......l.",
            "....y.l.",
            "....y.l.",
            "..o.y.l.",
            "..o.y.l.",
            "kkkkkkkk");
        // mouse
        ic("cps",
            "..kkkk..",
            ".krrwwk.",
            ".krrwwk.",
            ".kkkkkk.",
            ".kwwwwk.",
            ".kwwwwk.",
            ".kwwwwk.",
            "..kkkk..");
        // keys
        ic("keystrokes",
            "........",
            "...ww...",
            "...ww...",
            "........",
            "ww.ww.ww",
            "ww.ww.ww",
            "........",
            "........");
        // signal bars
        ic("ping",
            "......l.",
            "......l.",
            "....l.l.",
            "....l.l.",
            "..l.l.l.",
            "..l.l.l.",
            "l.l.l.l.",
            "l.l.l.l.");
        // map pin
        ic("coordinates",
            "..rrrr..",
            ".rrwwrr.",
            ".rrwwrr.",
            "..rrrr..",
            "...rr...",
            "...rr...",
            "....r...",
            "........");
        // clock face
        ic("clock",
            "..kkkk..",
            ".kwwwwk.",
            "kwwwkwwk",
            "kwwwkwwk",
            "kwwwkkwk",
            "kwwwwwwk",
            ".kwwwwk.",
            "..kkkk..");
        // hourglass
        ic("playtime",
            "kkkkkkkk",
            ".kyyyyk.",
            "..kyyk..",
            "...kk...",
            "...kk...",
            "..kyyk..",
            ".kyyyyk.",
            "kkkkkkkk");
        // memory stick
        ic("ram",
            "........",
            "kkkkkkkk",
            "kGGGGGGk",
            "kGkGkGGk",
            "kGGGGGGk",
            "kkkkkkkk",
            ".y.y.y.y",
            "........");
        // chip
        ic("cpu",
            "..g.g.g.",
            ".kkkkkk.",
            "gkddddkg",
            ".kdbbdk.",
            "gkdbbdkg",
            "gkddddkg",
            ".kkkkkk.",
            "..g.g.g.");
        // graphics card
        ic("gpu",
            "........",
            "kkkkkkkk",
            "kddddddk",
            "kdkwwkdk",
            "kdkwwkdk",
            "kddddddk",
            "kkkkkkkk",
            ".y.y.y.y");
        // bottle
        ic("potion_effects",
            "...kk...",
            "...ww...",
            "..kwwk..",
            ".kcccck.",
            "kcccccck",
            "kcwcccck",
            ".kcccck.",
            "..kkkk..");
        // double arrow
        ic("reach",
            "........",
            "..w..w..",
            ".w....w.",
            "wwwwwwww",
            ".w....w.",
            "..w..w..",
            "........",
            "........");
        // flame
        ic("combo",
            "....o...",
            "...oo...",
            "..ooo.o.",
            ".oooyoo.",
            ".ooyyyo.",
            ".oyyyyo.",
            "..oyyo..",
            "...oo...");
        // arrow
        ic("momentum",
            "........",
            "....c...",
            ".....c..",
            "cccccccc",
            ".....c..",
            "....c...",
            "........",
            "........");
        // drumstick
        ic("saturation",
            "....rrr.",
            "...rrrrr",
            "...rrrrr",
            "..rrrrr.",
            ".wrrr...",
            "ww......",
            "w.......",
            "........");
        // globe
        ic("server_address",
            "..bbbb..",
            ".bGGbbb.",
            "bbGGbbGb",
            "bbbGbGGb",
            "bbbbbGbb",
            "bGGbbbbb",
            ".bGbbbb.",
            "..bbbb..");
        // chest
        ic("item_counter",
            ".kkkkkk.",
            "knnnnnnk",
            "knnnnnnk",
            "kkkyykkk",
            "knnyynnk",
            "knnnnnnk",
            "knnnnnnk",
            ".kkkkkk.");
        // bottle
        ic("potion_counter",
            "...kk...",
            "...ww...",
            "..kwwk..",
            ".krrrrk.",
            "krrrrrrk",
            "krwrrrrk",
            ".krrrrk.",
            "..kkkk..");
        // totem
        ic("totem_counter",
            "..kkkk..",
            ".kyyyyk.",
            "kyGyyGyk",
            "kyyyyyyk",
            "kyyGGyyk",
            ".kyyyyk.",
            "..kyyk..",
            "...kk...");
        // clock sweep
        ic("cooldowns",
            "..kkkk..",
            ".kGGGGk.",
            "kGGlGGGk",
            "kGlGGGGk",
            "kGGGGGGk",
            "kGGGGGGk",
            ".kGGGGk.",
            "..kkkk..");
        // sword
        ic("attack_indicator",
            "......gw",
            ".....gww",
            "....gww.",
            "...gww..",
            "n.gww...",
            ".nyw....",
            ".nny....",
            "nn......");
        // horse head
        ic("horse_stats",
            ".n....n.",
            ".nn..nn.",
            "..nnnn..",
            "..nknk..",
            "..nnnn..",
            "..tttt..",
            "..tktk..",
            "........");
        // score list
        ic("scoreboard",
            "kkkkkkkk",
            "kddddddk",
            "kwwwwdyk",
            "kddddddk",
            "kwwwdddk",
            "kddddddk",
            "kwwwwdyk",
            "kkkkkkkk");
        // horns over a health bar
        ic("boss_bar",
            ".p....p.",
            ".pp..pp.",
            "..pppp..",
            "kkkkkkkk",
            "krrrrddk",
            "krrrrddk",
            "kkkkkkkk",
            "........");
        // marker over a bar
        ic("locator_bar",
            "...ll...",
            "..llwl..",
            "...ll...",
            "kkkkkkkk",
            "kllllddk",
            "kkkkkkkk",
            "........",
            "........");
        // framed diamond
        ic("vanilla_effects",
            "kkkkkkkk",
            "kddddddk",
            "kdddcddk",
            "kddcccdk",
            "kddcccdk",
            "kdddcddk",
            "kddddddk",
            "kkkkkkkk");
        // shield
        ic("shield_status",
            "..kkkkkkkkkkkk..",
            ".kbbbbbbwwwwwwk.",
            "kbbbbbbbwwwwwwwk",
            "kbbbbbbbwwwwwwwk",
            "kbbbbbbbwwwwwwwk",
            "kbbbbbbbwwwwwwwk",
            "kbbbbbbbwwwwwwwk",
            "kbbbbbbbwwwwwwwk",
            ".kbbbbbbwwwwwwk.",
            ".kbbbbbbwwwwwwk.",
            "..kbbbbbwwwwwk..",
            "..kbbbbbwwwwwk..",
            "...kbbbbwwwwk...",
            "....kbbbwwwk....",
            ".....kbbwwk.....",
            "......kkkk......");
        // chestplate
        ic("armor_hud",
            "cc....cc",
            "ccc..ccc",
            "cccccccc",
            "cwcccccc",
            ".cccccc.",
            ".cccccc.",
            ".cccccc.",
            ".bbbbbb.");
        // music notes
        ic("media_player",
            "...mmmmm",
            "...mmmmm",
            "...m...m",
            "...m...m",
            "..mm..mm",
            ".mmm.mmm",
            "..m...m.",
            "........");
        // map with a dot
        ic("minimap",
            "kkkkkkkk",
            "kGGGbbbk",
            "kGGGGbbk",
            "kGGrGGGk",
            "kGGGGGGk",
            "kttGGGGk",
            "kttttGGk",
            "kkkkkkkk");
        // crosshair
        ic("crosshair",
            "...ww...",
            "...ww...",
            "........",
            "ww....ww",
            "ww....ww",
            "........",
            "...ww...",
            "...ww...");
        // spyglass
        ic("zoom",
            ".kkkk...",
            "kccwck..",
            "kcccck..",
            "kcccck..",
            ".kkkkn..",
            ".....nn.",
            "......nn",
            ".......n");
        // face
        ic("freelook",
            "kkkkkkkk",
            "knnnnnnk",
            "kssssssk",
            "kwbssbwk",
            "kssnnssk",
            "kssssssk",
            ".kkkkkk.",
            "........");
        // camera
        ic("freecam",
            "..kkk...",
            "kkkkkkkk",
            "kddddddk",
            "kdkccdlk",
            "kdkccddk",
            "kddddddk",
            "kkkkkkkk",
            "........");
        // clapperboard
        ic("clips",
            "kwkwkwkw",
            "wkwkwkwk",
            "dddddddd",
            "ddrrrrdd",
            "drrrrrrd",
            "drrrrrrd",
            "ddrrrrdd",
            "dddddddd");
        // item between resize corners
        ic("item_scale",
            "ccc..ccc",
            "c......c",
            "c..ww..c",
            "...ww...",
            "...ww...",
            "c..ww..c",
            "c......c",
            "ccc..ccc");
        // sun
        ic("fullbright",
            "...yy...",
            ".y.yy.y.",
            "..yyyy..",
            "yyyyyyyy",
            "yyyyyyyy",
            "..yyyy..",
            ".y.yy.y.",
            "...yy...");
        // cloud
        ic("fog",
            "........",
            "..gggg..",
            ".gwwwwg.",
            "gwwwwwwg",
            "gwwwwwwg",
            ".gggggg.",
            "gg.gg.gg",
            ".gg.gg..");
        // wireframe cube
        ic("block_outline",
            "..wwwwww",
            ".ww....w",
            "wwwwww.w",
            "w....w.w",
            "w....w.w",
            "w....ww.",
            "wwwwww..",
            "........");
        // sparkles
        ic("particle_toggle",
            "...y....",
            "...y....",
            "..yyy...",
            "yyyyyyy.",
            "..yyy..w",
            "...y..ww",
            "...y..w.",
            "........");
        // box outline
        ic("hitboxes",
            "........",
            "rrrrrrrr",
            "r......r",
            "r..yy..r",
            "r..yy..r",
            "r......r",
            "rrrrrrrr",
            "........");
        // totem bursting
        ic("totem_pops",
            "w.kkkk.w",
            ".kyyyyk.",
            "kyGyyGyk",
            "kyyyyyyk",
            "kyyGGyyk",
            ".kyyyyk.",
            "w.kyyk.w",
            "...kk...");
        // ghost
        ic("pop_ghosts",
            "..wwww..",
            ".wwwwww.",
            "wwkwwkww",
            "wwkwwkww",
            "wwwwwwww",
            "wwwwwwww",
            "wwwwwwww",
            "w.ww.ww.");
        // grid
        ic("chunk_borders",
            "yyyyyyyy",
            "y..yy..y",
            "y..yy..y",
            "yyyyyyyy",
            "yyyyyyyy",
            "y..yy..y",
            "y..yy..y",
            "yyyyyyyy");
        // item lying on the ground
        ic("item_physics",
            "........",
            "........",
            "...yyyy.",
            "..yyyyyo",
            ".yyyyyoo",
            ".ooooo..",
            "........",
            "dddddddd");
        // flat gem
        ic("items_2d",
            "........",
            "..cccc..",
            ".cwccbc.",
            "ccccccbc",
            ".cccbbc.",
            "..cbbc..",
            "...bb...",
            "........");
        // sparkling bottle
        ic("shiny_pots",
            "w..kk..w",
            "...ww...",
            "..kwwk..",
            ".kppppk.",
            "kppppppk",
            "kpwppppk",
            ".kppppk.",
            "..kkkk..");
        // TNT block
        ic("tnt_countdown",
            "kkkkkkkk",
            "krrrrrrk",
            "kwwwwwwk",
            "kwkwkwwk",
            "kwwkwkwk",
            "krrrrrrk",
            "krrrrrrk",
            "kkkkkkkk");
        // name tag
        ic("nametags",
            "........",
            "..kkkkkk",
            ".kwwwwwk",
            "kwddddwk",
            "kwwwwwwk",
            ".kwwwwwk",
            "..kkkkkk",
            "........");
        // cracked heart
        ic("hurtcam",
            "........",
            ".rr..rr.",
            "rrrrrrrr",
            "rrrrrwrr",
            "rrrrwrrr",
            ".rrwrrr.",
            "..rrrr..",
            "...rr...");
        // list rows
        ic("tablist",
            "........",
            "ss.wwww.",
            "ss.wwww.",
            "........",
            "ss.wwww.",
            "ss.wwww.",
            "........",
            "........");
        // speech bubble
        ic("chat",
            "........",
            "wwwwwwww",
            "wdddddww",
            "wwwwwwww",
            "wwwwwwww",
            "..ww....",
            "..w.....",
            "........");
        // play button
        ic("macro",
            "........",
            "ll......",
            "llll....",
            "llllll..",
            "llllll..",
            "llll....",
            "ll......",
            "........");
        // cursor
        ic("mouse_tweaks",
            "k.......",
            "kk......",
            "kwk.....",
            "kwwk....",
            "kwwwk...",
            "kwwwwk..",
            "kkkwk...",
            "..kkk...");
        // shulker box
        ic("shulker_preview",
            "kkkkkkkk",
            "kppppppk",
            "kppppppk",
            "kkkkkkkk",
            "kpmmmmpk",
            "kpmmmmpk",
            "kppppppk",
            "kkkkkkkk");
        // bundle
        ic("better_bundle",
            "..kkkk..",
            "...tt...",
            "..tttt..",
            ".tttttt.",
            "ttnnnntt",
            "tttttttt",
            "tttttttt",
            ".tttttt.");
        // player head
        ic("skin_changer",
            "kkkkkkkk",
            "kppppppk",
            "kssssssk",
            "kwbssbwk",
            "kssnnssk",
            "kssssssk",
            ".kkkkkk.",
            "........");
        // coloured map
        ic("world_map",
            "kkkkkkkk",
            "kGGktbbk",
            "kGtkttbk",
            "kttkGrtk",
            "kGGktttk",
            "kGtkbtGk",
            "kkkkkkkk",
            "........");
        // key
        ic("keybinds",
            ".kkkkkk.",
            "kwwwwwwk",
            "kwwddwwk",
            "kwwddwwk",
            "kwwwwwwk",
            "kddddddk",
            ".kkkkkk.",
            "........");
        // Uses the same 8x8 grid as most entries. Only 'y' cells are painted, each as a 2px yellow
        // square, and the last column and the bottom two rows stay transparent.
        ic("f3",
            "........",
            "yyy.yyy.",
            "y.....y.",
            "yy...yy.",
            "y.....y.",
            "y...yyy.",
            "........",
            "........");
        // download arrow
        ic("content",
            "...bb...",
            "...bb...",
            "...bb...",
            ".bbbbbb.",
            "..bbbb..",
            "...bb...",
            "g......g",
            "gggggggg");
        // reload arrows
        ic("reload_mods",
            "..ccccc.",
            ".c....cc",
            "c....ccc",
            "c.......",
            ".......c",
            "ccc....c",
            "cc....c.",
            ".ccccc..");
        // low battery
        ic("low_end",
            "........",
            "kkkkkkk.",
            "krdddddk",
            "krdddddk",
            "kkkkkkk.",
            "........",
            "........",
            "........");
        // monitor
        ic("graphics",
            "kkkkkkkk",
            "kcccccck",
            "kccwcbck",
            "kcbbbbck",
            "kcccccck",
            "kkkkkkkk",
            "...kk...",
            "..kkkk..");
        // colour stack
        ic("shaders",
            ".rrrrrr.",
            "oooooooo",
            "yyyyyyyy",
            "llllllll",
            "cccccccc",
            "bbbbbbbb",
            "pppppppp",
            ".mmmmmm.");
        // terrain peaks
        ic("lod",
            "........",
            "...w....",
            "..www...",
            "..ggg.w.",
            ".ggggwww",
            "gggggggg",
            "GGGGGGGG",
            "GGGGGGGG");
        // brick wall
        ic("occlusion_culling",
            "gggkgggg",
            "kkkkkkkk",
            "gkgggkgg",
            "kkkkkkkk",
            "gggkgggg",
            "kkkkkkkk",
            "gkgggkgg",
            "kkkkkkkk");
        // creeper face
        ic("entity_distance",
            "GGGGGGGG",
            "GkkGGkkG",
            "GkkGGkkG",
            "GGGkkGGG",
            "GGkkkkGG",
            "GGkkkkGG",
            "GGkGGkGG",
            "GGGGGGGG");
        // furnace
        ic("block_entity_distance",
            "gggggggg",
            "gddddddg",
            "gdkkkkdg",
            "gdkookdg",
            "gdkookdg",
            "gddddddg",
            "gdkkkkdg",
            "gggggggg");
        // scattered particles
        ic("particle_limit",
            "..o....y",
            "......y.",
            "o...o...",
            "......o.",
            ".y......",
            "....y..o",
            "........",
            "gggggggg");
        // The single 'w' sits in row 2, column 6. At 2px cells it becomes a white square from (x +
        // 12, y + 4) to (x + 14, y + 6), apart from the yellow arc.
        ic("dynamic_fps",
            "..yyyy..",
            ".yy.....",
            "yy....w.",
            "yy......",
            "yy......",
            ".yy.....",
            "..yyyy..",
            "........");
        // enlarging square
        ic("upscaling",
            "....wwww",
            "....wccw",
            "....wccw",
            "....wwww",
            "cc..w...",
            "cc.w....",
            "..w.....",
            "........");
    }

    /**
     * The class has only static members, so the private constructor blocks instances. Class
     * loading, started by the first call to has or draw, is what fills the map.
     */
    private ModIcons() {
    }
}

/**
 * Where each resource entry lives: one file per pack, entry i of pack p is entry i of resourceFiles[p].
 */
interface Callbacks {
    /**
     * First global entry of each pack 0..14; a pack's entries are numbered from here.
     */
    int[] packEntryBase = {
        0, 4, 30, 38, 46, 54, 62, 70, 78, 86, 94, 103, 109, 110, 135
    };
    /**
     * Two values per global entry: the file (index into resourceFiles) and the entry within that file.
     */
    short[] entryLocations = {
        0, 0, 0, 1, 0, 2, 0, 3,
        1, 0, 1, 1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 6, 1, 7, 1, 8, 1, 9, 1, 10, 1, 11, 1, 12, 1, 13, 1, 14, 1, 15,
        1, 16, 1, 17, 1, 18, 1, 19, 1, 20, 1, 21, 1, 22, 1, 23, 1, 24, 1, 25,
        2, 0, 2, 1, 2, 2, 2, 3, 2, 4, 2, 5, 2, 6, 2, 7,
        3, 0, 3, 1, 3, 2, 3, 3, 3, 4, 3, 5, 3, 6, 3, 7,
        4, 0, 4, 1, 4, 2, 4, 3, 4, 4, 4, 5, 4, 6, 4, 7,
        5, 0, 5, 1, 5, 2, 5, 3, 5, 4, 5, 5, 5, 6, 5, 7,
        6, 0, 6, 1, 6, 2, 6, 3, 6, 4, 6, 5, 6, 6, 6, 7,
        7, 0, 7, 1, 7, 2, 7, 3, 7, 4, 7, 5, 7, 6, 7, 7,
        8, 0, 8, 1, 8, 2, 8, 3, 8, 4, 8, 5, 8, 6, 8, 7,
        9, 0, 9, 1, 9, 2, 9, 3, 9, 4, 9, 5, 9, 6, 9, 7,
        10, 0, 10, 1, 10, 2, 10, 3, 10, 4, 10, 5, 10, 6, 10, 7, 10, 8,
        11, 0, 11, 1, 11, 2, 11, 3, 11, 4, 11, 5,
        12, 0,
        13, 0, 13, 1, 13, 2, 13, 3, 13, 4, 13, 5, 13, 6, 13, 7, 13, 8, 13, 9, 13, 10, 13, 11, 13, 12, 13, 13,
        13, 14, 13, 15, 13, 16, 13, 17, 13, 18, 13, 19, 13, 20, 13, 21, 13, 22, 13, 23, 13, 24,
        14, 0
    };
    /**
     * The packed files at the root of the jar, one per pack.
     */
    String[] resourceFiles = {
        "ui.pak", "sheets.pak", "lvl0.pak", "lvl1.pak", "lvl2.pak", "lvl3.pak", "lvl4.pak", "lvl5.pak",
        "lvl6.pak", "lvl7.pak", "text.pak", "tiles.pak", "sin.pak", "snd.pak", "logo.pak"
    };
}

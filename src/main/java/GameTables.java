public interface GameTables
{
    /**
     * Sixteen entries holding values 0 to 5, read in pairs by the game: the tile sheet and the
     * backdrop sheet of each stage.
     */
    static final byte stageSheets[] = {
        0, 3, 0, 3, 2, 5, 2, 5, 0, 3, 
        1, 4, 1, 4, 1, 4
    };
    static final int levelPacks[] = {
        2, 3, 4, 5, 6, 7, 8, 9
    };
    /**
     * Built by createMenuLayouts, so this holds the thirteen six-value rows returned from there.
     */
    static final int menuLayouts[][] = MenuLayouts.createMenuLayouts();
    static final int helpIconFrames[] = {
        7, 5, 6, 0, 4, 3, 1, 2
    };
    /**
     * All eight icons sit at x 161.
     */
    static final int helpIconX[] = {
        161, 161, 161, 161, 161, 161, 161, 161
    };
    static final int helpIconY[] = {
        70, 148, 70, 148, 80, 160, 70, 150
    };
    static final int outfitBox[] = {
        141, 85, 50, 70
    };
    static final int statIconX[] = {
        300, 205, 205, 205, 205, 225
    };
    static final int bounds[] = {
        20, 30, 280, 180
    };
    /**
     * Six layouts of eight values each, one per entry in statIconX.
     */
    static final int layouts[][] = {
        {
            10, 170, 20, 303, 225, 0, 0, 300
        }, {
            80, 170, 20, 303, 225, 20, 240, 225
        }, {
            10, 170, 20, 210, 225, 270, 240, 190
        }, {
            10, 170, 20, 210, 225, 270, 240, 190
        }, {
            10, 170, 20, 210, 225, 265, 240, 190
        }, {
            10, 170, 20, 170, 225, 262, 240, 164
        }
    };
    static final int xOffsets[] = {
        20, 60
    };

    // In a nested class: MicroEmulator's class rewriting breaks calls to static methods of interfaces.
    class MenuLayouts
    {
    static int[][] createMenuLayouts()
    {
        // This local array is never returned; only props2 becomes menuLayouts.
        int props1[] = {
            2, 2, 4, 4, 2, 7, 7, 7
        };
        
        int props2[][] = {
            {
                6, 135, 135, 100, 18, 8
            }, {
                6, 25, 155, 200, 18, 8
            }, {
                6, 92, 78, 100, 18, 8
            }, {
                6, 25, 105, 200, 18, 8
            }, {
                6, 100, 100, 100, 18, 8
            }, {
                3, 140, 185, 130, 18, 8
            }, {
                6, 210, 103, 120, 18, 8
            }, {
                6, 25, 157, 200, 18, 8
            }, {
                6, 25, 157, 200, 18, 8
            }, {
                6, 27, 44, 60, 16, 3
            }, {
                6, 65, 157, 120, 18, 8
            }, {
                3, 160, 120, 130, 18, 8
            }, {
                6, 100, 100, 100, 18, 8
            }
        };
        
        // Every row has six values, and the first one is always 3 or 6.
        return props2;
    }
    }
}

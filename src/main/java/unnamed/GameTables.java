/*
 * Per-level music numbers and, for each of eight weapons, the coins needed to reach each upgrade
 * level.
 */
package unnamed;

public final class GameTables {
    public static int[] levelMusic = {1, 2, 3, 4, 5, 2, 3, 4, 5};
    /**
     * The cost to rise from level L is costs[L + 1], so 200 from level 0, then 500.
     */
    public static int[] weapon1Costs = {0, 200, 500, 1000};
    public static int[] weapon2Costs = {0, 300, 600, 1200};
    public static int[] weapon3Costs = {0, 400, 800, 1500};
    public static int[] weapon4Costs = {0, 500, 1000, 2000};
    public static int[] weapon5Costs = {0, 600, 1200, 2500};
    public static int[] weapon6Costs = {0, 800, 1500, 3000};
    public static int[] weapon7Costs = {0, 1000, 2000, 4000};
    public static int[] weapon8Costs = {0, 1200, 2500, 5000};
}

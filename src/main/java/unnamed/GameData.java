/*
 * Holds the game's static data: record store names, level resource and music paths, menu, help,
 * story, credits and hint texts, and a table of four-int rows. Every field is public and mutable,
 * and the static block fills the two path arrays when the class is first used.
 */
package unnamed;

public final class GameData {
    public static String[][] resourcePaths;
    /**
     * Nine record store names; BXZS_L0 holds level 0's event record.
     */
    public static String[] saveKeys = {
        "BXZS_L0", "BXZS_L1", "BXZS_L2", "BXZS_L3", "BXZS_L4",
        "BXZS_L5", "BXZS_L6", "BXZS_L7", "BXZS_L8"
    };
    public static String[] musicPaths;
    public static String[] mainMenuItems = {
        "开始游戏", "继续游戏", "选择关卡", "退出游戏",
        "游戏设置", "游戏帮助", "关于", "更多游戏"
    };
    /**
     * Same array as mainMenuItems, not a copy, so a change through either name shows in both.
     */
    public static String[] menuLabels = mainMenuItems;
    public static String[] mainMenuTitles = {"游戏简介", "游戏规则", "操作说明"};
    /**
     * Indexed by help topic 0 to 2, in the order of mainMenuTitles.
     */
    public static String[] helpTexts = {
        "这是一款动作冒险游戏。控制主角闯过各个关卡，打败敌人，收集金币，升级武器。",
        "画面上的状态条显示主角的生命，生命耗尽则挑战失败。打败敌人可以得到金币。从第二关起，可以用金币升级武器。",
        "方向键：移动\n5键或确认键：确定\n左软键：暂停或确定\n右软键：返回或升级武器\n#键：查看地图\n0键：跳过剧情"
    };
    public static String[] pauseMenuItems = {"继续游戏", "重新开始", "游戏设置", "游戏帮助", "返回主菜单"};
    public static String[] storyIntro = {
        "怪物出现在各地，村庄陷入了危险。",
        "主角拿起武器，出发去打败怪物。"
    };
    public static String[] finalDialogue = {
        "战斗结束了。",
        "最后的敌人被打败了。",
        "各地恢复了平静。感谢您的游玩！"
    };
    public static String creditsText = "游戏制作：开发组\n版本：1.0\n感谢您的游玩！";
    public static String[] hints = {
        "打败敌人可以得到金币。",
        "金币可以用来升级武器。",
        "按左软键可以暂停游戏。",
        "按#键可以查看地图。",
        "从第二关起，按右软键可以升级武器。",
        "生命条变红时要小心。",
        "在升级界面按住5键，可以持续投入金币。",
        "在升级界面连按两次5键，可以一次投入金币。",
        "地图上会显示去过的区域。",
        "在游戏设置中可以打开或关闭声音。",
        "武器满级后就不能再升级了。",
        "首领出现时，画面下方会显示它的生命条。",
        "在暂停菜单中可以重新开始本关。"
    };
    /**
     * Twenty-nine rows; in each the last two values are equal, and neighbouring rows share that
     * size in groups of 24, 20, 32, 40 and 24.
     */
    public static int[][] stageTable = {
        {30, 60, 24, 24}, {90, 50, 24, 24}, {150, 60, 24, 24},
        {40, 120, 24, 24}, {120, 110, 24, 24}, {190, 120, 24, 24},
        {20, 50, 20, 20}, {60, 80, 20, 20}, {100, 50, 20, 20}, {140, 80, 20, 20},
        {180, 50, 20, 20}, {60, 140, 20, 20}, {160, 140, 20, 20},
        {40, 70, 32, 32}, {104, 50, 32, 32}, {168, 70, 32, 32},
        {72, 130, 32, 32}, {136, 130, 32, 32},
        {30, 80, 40, 40}, {170, 80, 40, 40}, {60, 150, 40, 40}, {140, 150, 40, 40},
        {20, 60, 24, 24}, {80, 40, 24, 24}, {140, 40, 24, 24}, {196, 60, 24, 24},
        {50, 120, 24, 24}, {110, 100, 24, 24}, {166, 120, 24, 24}
    };

    static {
        String[] levelFiles = {
            "/jme/level0.dat", "/jme/level1.dat", "/jme/level2.dat", "/jme/level3.dat",
            null, null, null, "/jme/level7.dat"
        };
        // All nine rows point at the one levelFiles array, so a write to an element through one
        // row is seen through every row; indices 4 to 6 hold null.
        resourcePaths = new String[9][];
        for (int i = 0; i < resourcePaths.length; i++) {
            resourcePaths[i] = levelFiles;
        }
        musicPaths = new String[8];
        for (int i = 0; i < musicPaths.length; i++) {
            musicPaths[i] = "/jme/sound1.mid";
        }
    }
}

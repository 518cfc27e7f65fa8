/** Mini-game mode (title row 1, list scene 50) by keys, up to a game's play. */
class MiniGame {

    /**
     * Opens game 60 + row from the list, through its intro line and tutorial panel, to play at
     * the level (a precondition: each level above 0 is won by the one before it).
     */
    static void play(int row, int level) throws Exception {
        GameStart.start();
        // Scenes 60 and up are the games themselves; the wait gives up after 500 times 20 ms, 10
        // s.
        if (GameStart.getInt("scene") >= 60) {
            // after a round a loss goes back to the list, and a win waits at 下一关/离开 (F2 leaves)
            for (int i = 0; i < 500 && GameStart.getInt("scene") != 50
                    && GameStart.getInt("gameState") != 6; i++) {
                Thread.sleep(20);
            }
            // Still in the game means the win menu is up, and F2 leaves it for the list.
            if (GameStart.getInt("scene") != 50) {
                GameStart.press(GameStart.SOFT_RIGHT);
            }
        } else if (GameStart.getInt("scene") != 50) {
            // Any other scene is treated as a fresh start; from the title, DOWN and FIRE open the
            // list on row 1.
            GameStart.toTitle(false);
            // F2 cuts the title's opening animation short
            GameStart.press(GameStart.SOFT_RIGHT);
            GameStart.press(GameStart.DOWN);
            GameStart.press(GameStart.FIRE);
        }
        GameStart.waitFor("scene", 50, 10000);
        // the game is unlocked (a precondition: the story unlocks it)
        ((byte[]) GameStart.get("clearedFlags"))[row] = 1;
        GameStart.press(GameStart.DOWN, row);
        GameStart.press(GameStart.FIRE);
        // Row r of the list opens scene 60 + r.
        GameStart.waitFor("scene", 60 + row, 10000);
        // Set once the game's scene is open but before toPlay starts its round, so the round is
        // played at that level.
        GameStart.set("gameLevel", level);
        GameStart.toPlay();
    }
}

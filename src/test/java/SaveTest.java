/*
 * Checks that saveProgress writes the game's settings, totals and flag bits to the record store,
 * and that loadProgress brings them back. Each test starts from an empty store and a reset engine.
 * State is changed, then saved, then reset or overwritten, and then loaded, so a passing assert
 * proves the value came from the record.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Progress goes to the RMS record and comes back: the settings, the totals and the flag bits. */
public class SaveTest {
    @Before
    public void start() throws Exception {
        // Clearing the store and resetting first keeps one test's saved record from leaking into
        // the next.
        Host.clearRecords();
        GameEngine.resetState();
    }

    @Test
    public void progressSurvivesSaveAndLoad() {
        GameEngine.soundMode = 1;
        GameEngine.hint = 1;
        GameEngine.saveSlot = 3;
        GameEngine.stageIndex = 2;
        GameEngine.gold = 7;
        GameEngine.ammo = 98;
        GameEngine.lives = 2;
        GameEngine.unlockFlag = 1;
        GameEngine.setFlag(0);
        GameEngine.setFlag(29);
        GameEngine.setFlag(199);
        assertTrue(GameEngine.saveProgress());

        GameEngine.resetState();
        // This proves the reset really cleared the bit, so the later asserts can only pass through
        // the load.
        assertFalse(GameEngine.isFlagSet(29));
        assertTrue(GameEngine.loadProgress());

        assertEquals(1, GameEngine.soundMode);
        assertEquals(1, GameEngine.hint);
        assertEquals(3, GameEngine.saveSlot);
        assertEquals(2, GameEngine.stageIndex);
        assertEquals(7, GameEngine.gold);
        assertEquals(98, GameEngine.ammo);
        assertEquals(2, GameEngine.lives);
        // The saved unlockFlag of 1 comes back as fullGame being true.
        assertTrue(GameEngine.fullGame);
        assertTrue(GameEngine.isFlagSet(0));
        assertTrue(GameEngine.isFlagSet(29));
        assertTrue(GameEngine.isFlagSet(199));
        // Flags 28 and 30, either side of 29, stay clear, so setting one bit does not touch the
        // bits next to it.
        assertFalse(GameEngine.isFlagSet(28));
        assertFalse(GameEngine.isFlagSet(30));
    }

    @Test
    public void aSecondSaveReplacesTheFirst() {
        GameEngine.gold = 1;
        GameEngine.saveProgress();
        GameEngine.gold = 5;
        GameEngine.saveProgress();
        GameEngine.gold = 0;
        GameEngine.loadProgress();
        assertEquals(5, GameEngine.gold);
    }

    @Test
    public void anEmptyStoreLeavesTheFreshState() {
        // With no record saved, loading still reports success and keeps the defaults: 3 respawns,
        // 3 lives and no full game.
        assertTrue(GameEngine.loadProgress());
        assertEquals(3, GameEngine.respawns);
        assertEquals(3, GameEngine.lives);
        assertFalse(GameEngine.fullGame);
    }

    @Test
    public void stageFlagsBelongToTheirStage() {
        GameEngine.stageIndex = 1;
        for (int i = 0; i < 12; i++) {
            GameEngine.setStageFlag(i);
        }
        assertTrue(GameEngine.allStageFlagsSet(1));
        assertFalse(GameEngine.allStageFlagsSet(0));
        // With stageIndex 1, the twelve stage flags land on global flags from 13 up, and flag 12
        // stays clear.
        assertTrue(GameEngine.isFlagSet(13));
        assertFalse(GameEngine.isFlagSet(12));
        GameEngine.countStageFlags();
        // The twelve set flags count as 4 easy, 4 medium and 4 hard.
        assertEquals(4, GameEngine.easyCleared);
        assertEquals(4, GameEngine.mediumCleared);
        assertEquals(4, GameEngine.hardCleared);
    }
}

/*
 * Plays stage scenes in the running MIDlet through Host. Each test calls Host.begin, which saves a
 * fresh game at a given stage and waits until the player stands, so no test depends on another's
 * order, even though all of them share the one MIDlet that Host starts. Map positions are given in
 * 12-pixel cells: Host.teleport puts the player at the middle of a cell, (column * 12 + 6), and on
 * stage 1's floor the player stands at pixelY 96. Keys are sent through the display, and results
 * are read from the public statics of GameEngine, GameScreen and PlayerSprite, or from private
 * fields by reflection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The jobs of play, in the MIDlet as it runs, with keys pressed through the display. */
public class PlayTest {
    /**
     * 53, 49 and 51 are the MIDP codes of the digit keys 5, 1 and 3.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 53;

    /**
     * Read anew on each call, because the engine can replace the player: after the bonus run a
     * different PlayerSprite is active.
     */
    PlayerSprite player() {
        return GameEngine.activePlayer;
    }

    @Test
    public void walkRunJumpDuckOnFloorsAndSlopes() throws Exception {
        // Stage 1 with saveSlot 0, so no further stage is open.
        Host.begin(0, 0);
        PlayerSprite p = player();
        assertEquals(96, p.pixelY);
        int start = p.pixelX, camera = LevelMap.cameraX;
        Host.key(RIGHT, true);
        // Walking right also scrolls the camera, because the camera follows the player.
        assertTrue(Host.until(() -> p.pixelX > start + 10 && LevelMap.cameraX > camera));
        Host.key(RIGHT, false);          // forward again after a frame with no key: run
        // keylessTicks becomes nonzero once the game has run a frame with no key down. Waiting for
        // it makes sure the release was seen before the second press, which turns the walk into a
        // run (mode 3).
        assertTrue(Host.until(() -> GameScreen.keylessTicks != 0));
        Host.key(RIGHT, true);
        assertTrue(Host.until(() -> p.mode == 3));
        Host.key(RIGHT, false);
        Host.hold(UP, 100);
        // A jump rises more than 16 px above the floor at 96, then lands back in mode 0.
        assertTrue(Host.until(() -> p.pixelY < 80));
        assertTrue(Host.until(() -> p.mode == 0 && p.pixelY == 96));
        int x = p.pixelX;
        // Holding 51 for half a second moves the player over 15 px to the right and ends on the
        // floor.
        Host.hold(51, 500);
        assertTrue(Host.until(() -> p.mode == 0 && p.pixelY == 96));
        assertTrue(p.pixelX > x + 15);
        x = p.pixelX;
        assertTrue(Host.holdUntil(49, () -> p.mode == 1));   // facing right, 1 turns round first
        // Once the player faces left, holding 1 moves it over 15 px to the left.
        Host.hold(49, 500);
        assertTrue(Host.until(() -> p.mode == 0 && p.pixelY == 96));
        assertTrue(p.pixelX < x - 15);
        // DOWN holds mode 7 only while it is down; mode 0 returns after the release.
        assertTrue(Host.holdUntil(DOWN, () -> p.mode == 7));
        assertTrue(Host.until(() -> p.mode == 0));
        // up the slope onto the hill at columns 23-25, whose top is a tile higher
        Host.teleport(21, 7);
        // The hilltop at pixelY 84 is 96 - 12, one tile above the floor.
        assertTrue(Host.holdUntil(RIGHT, () -> p.pixelY == 84));
    }

    /** The host pauses the MIDlet (its window minimised) and starts it again. */
    @Test
    public void afterAPauseAndResumeTheSameGamePlaysOn() throws Exception {
        GameScreen play = Host.begin(0, 0);
        PlayerSprite p = player();
        // The threads alive before the pause, so that any thread started by startApp can be picked
        // out.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(Host.midlet);
        access.pauseApp();
        access.startApp();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // A thread that has only just started can show an empty stack, so the check waits
                // until it has frames or has ended before looking for the game loop.
                assertTrue(Host.until(() -> !thread.isAlive() || thread.getStackTrace().length > 0));
                // Starting again after a pause must not run a second MHJR.run loop beside the one
                // already running.
                assertFalse(java.util.Arrays.toString(thread.getStackTrace()).contains("MHJR.run("));
            }
        }
        int x = p.pixelX;
        assertTrue(Host.holdUntil(RIGHT, () -> p.pixelX > x + 10));
        // The same play screen stays up at stage 2, so the game went on rather than restarting.
        assertSame(play, Host.screen());
        assertEquals(2, MHJR.stage);
    }

    @Test
    public void pickupsCountOnTheHudAndStayCollected() throws Exception {
        Host.begin(0, 0);
        PlayerSprite p = player();
        Host.teleport(4, 7);
        // Walking from column 4 past pixel 204 (column 17) picks up the four pickups on the way,
        // and each counter reaches 4.
        assertTrue(Host.holdUntil(RIGHT, () -> p.pixelX > 17 * 12));
        assertEquals(4, GameEngine.easyCleared);
        assertEquals(4, GameEngine.mediumCleared);
        assertEquals(4, GameEngine.hardCleared);
        assertEquals(4, GameEngine.gold);
        assertTrue(GameEngine.isStageFlagSet(0) && GameEngine.isStageFlagSet(11));

        Host.finish(-1);                 // back to the title, progress saved
        // The second finish leaves the title for the same stage again, and the press ends its
        // intro.
        Host.finish(-1);                 // and the same stage again
        Host.press(SOFT_LEFT);
        assertEquals(4, GameEngine.easyCleared);
        Host.teleport(4, 7);
        assertTrue(Host.holdUntil(RIGHT, () -> p.pixelX > 17 * 12));
        // The same walk adds nothing, so pickups already collected do not come back when the stage
        // is played again.
        assertEquals(4, GameEngine.easyCleared);
        assertEquals(4, GameEngine.gold);
    }

    @Test
    public void keysEnergyExtraLifeAndAmmo() throws Exception {
        Host.begin(0, 0);
        PlayerSprite p = player();
        // Energy starts low so the gain can be seen: 100 + 127 = 227, still under 255.
        PlayerSprite.energy = 100;
        Host.teleport(17, 7);
        assertTrue(Host.holdUntil(RIGHT, () -> p.pixelX > 21 * 12 + 6));
        assertEquals(5, GameEngine.keys);
        assertEquals(227, PlayerSprite.energy);
        // respawns is 2 after a respawn from a fresh game (see the checkpoint test), so 4 here is
        // one above the fresh count.
        assertEquals(4, GameEngine.respawns);
        assertEquals(1, GameEngine.ammo);
    }

    @Test
    public void aTouchCostsEnergyAndAShotDefeatsAnEnemy() throws Exception {
        Host.begin(0, 0);
        PlayerSprite p = player();
        // Standing near column 33 is enough; the chaser reaches the player without a key being
        // pressed.
        Host.teleport(33, 7);            // the chaser flies at the player
        assertTrue(Host.until(() -> PlayerSprite.energy < 255));
        // One touch costs 64: 255 - 64 = 191.
        assertEquals(255 - 64, PlayerSprite.energy);
        assertTrue(p.flashTimer > 0);

        // A shot uses one of GameEngine.keys, so 3 goes down to 2 with the FIRE press.
        GameEngine.keys = 3;
        Host.teleport(26, 7);
        Sprite walker = Host.object("enemyPool", 31);
        assertNotNull(walker);
        // FIRE is pressed only once the player stands (mode 0) after the teleport.
        assertTrue(Host.until(() -> p.mode == 0));
        Host.press(FIRE);
        assertEquals(2, GameEngine.keys);
        assertTrue(Host.until(() -> !walker.active));
        // subMode 99 marks the enemy as defeated, and the defeat leaves one of three object types
        // in the trigger pool.
        assertEquals(99, walker.subMode);
        boolean dropped = false;
        for (int type = 59; type <= 61; type++) {    // keys, energy or an extra life
            dropped |= Host.object("triggerPool", type) != null;
        }
        assertTrue(dropped);
    }

    @Test
    public void noEnergyRespawnsAtTheCheckpointForALife() throws Exception {
        Host.begin(0, 0);
        PlayerSprite p = player();
        Host.teleport(45, 7);
        // Walking past column 47 passes the checkpoint at column 46, which becomes the respawn
        // point.
        assertTrue(Host.holdUntil(RIGHT, () -> p.pixelX > 47 * 12));
        // -256 is more than the 255 maximum, so energy goes below zero whatever it was.
        p.adjustEnergy(-256);
        assertTrue(Host.until(() -> GameEngine.respawns == 2 && p.mode == 0 && p.pixelY == 96));
        // The player comes back at the middle of column 46, 46 * 12 + 6 = 558, with full energy,
        // and respawns drops to 2.
        assertEquals(46 * 12 + 6, p.pixelX);
        assertEquals(255, PlayerSprite.energy);
    }

    @Test
    public void withNoneLeftTheRetryMenuThenGameOver() throws Exception {
        Host.begin(0, 0);
        // With no respawns left, running out of energy brings up the retry menu, menuState 22.
        GameEngine.respawns = 0;
        player().adjustEnergy(-256);
        assertTrue(Host.until(() -> Host.get("menuState") == 22));
        Host.press(DOWN);
        Host.press(SOFT_LEFT);           // No: leave for the title, a life spent
        assertTrue(Host.until(() -> MHJR.stage == 1));
        assertEquals(2, GameEngine.lives);

        Host.begin(0, 0);
        GameEngine.respawns = 0;
        // With no lives either, play ends with no menu, back at the title with fullGame cleared.
        GameEngine.lives = 0;
        player().adjustEnergy(-256);
        assertTrue(Host.until(() -> MHJR.stage == 1));
        assertFalse(GameEngine.fullGame);
        GameEngine.unlockFlag = 1;
        // unlockFlag is set to 1 only to show that loadProgress replaces it: the stored progress
        // holds 0 after the game over.
        GameEngine.loadProgress();
        assertEquals(0, GameEngine.unlockFlag);
    }

    @Test
    public void aMovingPlatformCarriesThePlayer() throws Exception {
        Host.begin(0, 0);
        PlayerSprite p = player();
        Host.teleport(38, 7);
        Sprite platform = Host.object("triggerPool", 29);
        // At most four tries. Each try waits for the platform to move left and come within 18 px
        // of the player, then jumps (mode 4), then waits to land either on the ground or on the
        // platform.
        for (int i = 0; i < 4 && p.carriedBy == null; i++) {
            // it turns back above the player: jump as it comes back, to land while it turns
            Host.until(() -> platform.velocityX < 0 && platform.pixelX <= p.pixelX + 18);
            Host.holdUntil(UP, () -> p.mode == 4);
            Host.until(() -> p.mode == 0 || p.carriedBy != null);
        }
        assertNotNull(p.carriedBy);
        // Carried, the player stands at 72, two tiles (24 px) above the floor at 96.
        assertEquals(72, p.pixelY);
        int x = p.pixelX;
        // A move of more than 6 px with no key down shows the platform carrying the player.
        assertTrue(Host.until(() -> Math.abs(p.pixelX - x) > 6));
        assertNotNull(p.carriedBy);
    }

    @Test
    public void aSignShowsItsPage() throws Exception {
        Host.begin(0, 0);
        PlayerSprite p = player();
        Host.teleport(41, 7);
        // The sign is reached at pixel 42 * 12 + 2 = 506.
        assertTrue(Host.holdUntil(RIGHT, () -> p.pixelX >= 42 * 12 + 2));
        // Next to the sign, the right soft key opens its page: menuState 20 with text 15, closed
        // by the left soft key.
        Host.press(SOFT_RIGHT);
        assertTrue(Host.until(() -> Host.get("menuState") == 20 && GameScreen.finished));
        assertEquals(15, Host.get("textId"));
        Host.press(SOFT_LEFT);
        assertTrue(Host.until(() -> !GameScreen.finished));
    }

    /** Jumps at stage 1's goal and waits through the result panel for the stage list. */
    static void reachTheGoal() throws Exception {
        Host.teleport(57, 7);
        Host.hold(UP, 100);
        // returnCode 1 with the message shown is the stage-cleared result.
        assertTrue(Host.until(() -> GameScreen.showMessage && GameScreen.returnCode == 1));
        // the result panel counts down 140 frames
        assertTrue(Host.until(60, () -> MHJR.stage == 3 && GameScreen.paintScheduled));
    }

    @Test
    public void theGoalOpensTheNextStage() throws Exception {
        Host.begin(0, 0);
        reachTheGoal();
        assertEquals(5, Host.get("menuState"));
        // Clearing stage 1 from saveSlot 0 opens stage 2, so saveSlot becomes 1.
        assertEquals(1, GameEngine.saveSlot);

        Host.press(DOWN);                // the stage list runs down from stage 2 to stage 1
        GameScreen list = Host.screen();
        Host.press(SOFT_LEFT);
        Host.next(list);
        assertEquals(2, MHJR.stage);
        assertEquals(0, GameEngine.stageIndex);
    }

    @Test
    public void theBonusEntryStartsTheTimedRunAndPlayGoesOnAfter() throws Exception {
        Host.begin(0, 0);
        PlayerSprite stagePlayer = player();
        Host.teleport(48, 7);
        // Walking right from column 48 enters the bonus entry, which switches the MIDlet to stage
        // 4 with timeTrial set.
        assertTrue(Host.holdUntil(RIGHT, () -> MHJR.stage == 4));
        GameScreen run = Host.screen();
        assertTrue(GameScreen.timeTrial);
        Host.press(SOFT_LEFT);
        java.lang.reflect.Field clock = GameScreen.class.getDeclaredField("timerCount");
        clock.setAccessible(true);
        // timerCount holds the deadline as an absolute time in milliseconds; after the intro it
        // lies more than 90 s ahead.
        assertTrue(Host.until(() -> clock.getLong(run) > System.currentTimeMillis() + 90000));
        // Moving the deadline to one second ahead makes the run end soon; its result shows in
        // menuState 23 with text 54.
        clock.setLong(run, System.currentTimeMillis() + 1000);
        assertTrue(Host.until(() -> Host.get("menuState") == 23 && GameScreen.finished));
        assertEquals(54, Host.get("textId"));
        Host.press(SOFT_LEFT);
        Host.next(run);
        assertEquals(2, MHJR.stage);
        assertEquals(0, GameEngine.stageIndex);
        assertFalse(GameScreen.timeTrial);
        // Play goes on at stage 1, at the middle of column 52 (52 * 12 + 6 = 630), with a new
        // PlayerSprite.
        assertEquals(52 * 12 + 6, player().pixelX);
        assertNotSame(stagePlayer, player());
    }

    @Test
    public void theSecondJumpPickupShowsAtAmmo98AndUnlocksTheSecondJump() throws Exception {
        Host.begin(0, 0);
        PlayerSprite p = player();
        Host.teleport(52, 7);
        assertTrue(Host.holdUntil(RIGHT, () -> p.pixelX > 55 * 12));
        // With the ammo that begin leaves, the same pickup does not unlock the second jump.
        assertFalse(p.unlocked);
        // At 98 ammo the pickup turns into the second-jump unlock, shown with text 26 and marked
        // by flag 188.
        GameEngine.ammo = 98;
        Host.teleport(52, 7);
        assertTrue(Host.holdUntil(RIGHT, () -> p.unlocked));
        assertTrue(Host.until(() -> Host.get("menuState") == 23));
        assertEquals(26, Host.get("textId"));
        assertTrue(GameEngine.isFlagSet(188));
        GameScreen shown = Host.screen();
        Host.press(SOFT_LEFT);
        Host.next(shown);
        Host.finish(-1);                 // play on: the unlock came back with the progress
        Host.press(SOFT_LEFT);
        PlayerSprite q = player();
        // The new player after restarting is still unlocked, so the unlock was saved with the
        // progress.
        assertTrue(q.unlocked);
        assertFalse(GameEngine.isFlagSet(156));
        // The first jump, mode 4; the loop below adds the second jump while the player is still
        // rising.
        assertTrue(Host.holdUntil(UP, () -> q.mode == 4));
        // Up again while rising, after a frame with no key, until the second jump (which sets
        // flag 156) or the fall: a press that no keyless frame came before is pressed again
        for (int i = 0; i < 20 && q.mode == 4 && !GameEngine.isFlagSet(156); i++) {
            Host.holdUntil(UP, () -> GameEngine.isFlagSet(156) || GameScreen.keylessTicks == 0);
        }
        assertTrue(GameEngine.isFlagSet(156));
        // bounceUsed records that the second jump of this flight was taken.
        assertTrue(q.bounceUsed);
    }

    @Test
    public void stage8EndsWithTheFinale() throws Exception {
        // Stage index 7, stage 8, with saveSlot 7.
        Host.begin(7, 7);
        PlayerSprite p = player();
        Host.teleport(10, 7);
        assertTrue(Host.holdUntil(RIGHT, () -> GameScreen.finaleStarted));
        assertTrue(Host.until(() -> Host.get("menuState") == 20 && Host.get("textId") == 15));
        Host.press(SOFT_LEFT);
        // The finale shows two pages in turn, text 15 and then text 29, each closed by the left
        // soft key.
        assertTrue(Host.until(() -> Host.get("menuState") == 20 && Host.get("textId") == 29));
        Host.press(SOFT_LEFT);
        assertTrue(Host.until(() -> {
            for (Sprite s : Host.pool("triggerPool")) {
                // A trigger sprite in state 30 is checked only while finaleEnding is set.
                if (s.active && s.state == 30) {
                    return GameScreen.finaleEnding; // a falling particle
                }
            }
            return false;
        }));
        assertTrue(Host.until(() -> GameScreen.showNotice));
        assertTrue(Host.until(() -> GameScreen.showMessage));
        // Flag 189 is set by the time the totals message shows.
        assertTrue(GameEngine.isFlagSet(189));
        // the totals panel counts down 220 frames
        assertTrue(Host.until(60, () -> MHJR.stage == 1));
    }

    @Test
    public void theBonusClockStandsStillWhilePaused() throws Exception {
        Host.begin(0, 0);
        Host.teleport(48, 7);
        assertTrue(Host.holdUntil(RIGHT, () -> MHJR.stage == 4));
        GameScreen run = Host.screen();
        Host.press(SOFT_LEFT);
        // clearSelected being set marks that the intro is over and the run has started.
        assertTrue(Host.until(() -> GameScreen.clearSelected));   // past the intro
        java.lang.reflect.Field clock = GameScreen.class.getDeclaredField("timerCount");
        clock.setAccessible(true);
        Host.press(SOFT_LEFT);                   // pause
        assertTrue(Host.until(() -> Host.get("menuState") == 10 && GameScreen.finished));
        // Time left on the clock: the deadline minus now.
        long left = clock.getLong(run) - System.currentTimeMillis();
        Thread.sleep(2000);
        // During two seconds of pause the time left changes by less than 300 ms, so the deadline
        // moves on with the clock while paused.
        assertEquals(left, clock.getLong(run) - System.currentTimeMillis(), 300);
        Host.press(SOFT_LEFT);                   // resume
        assertTrue(Host.until(() -> !GameScreen.finished));
        Thread.sleep(1000);
        // After one second of play the time left has dropped by more than 700 ms, so the clock
        // runs again.
        assertTrue(clock.getLong(run) - System.currentTimeMillis() < left - 700);
    }

    @Test
    public void replayingAnEarlierStageUnlocksNothing() throws Exception {
        // Stage 1 replayed with three stages already open (saveSlot 2).
        Host.begin(0, 2);
        reachTheGoal();
        // Clearing stage 1 opens nothing new, because saveSlot already reaches past it.
        assertEquals(2, GameEngine.saveSlot);
        GameEngine.saveSlot = 0;
        // Zeroing saveSlot and loading again shows that the stored value is also still 2.
        GameEngine.loadProgress();
        assertEquals(2, GameEngine.saveSlot);
        assertEquals(0, GameEngine.stageIndex);
    }
}

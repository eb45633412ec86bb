/*
 * Runs engine code directly, with no game loop: the resource pack index and its bin files, the
 * sprite script interpreter, text wrapping, and stage 1's map, with its ground and slopes, camera,
 * object activation, collisions, clipped drawing, pickups and energy. Host.load builds the MIDlet
 * without starting it, so the shipped resources load. Host.extra serves resources made by the
 * tests beside the shipped ones, and pack uses it to write a test index and its bin files. Script
 * tests call runScript once per tick and read the frame number after each tick. Map tests call
 * update, updatePools and updateCamera by hand instead of waiting for frames.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, run on the engine's classes without a game loop. */
public class RulesTest {
    @Before
    public void load() throws Exception {
        // The MIDlet is built only once per run; another test class may already have started it.
        if (Host.midlet == null) {
            Host.load();
        }
        // Reloads the shipped index on every test, because pack replaces it with "test-head".
        GameEngine.loadIndex("res-head.bin");
        GameEngine.resetState();
        GameScreen.quitPrompt = false;
        GameScreen.showMessage = false;
        GameScreen.messageCount = -1;            // as each screen starts
    }

    /** A pack of the given entries in bin files of 9000 bytes, under the index name "test-head". */
    static void pack(String[] names, byte[][] entries, int start) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Leading zero bytes, so the first entry begins at offset start of the pack.
        all.write(new byte[start]);
        head.write((names.length + "\r\n").getBytes());
        for (int i = 0; i < names.length; i++) {
            // Index text: the entry count, then for each entry its name, length, bin number
            // (offset / 9000) and offset within that bin (offset % 9000), each on its own
            // CRLF-ended line.
            head.write((names[i] + "\r\n" + entries[i].length + "\r\n" + all.size() / 9000 + "\r\n" + all.size() % 9000 + "\r\n").getBytes());
            all.write(entries[i]);
        }
        Host.extra.put("test-head", head.toByteArray());
        byte[] data = all.toByteArray();
        // Cuts the pack into bin0, bin1 and so on, 9000 bytes each; the last piece can be shorter.
        for (int at = 0, n = 0; at < data.length; at += 9000, n++) {
            Host.extra.put("bin" + n, java.util.Arrays.copyOfRange(data, at, Math.min(at + 9000, data.length)));
        }
        GameEngine.loadIndex("test-head");
    }

    @Test
    public void thePackReadsAnEntryAcrossTwoBinFilesAndNothingForAnUnknownName() throws Exception {
        byte[] entry = {1, 2, 3, 4, 5, 6};
        // With start 8997 the six bytes sit at offset 8997 of bin0: 1, 2 and 3 end bin0, and 4, 5
        // and 6 begin bin1.
        pack(new String[] {"x"}, new byte[][] {entry}, 8997);
        try {
            assertArrayEquals(entry, GameEngine.loadBytes("x"));
            // Pairs are read low byte first: bytes 1 and 2 make 0x0201.
            assertArrayEquals(new short[] {0x0201, 0x0403, 0x0605}, GameEngine.loadShorts("x"));
            assertNull(GameEngine.loadBytes("y"));
        } finally {
            // Clears the test files so later loads see only shipped resources.
            Host.extra.clear();
        }
    }

    /** Loads scripts (each an array of opcodes) and gives a sprite of their kind in state 0. */
    static Sprite scripted(int[]... scripts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Script pack: a count of scripts, then for each script its length followed by its
        // opcodes, one byte each. write keeps only the low 8 bits, so -2 is stored as 0xFE.
        out.write(scripts.length);
        for (int[] script : scripts) {
            out.write(script.length);
            for (int op : script) {
                out.write(op);
            }
        }
        pack(new String[] {"t.scr"}, new byte[][] {out.toByteArray()}, 0);
        // initScript comes before loadScript, and the sprite is built from what loadScript
        // returns.
        GameEngine.initScript();
        Sprite sprite = new Sprite(GameEngine.loadScript("t.scr"));
        Host.extra.clear();
        // State 0 runs script 0.
        sprite.setState((byte) 0);
        return sprite;
    }

    static int frames(Sprite sprite, int ticks) {
        StringBuilder seen = new StringBuilder();
        // Appends the frame number after each tick as decimal digits, so only one-digit frames can
        // be traced, and the result must fit in an int, whose largest value is 2147483647.
        for (int i = 0; i < ticks; i++) {
            GameEngine.runScript(sprite);
            seen.append(sprite.frameNumber);
        }
        return Integer.parseInt(seen.toString());
    }

    @Test
    public void scriptFramesJumpsAndLoops() throws Exception {
        // mode 3, subMode 2, counter 5; frame 1; a loop count of 2 runs frame 2 three times;
        // frame 3; jump back to the loop count
        Sprite sprite = scripted(new int[] {0x83, 0xA2, 0xB5, 1, 198, 2, 2, 199, -2, 3, 197, -7});
        // Ten ticks: 1, then 2 three times, 3, jump back, 2 three times, 3, 2 gives 1222322232.
        // The three opening opcodes carry their values in the low nibble and take no tick.
        assertEquals(1222322232, frames(sprite, 10));
        assertEquals(3, sprite.mode);
        assertEquals(2, sprite.subMode);
        assertEquals(5, sprite.frameCounter);
    }

    @Test
    public void scriptCallAndReturnAndGoto() throws Exception {
        // 0: frame 1, call 1, frame 4, goto 2;  1: frame 2, return;  2: frame 5 for ever
        Sprite sprite = scripted(new int[] {1, 214, 1, 4, 200, 2}, new int[] {2, 215}, new int[] {5, 197, -2});
        // Tick 1 shows 1; the call shows 2 on tick 2; the return continues with 4 on tick 3; the
        // goto moves to script 2, which repeats 5.
        assertEquals(12455, frames(sprite, 5));
        // The goto changes the sprite's state to script 2, while the call did not leave it in
        // script 1.
        assertEquals(2, sprite.state);
    }

    @Test
    public void aSpriteWithNoScriptIsPassedOverAndTheNextStillRuns() throws Exception {
        Sprite sprite = scripted(new int[] {1, 197, -2});
        // Same kind of sprite as the scripted one, but given state -1, which has no script.
        Sprite none = new Sprite(sprite.kind);
        none.setState((byte) -1);               // script number -1
        GameEngine.runScript(none);
        assertFalse(none.drawable);
        // The scripted sprite still runs after the one with no script was passed over.
        assertEquals(1, frames(sprite, 1));
    }

    @Test
    public void scriptWaitsOnItsFlagAndStops() throws Exception {
        // frame 1, wait until flag 8, frame 2, stop a tick, clear the flag, frame 3, wait while set
        Sprite sprite = scripted(new int[] {1, 203, 2, 207, 204, 3, 205, 202, 4});
        // Waiting on flag 8 holds frame 1 for as long as the flag is clear.
        assertEquals(11, frames(sprite, 2));
        sprite.flags |= 8;
        assertEquals(22, frames(sprite, 2));   // the stop ends a tick without a frame
        assertEquals(3, frames(sprite, 1));
        assertEquals(33, frames(sprite, 2));   // waits while the flag it set stays
        sprite.flags &= ~8;
        // Once the flag is cleared, the script goes past its wait to frame 4.
        assertEquals(4, frames(sprite, 1));
    }

    @Test
    public void scriptVelocitiesFollowTheFacingAndTheEnergyEventReachesThePlayer() throws Exception {
        // The bytes 0xFF, 0xC0 read as a signed 16-bit value give -64, the drop in the player's
        // energy.
        Sprite sprite = scripted(new int[] {193, 0, 40, 195, 0, 20, 1, 229, 2, 218, 0xFF, 0xC0, 3});
        // The energy event acts on GameEngine.activePlayer, so a player must be set.
        GameEngine.activePlayer = new PlayerSprite((byte) 0);
        PlayerSprite.energy = 255;
        sprite.flags |= 1;                     // facing left
        frames(sprite, 1);
        // Facing left turns both velocities negative: -20 and -10.
        assertEquals(-20, sprite.targetVelocityX);
        assertEquals(-10, sprite.velocityX);
        frames(sprite, 1);
        assertEquals(20, sprite.targetVelocityX);
        // The second tick turns the sprite round to face right, so its target velocity becomes
        // positive.
        assertEquals(0, sprite.flags & 1);
        frames(sprite, 1);
        assertEquals(255 - 64, PlayerSprite.energy);
    }

    @Test
    public void wrappingBreaksAtSpacesWithinTheWidthAndKeepsFittingBreaks() {
        javax.microedition.lcdui.Font font = GameEngine.smallFont;
        String wrapped = GameEngine.wrapText("aa bb cc dd ee ff gg hh ii jj kk ll mm nn|x|", font, 40);
        // The wrapped text begins with '|', and each break is a '|' that stands where a space was.
        assertTrue(wrapped.startsWith("|"));
        assertTrue(wrapped.endsWith("|x|"));
        String[] lines = wrapped.substring(1).split("\\|");
        assertTrue(lines.length > 3);
        for (String line : lines) {
            // Every line is narrower than the 40 px given.
            assertTrue(line, font.stringWidth(line) < 40);
        }
        // Turning the breaks back into spaces gives the original words, with the break before x
        // and the one after it kept.
        assertEquals("aa bb cc dd ee ff gg hh ii jj kk ll mm nn x ", wrapped.substring(1).replace('|', ' '));
        // Text whose lines already fit comes back as the same String instance.
        assertSame(wrapped, GameEngine.wrapText(wrapped, font, 40));
    }

    /** Stage 1's map with its scripts and pools, and the player at column c, row r, as play sets them up. */
    static PlayerSprite level(int c, int r) {
        // initScript and the three loadScript calls must come before createPools, so the pools'
        // sprites have scripts to run.
        GameEngine.screen = new LevelMap("spring", 0, false, 0, null);
        GameEngine.initScript();
        GameEngine.playerScript = GameEngine.loadScript("moorhen.scr");
        GameEngine.pickupScript = GameEngine.loadScript("pickups.scr");
        GameEngine.enemyScript = GameEngine.loadScript("enemy24.scr");
        GameEngine.screen.createPools();
        PlayerSprite p = GameEngine.activePlayer = new PlayerSprite(GameEngine.playerScript);
        // The column and row are passed here as the start cell.
        p.initSprite((byte) 0, (byte) 0, (byte) -128, c, r, (byte) 12, (byte) 12, (byte) 12, (byte) 45, (byte) -10, (byte) 10, (byte) -38, (byte) 0, (byte) 1, (byte) 0, (byte) -1, (byte) -1, (byte) -1, (byte) 12, (byte) 22, null, true);
        PlayerSprite.energy = 255;
        // true moves the camera straight to the player.
        GameEngine.screen.updateCamera(p, true);
        return p;
    }

    static void fall(Sprite sprite, int ticks) {
        for (int i = 0; i < ticks; i++) {
            sprite.update();
        }
    }

    @Test
    public void groundHoldsAFallAndSlopesLiftAndLowerTheFeet() throws Exception {
        PlayerSprite p = level(2, 4);
        // Twenty updates from row 4 are enough to land on the floor at 96; flag 2 is set while the
        // player stands.
        fall(p, 20);
        assertEquals(96, p.pixelY);              // the top of row 8
        assertEquals(2, p.flags & 2);
        assertEquals(0, p.timer);

        LevelMap map = GameEngine.screen;
        int up = 0x8000 | 512 | 7 << 5 | 12, down = 512 | 7 << 5 | 12;
        // tileSlope gives the height in the 12 px tile at an x. On the rising tile at column 23 it
        // is 11 at the left edge (x 276) and 0 at the right edge (x 287).
        assertEquals(11, map.tileSlope(23 * 12, up));
        assertEquals(0, map.tileSlope(23 * 12 + 11, up));
        assertEquals(3, map.tileSlope(25 * 12 + 3, down));
        // A column with no surface gives the full 12.
        assertEquals(12, map.tileSlope(0, 512 | 31));   // no surface in this column

        p.posX = (23 * 12 + 6) << 4;             // on the rising tile: lifted onto its surface
        p.posY = 96 << 4;
        fall(p, 1);
        // At the tile's middle the rising surface is 11 - 6 = 5, so the feet are set to the tile
        // top 84 plus 5, 89.
        assertEquals(84 + 5, p.pixelY);
        p.posX = (25 * 12 + 8) << 4;             // on the falling tile the surface lies lower
        p.posY = 84 << 4;
        p.velocityY = 0;
        fall(p, 1);
        // On the falling tile the surface is below the feet at 84, so flag 2 is cleared and timer
        // is 8.
        assertEquals(0, p.flags & 2);
        assertEquals(8, p.timer);
    }

    /** Drops the player from the given height above the ground and plays frames until it lands. */
    static PlayerSprite dropped(int height, int energy) {
        PlayerSprite p = level(2, 7);
        fall(p, 10);
        PlayerSprite.energy = energy;
        p.posY = (96 - height) << 4;
        // Steps until the player leaves mode 0 and, in mode 5, until subPhase reaches 1, at most
        // 200 steps.
        for (int i = 0; i < 200 && (p.mode == 0 || p.mode == 5 && p.subPhase != 1); i++) {
            p.update(null);
            p.update();
        }
        return p;
    }

    @Test
    public void aLongFallCostsEnergyAndALongerOneAllOfIt() throws Exception {
        PlayerSprite p = dropped(120, 255);
        // A drop of 120 px lands hard (mode 9) and costs 40.
        assertEquals(9, p.mode);                   // a hard landing
        assertEquals(255 - 40, PlayerSprite.energy);
        p = dropped(170, 255);
        assertEquals(9, p.mode);
        // From 170 px the cost takes 255 exactly to 0, which is not yet out of energy, so the mode
        // is still 9.
        assertEquals(0, PlayerSprite.energy);
        p = dropped(170, 200);
        // The same drop from 200 goes below zero, and mode 10 follows.
        assertEquals(10, p.mode);                  // out of energy
    }

    @Test
    public void theCameraFollowsByStepsAndStaysInsideTheMap() {
        PlayerSprite p = level(1, 7);
        LevelMap map = GameEngine.screen;
        map.updateCamera(p, true);
        // Column 1 lies near the left edge, so the camera stops at 0.
        assertEquals(0, LevelMap.cameraX);
        assertEquals(120 - 95, LevelMap.cameraY);
        p.pixelX = 300;
        map.updateCamera(p, false);
        // 6 is the step limit at low speed; the camera would need 300 px to reach the player.
        assertEquals(6, LevelMap.cameraX);       // half the way, at most 6 while slow
        p.velocityX = 40;
        map.updateCamera(p, false);
        // At velocityX 40 the step is 12, so 6 + 12 = 18.
        assertEquals(18, LevelMap.cameraX);      // at most 12 when fast
        p.flags |= 1;                            // facing left: 87 px of view ahead
        p.pixelX = 500;
        map.updateCamera(p, true);
        // true moves the camera all the way: 500 - 87 = 413.
        assertEquals(500 - 87, LevelMap.cameraX);
        p.pixelX = map.pixelWidth;
        p.pixelY = 0;
        map.updateCamera(p, true);
        // At the map's right and top edges the camera is clamped to pixelWidth - 116 and to 0.
        assertEquals(map.pixelWidth - 116, LevelMap.cameraX);
        assertEquals(0, LevelMap.cameraY);
    }

    @Test
    public void objectsComeUpAsTheirColumnsComeIntoViewAndBackAfterLeavingIt() throws Exception {
        PlayerSprite p = level(2, 7);
        LevelMap map = GameEngine.screen;
        map.updateCamera(p, true);
        map.activateInRange(true);
        assertNotNull(Host.object("triggerPool", 8));    // column 5
        // The first view, from camera 0, brings up objects as far as column 12.
        assertNotNull(Host.object("triggerPool", 15));   // column 12, the first view's reach
        assertNull(Host.object("triggerPool", 16));      // column 13, not yet
        LevelMap.cameraX += 12;
        // With the camera 12 px further on, column 13 comes into reach and its object comes up.
        map.activateInRange(false);
        assertNotNull(Host.object("triggerPool", 16));
        Sprite first = Host.object("triggerPool", 8);
        LevelMap.cameraX = 300;                  // far ahead: the first pickup is dropped
        // With the camera far ahead, the pickup's own update drops it from its pool.
        first.update();
        assertFalse(first.active);
        LevelMap.cameraX = 0;
        map.activateInRange(true);
        // Coming back into view brings the pickup up again.
        assertNotNull(Host.object("triggerPool", 8));
    }

    @Test
    public void touchingBoxesHitButMeetingEdgesDoNotAndAShotKills() throws Exception {
        PlayerSprite p = level(28, 7);
        fall(p, 10);
        LevelMap map = GameEngine.screen;
        map.updateCamera(p, true);
        map.activateInRange(true);
        EnemySprite walker = (EnemySprite) Host.object("enemyPool", 31);
        // Ten pixels apart, the two boxes, each 5 px on either side, only meet at their edges, so
        // nothing happens.
        walker.posX = (p.pixelX + 10) << 4;      // the boxes' edges meet: 5 + 5
        walker.posY = p.posY;
        walker.update();
        map.updatePools();
        assertEquals(255, PlayerSprite.energy);
        // Six pixels apart, the boxes overlap.
        walker.posX = (p.pixelX + 6) << 4;
        walker.update();
        map.updatePools();                        // the touch knocks back, then the contact script runs
        map.updatePools();
        // Two pool updates bring the knock-back, mode 5, and a third applies the contact cost of
        // 64.
        assertEquals(5, p.mode);
        map.updatePools();
        assertEquals(255 - 64, PlayerSprite.energy);

        p.posX = (walker.pixelX - 30) << 4;       // a shot from 30 px
        // The update moves pixelX to the new posX.
        p.update();
        // Facing right and not flashing, so the shot flies toward the enemy.
        p.flags &= ~1;
        p.flashTimer = 0;
        GameEngine.screen.spawnBullet((byte) 0, (byte) 0, (byte) (4 | 0x20), p.pixelX, p.pixelY - 10, (byte) 6, (byte) 6, (byte) -5, (byte) 5, (byte) -6, (byte) 3, (byte) 0, (byte) 0);
        // At most 15 updates for the shot to reach the enemy 30 px away.
        for (int i = 0; i < 15 && walker.subMode != 99; i++) {
            map.updatePools();
        }
        assertEquals(99, walker.subMode);
        assertEquals(5, walker.state); // its dying state
    }

    /** The rows of the sprite that its paint draws on a white screen, counted down its middle column. */
    static int rowsDrawn(Sprite sprite, int hiddenBelowY) {
        // The update works out screenX, which the sample column needs.
        sprite.update();
        sprite.hiddenBelowY = hiddenBelowY;
        // createImage gives a mutable MIDP image that starts white, so any drawn pixel differs
        // from white.
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(128, 128);
        sprite.paint(com.nokia.mid.ui.DirectUtils.getDirectGraphics(screen.getGraphics()));
        int[] column = new int[128];
        // Samples the column at the middle of the frame and counts the pixels that are not white.
        screen.getRGB(column, 0, 1, sprite.screenX + sprite.frameWidth / 2, 0, 1, 128);
        int rows = 0;
        for (int pixel : column) {
            rows += (pixel & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
        }
        return rows;
    }

    @Test
    public void aSpriteInATileThatHidesItsLowerPartIsDrawnDownToTheLineOnly() throws Exception {
        level(2, 7);
        TriggerTile gold = GameEngine.screen.spawnTrigger(9, 5, 7, false);
        gold.tick();
        int top = gold.pixelY - gold.hitOffsetY;
        // With hiddenBelowY 0 the whole frame is drawn.
        assertEquals(gold.frameHeight, rowsDrawn(gold, 0));
        // The line one pixel above the sprite's top hides all of it.
        assertEquals(0, rowsDrawn(gold, top - 1));        // the camera 25 px down the map
        LevelMap.cameraY = 0;
        assertEquals(4, rowsDrawn(gold, top + 4));
    }

    @Test
    public void aPickupCountsOnceAndOneWhoseStageFlagIsSetIsGone() throws Exception {
        PlayerSprite p = level(2, 7);
        GameEngine.stageIndex = 1;
        TriggerTile gold = GameEngine.screen.spawnTrigger(9, 5, 7, false);
        gold.target = p;
        gold.tick();
        gold.target = p;
        // A second tick with the player still as target counts nothing more, because the first
        // made the pickup inactive.
        gold.tick();
        assertEquals(1, GameEngine.easyCleared);
        assertEquals(1, GameEngine.gold);
        // Picking it up at stageIndex 1 sets flag 13 + 1 = 14.
        assertTrue(GameEngine.isFlagSet(13 + 1));
        assertFalse(gold.active);

        TriggerTile again = GameEngine.screen.spawnTrigger(9, 5, 7, false);
        again.tick();
        // Spawned again at the same cell, the pickup stays inactive because its flag is set; a
        // pickup at another cell is not affected.
        assertFalse(again.active);
        TriggerTile other = GameEngine.screen.spawnTrigger(10, 6, 7, false);
        other.tick();
        assertTrue(other.active);
    }

    @Test
    public void energyOnlyRunsOutBelowZeroAndARespawnCostsALife() throws Exception {
        PlayerSprite p = level(2, 7);
        fall(p, 10);
        p.adjustEnergy(-100);
        assertEquals(155, PlayerSprite.energy);
        // While flashTimer runs after a loss, further losses are ignored.
        p.adjustEnergy(-100);                     // flashing: ignored
        assertEquals(155, PlayerSprite.energy);
        p.adjustEnergy(0);
        // The gap is 155 - 255 = -100; an eighth is -12.5, which rounds down to -13.
        assertEquals(255 - 13, PlayerSprite.displayEnergy);   // an eighth of the gap, rounded down
        p.flashTimer = 0;
        p.adjustEnergy(-155);
        assertEquals(0, PlayerSprite.energy);
        // Exactly 0 energy is not yet out, so the mode stays 0.
        assertEquals(0, p.mode);
        p.flashTimer = 0;
        p.adjustEnergy(300);
        // Gains stop at 255.
        assertEquals(255, PlayerSprite.energy);

        PlayerSprite.spawnY = (10 * 12 + 6) << 4;
        PlayerSprite.spawnX = 96 << 4;
        p.flashTimer = 0;
        p.adjustEnergy(-256);
        // Going below zero gives mode 10; the updates below run until the respawn returns the
        // player to mode 0.
        assertEquals(10, p.mode);
        for (int i = 0; i < 12 && p.mode == 10; i++) {
            p.update(null);
        }
        assertEquals(0, p.mode);
        assertEquals(2, GameEngine.respawns);
        // The player comes back at 10 * 12 + 6 = 126, the value stored shifted left by 4, with one
        // respawn used (2 left) and 30 ticks of flashing.
        assertEquals(10 * 12 + 6, p.pixelX);
        assertEquals(30, p.flashTimer);

        GameEngine.respawns = 0;
        p.adjustEnergy(-256);                     // flashing still
        p.flashTimer = 0;
        p.adjustEnergy(-256);
        for (int i = 0; i < 12; i++) {
            p.update(null);
        }
        // With no respawns left, running out raises the quit prompt, with a message count of 60.
        assertTrue(GameScreen.quitPrompt);
        assertEquals(60, GameScreen.messageCount);
    }
}

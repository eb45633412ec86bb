/*
 * Runs one play session, the title menu or a splash screen on a 128 by 128 full-screen canvas. The
 * constructor loads images, builds a tiled background and a LevelMap with a player sprite. run
 * then drives a fixed-rate loop that advances the menu state machine, the level and the player,
 * and repaints. paint layers background, tiles, pools, player, menu and message panels, the
 * time-trial bar and a HUD whose counters redraw only when GameEngine's dirty flags are set. Key
 * callbacks only record the last key code and state, which updateMenu and processInput consume;
 * the loop ends when running is cleared, after which getResult reports returnCode.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class GameScreen
        extends FullCanvas
        implements Runnable {

    /**
     * menu opens the title menu instead of play. stageIndex must be 0 to 7 to index seasonTable.
     * midletStage becomes launchMode, and 3 opens the stage list. A spawnId of 0 shows the intro
     * text before play. splash builds only the splash screen.
     */
    public GameScreen(MHJR midlet, Display display, boolean menu, int stageIndex, int midletStage, boolean timed, int spawnId, short[] tileImage, boolean splash) {
        // 83 ms per frame gives about 12 frames a second; limitFrameRate sleeps to this pace and
        // cycleTick wraps after framesPerCycle frames.
        frameMillis = 83;
        framesPerCycle = 12;
        // Indexed by stageIndex for the intro panel: a 1 puts the stage icon at the left (x 6) and
        // selects icon offset 256, a 0 puts it at the right (x 106) with offset 0.
        stageFlags = new byte[]{0, 1, 1, 1, 0, 1, 1, 1, 0};
        // Text ids. The state 0 handler in updateMenu adds one to the position when fullGame is
        // false, so both lists reach the same cases and the extra leading 3 in altMenuItems is
        // case 0. Ids 5 and 49 are drawn as the current sound and hint labels.
        mainMenuItems = new byte[]{2, 4, 5, 49, 7, 9};
        altMenuItems = new byte[]{3, 2, 4, 5, 49, 7, 9};
        // Pause list for state 10, whose cases 0 to 4 match these positions one to one.
        pauseItems = new byte[]{3, 4, 5, 49, 13};
        // retryItems and quitItems hold the same ids but must stay separate arrays, because
        // drawMenuItems picks its header by comparing the array reference.
        retryItems = new byte[]{45, 46};
        quitItems = new byte[]{45, 46};

        // Marks every HUD counter dirty so the first paint draws all of them.
        resetFlags();

        splashMode = splash;

        this.midlet = midlet;
        this.display = display;

        System.gc();

        // The splash needs only its image and a deadline 4 seconds away; nothing below is set up,
        // so run and paint check splashMode before touching the level or player.
        if (splash) {
            splashPixels = GameEngine.loadImage("mos", false);
            splashTime = System.currentTimeMillis() + 4000L;
            return;
        }
        short[] arrayOfShort;
        int j;
        int k;
        int m;
        int n;

        if (menu) {
            // Player and enemy images are released and memory collected before the title image is
            // loaded.
            GameEngine.playerPixels = null;
            GameEngine.enemyPixels = null;
            System.gc();

            titlePixels = GameEngine.loadImage("titl", true);

            System.gc();
        }

        System.gc();

        // seasonTable maps the stage to 0 or 1, which picks the background pattern, the LevelMap
        // name and the way paint draws the background.
        season = seasonTable[stageIndex];
        if (season == 0) {
            // repeat each 12-pixel strip four times to build a 48-pixel wide pattern
            arrayOfShort = GameEngine.loadImage("sppa", true);
            // Four times the source length, since each 12-pixel source row becomes one 48-pixel
            // row; paint reads it with a scan length of 48.
            backgroundPixels = new short[arrayOfShort.length << 2];

            j = 0;
            k = 0;
            while (j < arrayOfShort.length) {
                for (m = 0; m < 12; m++) {
                    backgroundPixels[k] = arrayOfShort[j];
                    backgroundPixels[(k + 12)] = arrayOfShort[j];
                    backgroundPixels[(k + 24)] = arrayOfShort[j];
                    backgroundPixels[(k + 36)] = arrayOfShort[j];
                    j++;
                    k++;
                }
                // k has moved 12 within the row; adding 36 skips the three copies just written and
                // lands on the next 48-pixel row.
                k += 36;
            }
            System.gc();
        } else {
            // widen the 48-pixel rows to 116 pixels (48 + 48 + 20)
            arrayOfShort = GameEngine.loadImage("supa", false);
            // 116 by 24 pixels, the playfield width times 24 rows; paint draws it with a scan
            // length of 116.
            backgroundPixels = new short[2784];

            j = 0;
            k = 0;
            // Each of 24 source rows of 48 pixels is written at offsets 0 and 48, and its first 20
            // pixels again at 96, filling 116.
            for (m = 0; m < 24; m++) {
                for (n = 0; n < 48; n++) {
                    backgroundPixels[k] = arrayOfShort[j];
                    backgroundPixels[(k + 48)] = arrayOfShort[j];
                    if (n < 20) {
                        backgroundPixels[(k + 96)] = arrayOfShort[j];
                    }
                    k++;
                    j++;
                }

                // k moved 48 during the row; 68 more reaches the start of the next 116-pixel row.
                k += 68;
            }
            System.gc();
        }

        timeTrial = timed;

        finaleStarted = false;
        finaleEnding = false;
        quitPrompt = false;
        messageStep = 0;

        currentFont = GameEngine.largeFont;
        // Panel top before the 16-pixel offset that drawFrame, drawMenuItems and drawTextBlock
        // add.
        menuYPos = 41;

        showMenu = menu;
        if (menu) {
            showPlayer = false;
            scrollOffset = 0;
            numVisibleItems = 5;
            menuYPos = 41;
            menuItems = !GameEngine.fullGame ? mainMenuItems : altMenuItems;

            // Text pages and the stage list go back to this list through returnMenuItems.
            returnMenuItems = menuItems;
            selectPressed = false;
            backPressed = false;

            menuMode = 0;
            menuMaxItems = 5;
            // One row per stage from 0 up to saveSlot.
            optionItems = new byte[GameEngine.saveSlot + 1];
            for (k = 0; k <= GameEngine.saveSlot; k++) {
                // The + binds before & 0xFF. Text ids run downward: with saveSlot 3 the list is
                // 59, 58, 57, 56, and row i stands for stage saveSlot - i.
                optionItems[k] = (byte) (56 + (GameEngine.saveSlot - k) & 0xFF);
            }
            // Launch mode 3 opens straight onto the stage list, highlighting row saveSlot -
            // GameEngine.stageIndex; GameEngine.stageIndex still holds the previous stage here
            // because it is only assigned below. With saveSlot 5 and stage 2 the highlight is row
            // 3.
            if (midletStage == 3) {
                setMenu(optionItems, GameEngine.saveSlot - GameEngine.stageIndex, 5);
                currentFont = GameEngine.largeFont;
            } else {
                menuState = 0;
                selectedItem = 0;
            }
        } else {
            showPlayer = true;
        }
        GameEngine.stageIndex = stageIndex;

        finished = false;
        // The level is built for the menu too, so paint draws its tiles behind the title menu;
        // scripts and pools are loaded only for play.
        GameEngine.screen = new LevelMap(season == 0 ? "spring" : "summer", stageIndex, timed, spawnId, tileImage);

        if (!menu) {
            GameEngine.countStageFlags();
            GameEngine.initScript();
            GameEngine.playerScript = GameEngine.loadScript("moorhen.scr");
            GameEngine.pickupScript = GameEngine.loadScript("pickups.scr");
            GameEngine.enemyScript = GameEngine.loadScript("enemy24.scr");
            GameEngine.screen.createPools();
        }
        // The player starts at the level's spawn column and row; when not in splash mode, run
        // updates the camera for it once before the loop.
        GameEngine.activePlayer = new PlayerSprite(GameEngine.playerScript);
        GameEngine.activePlayer.initSprite((byte) 0, (byte) 0,
                (byte) -128, GameEngine.screen.spawnColumn, GameEngine.screen.spawnRow, (byte) 12, (byte) 12, (byte) 12, (byte) 45, (byte) -10, (byte) 10, (byte) -38, (byte) 0, (byte) 1, (byte) 0, (byte) -1, (byte) -1, (byte) -1, (byte) 12, (byte) 22, GameEngine.playerPixels, true);

        PlayerSprite.spawnY = GameEngine.activePlayer.posX;
        PlayerSprite.spawnX = GameEngine.activePlayer.posY;

        if (stageIndex == 4) {
            // Stage 4 starts the player with bit 0 of flags set.
            GameEngine.activePlayer.flags |= 0x1;
        }
        cameraTarget = GameEngine.activePlayer;

        showMessage = false;
        // -1 means no message countdown; processInput opens the pause menu only while it is -1.
        messageCount = -1;
        pauseMsgTimer = 0;
        if (!menu) {
            lineCount = 0;
            selectedItem = 0;
            if (!timed) {
                // The caption joins the stage's list label (the same text id the stage list shows)
                // and its subtitle, with '|' as the line marker that drawTextBlock splits on.
                GameEngine.setCaption(GameEngine.texts[56 + stageIndex] + "|-" + GameEngine.texts[33 + stageIndex] + "|");
            } else {
                GameEngine.setCaption(GameEngine.texts[53]);
                // 99 seconds from now; limitFrameRate pushes this deadline later while play is
                // halted, and paint ends the trial once it has passed.
                timerCount = System.currentTimeMillis() + 99000L;
            }
            // The intro text keeps introPending nonzero and clearSelected false. This holds back
            // all play updates until state 21 is confirmed.
            if (spawnId == 0) {
                introTextId = 55;
                // Only whether introPending is nonzero is ever tested; state 21 clears it.
                introPending = 70;
                clearSelected = false;
                setNewText((byte) 55, 21);
                showMenu = false;
                menuMaxItems = 5;
            } else {
                clearSelected = true;
            }
        }
        // Stays -1 unless a menu handler sets another result.
        returnCode = -1;
        frameCount = System.currentTimeMillis();

        System.gc();
        // run skips the season music when this is 3, the stage-list launch.
        launchMode = (byte) (midletStage & 0xFF);
        // Sets the display backlight (light 0) to full level 100.
        DeviceControl.setLights(0, 100);
    }

    /**
     * Coming back into view forces a full redraw: drawDone false repaints the frame and badge
     * icons, and resetFlags redraws every counter.
     */
    protected void showNotify() {
        isVisible = true;
        drawDone = false;
        resetFlags();
    }

    protected void hideNotify() {
        isVisible = false;
    }

    /**
     * Each flag makes paint redraw one HUD counter once and then clears it.
     */
    private void resetFlags() {
        GameEngine.easyDirty = true;
        GameEngine.mediumDirty = true;
        GameEngine.hardDirty = true;
        GameEngine.keysDirty = true;
        GameEngine.respawnsDirty = true;
        GameEngine.ammoDirty = true;
        GameEngine.energyDirty = true;
    }

    public void run() {
        System.gc();

        // Launch mode 3 opens on the stage list, and no season music starts then.
        if (launchMode != 3) {
            GameEngine.playSound(season, (byte) 0);
        }
        timeBase = 0L;
        if (!splashMode) {
            // Camera and actor activation are primed once before the first frame; activation runs
            // only when no menu is up.
            GameEngine.screen.updateCamera(GameEngine.activePlayer, true);
            if (!showMenu) {
                GameEngine.screen.activateInRange(true);
            }
        }
        running = true;
        display.setCurrent(this);

        // The loop makes one pass per frame until a menu action, a message ending or the splash
        // timeout clears running.
        while (running) {
            // The splash keeps repainting until splashTime, then ends the loop with exitCode 1
            // rather than a returnCode.
            if (splashMode) {
                paintScheduled = true;

                repaint();
                serviceRepaints();
                display.setCurrent(this);
                if (System.currentTimeMillis() > splashTime) {
                    running = false;
                    exitCode = 1;
                }

                limitFrameRate();
            } else if (isVisible) {
                limitFrameRate();

                // A message or the quit prompt freezes the camera; messageCount counts frames down
                // and acts once when it reaches zero.
                if ((showMessage) || (quitPrompt)) {
                    if ((messageCount > 0) && (--messageCount == 0)) {
                        if (!quitPrompt) {
                            running = false;
                            // running is now false, so continue leaves the loop without drawing
                            // another frame.
                            continue;
                        } else if (GameEngine.lives != 0) {
                            setMenu(quitItems, 0, 22);
                            showMenu = true;
                            menuYPos += 10;
                        } else {
                            GameEngine.unlockFlag = 0;
                            GameEngine.fullGame = false;
                            GameEngine.saveProgress();
                            running = false;
                            returnCode = -2;
                        }
                    }
                } else if (!finished) {
                    GameEngine.screen.updateCamera(cameraTarget, false);
                }
                updateMenu();

                // Play advances only with no finish, intro or menu pending; updateMenu just above
                // may have changed any of these.
                if ((!finished)
                        && (introPending == 0)
                        && (!showMenu)) {

                    GameEngine.screen.updatePools();
                    // flushRequested is a one-shot request: it is passed once and then cleared.
                    GameEngine.screen.activateInRange(flushRequested);
                    if (flushRequested) {
                        flushRequested = false;
                    }
                    // clearSelected stays false until the intro is confirmed, so no input is taken
                    // behind the intro panel.
                    if ((!showMenu)
                            && (clearSelected)) {
                        processInput();
                    }
                    // showMenu is tested again because processInput may just have opened the pause
                    // menu through beginRound; the input-driven player update is then skipped for
                    // this frame.
                    if ((!showMenu)
                            && (clearSelected)) {
                        GameEngine.activePlayer.update(this);
                    }
                    // The argument-free update runs whether or not input is accepted.
                    GameEngine.activePlayer.update();
                }

                // serviceRepaints makes the paint finish before the next pass. paintScheduled is
                // set only afterwards, so outside splash mode the first pass draws nothing and
                // drawing starts with the second.
                repaint();
                serviceRepaints();
                paintScheduled = true;
            }
        }
        // Cleared so a key held at exit does not act on the next screen, and paint stays idle
        // until a loop sets paintScheduled again.
        lastKeyPress = 0;
        paintScheduled = false;
        showNotice = false;

        System.gc();
        hideNotify();
    }

    /**
     * Draws only while run has scheduled painting and the canvas is visible.
     */
    public void paint(Graphics paramGraphics) {
        if ((paintScheduled) && (isVisible)) {
            int j;
            // A full redraw, on the first paint or after showNotify, fills white and draws the
            // whole-screen panel; later paints redraw only the playfield and the changed HUD
            // parts.
            if (!drawDone) {
                paramGraphics.setColor(-1);
                paramGraphics.fillRect(0, 0, 128, 128);
                drawFrame(paramGraphics, 0, 11, 0, true);
            }

            // Kept in fields because drawBadge and drawNumber draw without taking the graphics as
            // parameters.
            directGraphics = DirectUtils.getDirectGraphics(paramGraphics);
            screenGraphics = paramGraphics;
            if (splashMode) {
                if (System.currentTimeMillis() < splashTime) {
                    paramGraphics.setColor(-1);
                    paramGraphics.fillRect(0, 0, 128, 128);
                    // Splash image 100 by 89 pixels at (14, 24); format 4444 is 16-bit ARGB with 4
                    // bits per channel.
                    directGraphics.drawPixels(splashPixels, false, 0, 100, 14, 24, 100, 89, 0, 4444);
                }
                drawDone = true;
                return;
            }

            // Playfield area x 6 to 121, y 16 to 110; everything up to the HUD is clipped to it.
            paramGraphics.setClip(6, 16, 116, 95);
            if (season == 0) {
                paramGraphics.setColor(-11094099);
                paramGraphics.fillRect(6, 16, 116, 20);

                // The band scrolls at a quarter of the camera speed, and since the pattern repeats
                // every 12 pixels only the remainder matters. Example: cameraX 100 gives 25 % 12 =
                // 1, so copies start at x 5, 53 and 101.
                index = 0 - (LevelMap.cameraX >> 2) % 12;
                while (index < 116) {
                    directGraphics.drawPixels(backgroundPixels, false, 0, 48, index + 6, 36, 48, 44, 0, 4444);
                    index += 48;
                }
                paramGraphics.setColor(-13662072);
                paramGraphics.fillRect(6, 80, 116, 32);
            } else {
                // The summer pattern slides down 4 pixels per frame and repeats every 6 frames:
                // rowY runs -24 to -4. Example: animFrame 8 gives 8 % 6 = 2 and rowY -16, so
                // strips start at y 0, 24, 48, 72 and 96.
                rowY = -24 + (animFrame % 6 << 2);
                while (rowY < 96) {
                    directGraphics.drawPixels(backgroundPixels, false, 0, 116, 6, rowY + 16, 116, 24, 0, 4444);
                    rowY += 24;
                }
            }

            GameEngine.screen.drawTiles(directGraphics);

            // Pooled actors and the player are hidden under any menu.
            if (!showMenu) {
                GameEngine.screen.drawPools(directGraphics);
            }

            if ((showPlayer)
                    && (!showMenu)) {
                GameEngine.activePlayer.paint(directGraphics);
            }

            if (showMenu) {
                if (!quitPrompt) {
                    // A normal menu panel sits at y 51 (35 plus 16) with 4 rows; the quit variant
                    // starts at y 31 with 5 rows.
                    drawFrame(paramGraphics, 35, 4, 8, false);
                } else {
                    drawFrame(paramGraphics, 15, 5, 8, false);
                }

                // MHJR.stage 1 or 3 draws the title image above the panel; the same test skips the
                // HUD counters below.
                if ((MHJR.stage == 1) || (MHJR.stage == 3)) {
                    directGraphics.drawPixels(titlePixels, true, 0, 96, 16, 16, 96, 40, 0, 4444);
                }

                if (menuMode == 0) {
                    drawMenuItems(paramGraphics, menuYPos, selectedItem, currentFont);
                } else if (menuMode == 1) {
                    drawTextBlock(paramGraphics, textId, menuYPos, true, menuMaxItems, false);
                }

                if (menuState == 20) {
                    // iconPixels holds 16 by 16 icons of 256 values each, so offset 256 is the
                    // second icon. That icon is drawn at the left edge (x 6); any other is drawn
                    // at the right (x 106).
                    j = resultIcon == 256 ? 6 : 106;
                    directGraphics.drawPixels(GameEngine.iconPixels, false, resultIcon, 16, j, 36, 16, 16, 0, 4444);
                }
            }

            // The intro panel shows at most 6 lines of introTextId from the scrolled line, plus
            // the stage icon: offset 256 in a time trial, otherwise the stage flag times 256.
            if (introPending != 0) {
                drawFrame(paramGraphics, 15, 5, 8, false);
                drawTextBlock(paramGraphics, introTextId, 19, false, 6, true);
                j = stageFlags[GameEngine.stageIndex] == 1 ? 6 : 106;
                int l = timeTrial ? 256 : stageFlags[GameEngine.stageIndex] << 8;
                directGraphics.drawPixels(GameEngine.iconPixels, false, l, 16, j, 20, 16, 16, 0, 4444);
                if (introPending == 0) {
                    clearSelected = true;
                }
            }

            // signPrompt is a one-frame request: the icon blinks on even frames and the flag must
            // be set again for every frame it should stay up.
            if (signPrompt) {
                if ((animFrame & 1) == 0) {
                    GameEngine.drawFrame(directGraphics, 0, 2, 106, 106);
                }
                signPrompt = false;
            }

            if ((quitPrompt) && (!showMenu)) {
                GameEngine.drawStringCentered(paramGraphics, GameEngine.texts[31], -65536, -16777216, 58, GameEngine.largeFont, false);
            }

            // pauseMsgTimer is static and reset only by the constructor. It rises 8 per paint and
            // first passes 228 on the 29th paint (232); the -8 below returns it to 224, so every
            // later paint passes again, drawing the panel and advancing messageStep once per
            // frame.
            if (showMessage) {
                paramGraphics.setColor(0);
                pauseMsgTimer += 8;
                if (pauseMsgTimer > 228) {
                    showNotice = false;
                    messageStep++;
                    drawFrame(paramGraphics, 10, 6, 8, false);
                    pauseMsgTimer -= 8;
                    // On stage 7 the panel shows the cleared icons while messageCount is above
                    // 110, nothing from 90 to 110, and the collected counts below 90; messageStep
                    // restarts at 100 so the counts animate in from the start.
                    if (GameEngine.stageIndex == 7 && messageCount == 100) {
                        messageStep = 0;
                    }
                    if (GameEngine.stageIndex == 7 && messageCount < 90) {
                        GameEngine.drawStringCentered(paramGraphics, GameEngine.texts[42], 1052688, 2102272, 33, currentFont, false);
                        drawCollectedCount(paramGraphics, directGraphics, GameEngine.gold, 12, 48, 3);
                        drawCollectedCount(paramGraphics, directGraphics, GameEngine.score, 15, 65, 12);
                        drawCollectedCount(paramGraphics, directGraphics, GameEngine.health, 18, 82, 21);
                    } else if (GameEngine.stageIndex != 7 || messageCount > 110) {
                        GameEngine.drawStringCentered(paramGraphics, GameEngine.texts[30], 1052688, 2102272, 33, currentFont, false);
                        drawPanelIcons(directGraphics, GameEngine.easyCleared, 12, 48, 3);
                        drawPanelIcons(directGraphics, GameEngine.mediumCleared, 15, 65, 12);
                        drawPanelIcons(directGraphics, GameEngine.hardCleared, 18, 82, 21);
                    }
                }
            }

            if (showNotice) {
                GameEngine.drawStringCentered(paramGraphics, GameEngine.texts[41], -65536, -16777216, 58, GameEngine.largeFont, false);
            }

            if (timeTrial) {
                if (introPending == 0) {
                    // m is milliseconds left and i1 whole seconds, which is also the bar width in
                    // pixels, up to 99.
                    int m = (int) (timerCount - System.currentTimeMillis());
                    int i1 = m / 1000;
                    // i2 scales seconds to 0..243 (99 * 32 / 13 = 243) and moves the bar from red
                    // towards green as more time remains: at 50 seconds i2 is 123, giving red 132
                    // and green 123.
                    int i2 = (i1 << 5) / 13;
                    if (m <= 0) {
                        setNewText((byte) 54, 23);
                        finished = true;

                        // The early return leaves the HUD and drawDone untouched for this paint.
                        resultIcon = 256;
                        return;
                    }

                    // the time bar blinks during the last 20 seconds
                    if ((i1 > 20) || ((animFrame & 1) == 0)) {
                        paramGraphics.setColor(0);
                        // A black shadow one pixel right and down, then the coloured bar over it.
                        paramGraphics.fillRect(22, 21, i1, 5);
                        paramGraphics.setColor(0xFF000000 | ((255 - i2) << 16) | (i2 << 8));
                        paramGraphics.fillRect(21, 20, i1, 5);
                    }
                }
            }

            // This colour is also the eraser that drawNumber and the energy bar fill with.
            paramGraphics.setColor(-10469352);
            paramGraphics.setClip(0, 0, 128, 128);
            paramGraphics.drawLine(6, 111, 122, 111);
            // Counters are redrawn only when their dirty flag is set; drawBadge adds the icon only
            // on a full redraw.
            if ((MHJR.stage != 1) && (MHJR.stage != 3)) {
                if (GameEngine.easyDirty) {
                    GameEngine.easyDirty = false;
                    drawBadge(5, 1, 12, GameEngine.easyCleared, 14);
                }
                if (GameEngine.mediumDirty) {
                    GameEngine.mediumDirty = false;
                    drawBadge(38, 1, 15, GameEngine.mediumCleared, 14);
                }
                if (GameEngine.hardDirty) {
                    GameEngine.hardDirty = false;
                    drawBadge(70, 1, 18, GameEngine.hardCleared, 14);
                }
                if (GameEngine.keysDirty) {
                    GameEngine.keysDirty = false;
                    drawBadge(99, 1, 21, GameEngine.keys, 12);
                }
                if (GameEngine.respawnsDirty) {
                    GameEngine.respawnsDirty = false;
                    drawBadge(70, 115, 11, GameEngine.respawns, 10);
                }
                if (GameEngine.ammoDirty) {
                    GameEngine.ammoDirty = false;
                    drawBadge(99, 115, 39, GameEngine.ammo, 12);
                }
                // At 48 or less the bar blinks: drawn when bit 1 of animFrame is 0 and blanked
                // when it is 1, two frames each. Above 48 it is drawn when dirty and also on those
                // same alternate frame pairs.
                if (((GameEngine.energyDirty) && (PlayerSprite.energy > 48)) || ((animFrame & 2) == 0)) {
                    GameEngine.energyDirty = false;
                    // + binds before & 0xFE, so the index is displayEnergy / 8 plus 2, rounded
                    // down to even: 37 gives 4 + 2 = 6, and 45 gives 5 + 2 = 7, which becomes 6.
                    index = (PlayerSprite.displayEnergy >> 3) + 2 & 0xFE;
                    paramGraphics.fillRect(5, 117, 32, 9);
                    GameEngine.drawFrameAt(directGraphics, 0, 4, 5, 117, 0, index);
                } else if ((PlayerSprite.energy <= 48) && ((animFrame & 2) == 2)) {
                    paramGraphics.fillRect(5, 117, 32, 9);
                }
            }

            // Marks the static parts as drawn so later paints skip the full panel and badge icons.
            drawDone = true;
        }
    }

    /**
     * Animates one row of up to four icons plus an end mark at x 103, with icon x starting at 21
     * in 16-pixel steps. paramInt1 is how many icons to show, paramInt2 the first of three
     * animation frames, paramInt3 the row y and paramInt4 a delay in half message steps.
     */
    private void drawPanelIcons(DirectGraphics paramDirectGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        index = 21;
        for (int i = 1; i < 6; i++) {
            if ((i != 5) &&
                    (i <= paramInt1) && ((messageStep >> 1) - paramInt4 > i)) {
                // The frame cycles through paramInt2, +1 and +2 as messageStep advances, offset by
                // the icon's position.
                GameEngine.drawFrame(paramDirectGraphics, 0, paramInt2 + (i + (messageStep >> 1)) % 3, index, paramInt3);
            }

            if (i == 5) {
                // The end mark needs messageStep / 2 above the delay plus 5 (messageStep 18 for
                // delay 3) and uses frame 56 when the count is 4, else 55.
                if ((messageStep >> 1) - paramInt4 > 5) {
                    GameEngine.drawFrame(paramDirectGraphics, 0, paramInt1 == 4 ? 56 : 55, 103, paramInt3 + 3);
                }
            }
            index += 16;
        }
    }

    /**
     * Shows one "N / 32" line with its icon at x 12 and a mark at x 103 (frame 56 only for 32),
     * once messageStep / 2 reaches the delay minus 2; with delay 12 that is messageStep 20.
     * texts[55] is overwritten as scratch.
     */
    private void drawCollectedCount(Graphics paramGraphics, DirectGraphics paramDirectGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        if ((messageStep >> 1) - paramInt4 > -3) {
            GameEngine.texts[55] = paramInt1 + " / 32";
            GameEngine.drawStringCentered(paramGraphics, GameEngine.texts[55], 1052688, 2102272, paramInt3, currentFont, false);
            GameEngine.drawFrame(paramDirectGraphics, 0, paramInt2, 12, paramInt3);
        }
        if ((messageStep >> 1) - paramInt4 > -3) {
            GameEngine.drawFrame(paramDirectGraphics, 0, paramInt1 == 32 ? 56 : 55, 103, paramInt3 + 2);
        }
    }

    /**
     * Draws a bevelled panel at y paramInt1 (plus 16 when inset), paramInt2 text rows tall with
     * side inset paramInt3; paramBoolean picks the darker colour set for the whole-screen
     * background. Four 1-pixel lines narrow by one pixel per side above and below a body
     * (paramInt2 + 2) * 10 - 8 tall. Example: (35, 4, 8) starts at y 51 with a 104-wide line, then
     * a 112-wide body at y 55, 52 tall.
     */
    private void drawFrame(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean) {
        if (paramInt3 != 0) {
            paramInt1 += 16;
        }

        paramGraphics.setColor(!paramBoolean ? 13806719 : 6903359);
        paramGraphics.fillRect(paramInt3 + 4, paramInt1, 128 - (paramInt3 + 4 + (paramInt3 + 4)), 1);
        paramInt1++;

        paramGraphics.setColor(!paramBoolean ? 13345388 : 6639926);
        paramGraphics.fillRect(paramInt3 + 3, paramInt1, 128 - (paramInt3 + 3 + (paramInt3 + 3)), 1);
        paramInt1++;

        paramGraphics.setColor(!paramBoolean ? 12818265 : 1723176);
        paramGraphics.fillRect(paramInt3 + 2, paramInt1, 128 - (paramInt3 + 2 + (paramInt3 + 2)), 1);
        paramInt1++;

        paramGraphics.setColor(!paramBoolean ? 12291142 : 6112803);
        paramGraphics.fillRect(paramInt3 + 1, paramInt1, 128 - (paramInt3 + 1 + (paramInt3 + 1)), 1);
        paramInt1++;

        paramGraphics.setColor(!paramBoolean ? 11764019 : 6307864);
        paramGraphics.fillRect(paramInt3 + 0, paramInt1, 128 - (paramInt3 + 0 + (paramInt3 + 0)), (paramInt2 + 2) * 10 - 8);

        paramInt1 += (paramInt2 + 2) * 10 - 8;

        paramGraphics.setColor(!paramBoolean ? 9334107 : 4469548);
        paramGraphics.fillRect(paramInt3 + 1, paramInt1, 128 - (paramInt3 + 1 + (paramInt3 + 1)), 1);
        paramInt1++;

        paramGraphics.setColor(!paramBoolean ? 8413268 : 4206636);
        paramGraphics.fillRect(paramInt3 + 2, paramInt1, 128 - (paramInt3 + 2 + (paramInt3 + 2)), 1);
        paramInt1++;

        paramGraphics.setColor(!paramBoolean ? 7492428 : 3549478);
        paramGraphics.fillRect(paramInt3 + 3, paramInt1, 128 - (paramInt3 + 3 + (paramInt3 + 3)), 1);
        paramInt1++;

        paramGraphics.fillRect(paramInt3 + 4, paramInt1, 128 - (paramInt3 + 4 + (paramInt3 + 4)), 1);
    }

    /**
     * Draws one HUD counter: the number paramInt5 pixels right of position (paramInt1, paramInt2),
     * and the icon frame paramInt3 only on a full redraw, since it does not change.
     */
    public void drawBadge(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5) {
        drawNumber(paramInt4, paramInt1 + paramInt5, paramInt2);
        if (!drawDone) {
            GameEngine.drawFrame(directGraphics, 0, paramInt3, paramInt1, paramInt2);
        }
    }

    /**
     * Releases the level, drops the player and all image buffers, then collects; the static menu
     * and key fields are left as they are.
     */
    public void releaseResources() {
        if (GameEngine.screen != null) {
            GameEngine.screen.release();
        }
        GameEngine.screen = null;
        GameEngine.activePlayer = null;

        optionItems = null;
        GameEngine.playerPixels = null;
        GameEngine.enemyPixels = null;
        backgroundPixels = null;
        titlePixels = null;
        splashPixels = null;

        System.gc();
    }

    /**
     * Read after run returns; -1, 0, -2 and -4 are the values set in this class.
     */
    public int getResult() {
        return returnCode;
    }

    /**
     * Draws 0 to 99 with digit frames 25 to 34 at (paramInt2, paramInt3 + 2), first clearing a 14
     * by 8 area in the current colour; larger values show as 99.
     */
    public void drawNumber(int paramInt1, int paramInt2, int paramInt3) {
        paramInt3 += 2;
        screenGraphics.fillRect(paramInt2, paramInt3, 14, 8);
        if (paramInt1 > 99) {
            paramInt1 = 99;
        }
        if (paramInt1 / 10 != 0) {
            int j = paramInt1 / 10;
            GameEngine.drawFrame(directGraphics, 0, j + 25, paramInt2, paramInt3);
            // The gap after the tens digit is 5 when the units digit is 1, else 7. Example: 47
            // draws frame 29 at x and frame 32 at x + 7; 31 draws frame 28 at x and frame 26 at x
            // + 5.
            if (paramInt1 % 10 != 1) {
                paramInt2 += 7;
            } else {
                paramInt2 += 5;
            }
            paramInt1 %= 10;
        }
        GameEngine.drawFrame(directGraphics, 0, paramInt1 + 25, paramInt2, paramInt3);
    }

    /**
     * Opens the pause menu (state 10) over play; finished halts the play updates and, in a time
     * trial, the countdown through limitFrameRate. repeatCount 1 starts updateKeyRepeat in its
     * waiting phase, so no key is handled on the next pass.
     */
    public void beginRound() {
        showMenu = true;
        menuMode = 0;
        selectedItem = 0;
        scrollOffset = 0;
        menuState = 10;
        menuYPos = 41;

        menuItems = pauseItems;
        selectPressed = false;

        repeatCount = 1;
        finished = true;
        startMsg = System.currentTimeMillis();
    }

    /**
     * Runs only during the intro, a menu or a finished state. menuState picks the handler, and the
     * select and back flags plus the raw key fields are cleared at the end, so each press acts at
     * most once.
     */
    private void updateMenu() {
        if (!((introPending != 0) || (showMenu) || (finished))) {
            return;
        }
        updateKeyRepeat();

        switch (menuState) {
            case 0:
                // Without fullGame the list lacks id 3, so position 0 is case 1.
                if (!GameEngine.fullGame) {
                    menuCase = selectedItem + 1;
                } else {
                    menuCase = selectedItem;
                }
                switch (menuCase) {
                    case 0:
                        if (selectPressed) {
                            // With more than one stage saved, choosing opens the stage list (state
                            // 5) at row 0, the highest stage; otherwise play starts at once with
                            // -1.
                            if (GameEngine.saveSlot != 0) {
                                setMenu(optionItems, 0, 5);
                                currentFont = GameEngine.largeFont;
                            } else {
                                returnCode = -1;
                                running = false;
                            }
                        }
                        break;
                    case 1:
                        if (selectPressed) {
                            // The full game asks for confirmation first (state 6, second item
                            // selected); otherwise progress resets at once, keeping sound mode and
                            // hint, with unlockFlag 1, and the session ends with -1.
                            if (GameEngine.fullGame) {
                                setMenu(retryItems, 1, 6);
                                menuYPos += 25;
                            } else {
                                scratch = GameEngine.soundMode;
                                savedHint = GameEngine.hint;
                                GameEngine.resetState();
                                GameEngine.unlockFlag = 1;
                                GameEngine.soundMode = scratch;
                                GameEngine.hint = savedHint;
                                GameEngine.saveProgress();
                                GameEngine.loadProgress();
                                returnCode = -1;
                                running = false;
                            }
                        }
                        break;
                    case 2:
                        if (selectPressed) {
                            setNewText((byte) 14, 2);
                        }
                        break;
                    case 3:
                        if (selectPressed) {
                            // soundMode toggles between 0 and 1; switching to 1 stops the sound
                            // that is playing.
                            GameEngine.soundMode = 1 - GameEngine.soundMode;
                            if (GameEngine.soundMode == 1) {
                                GameEngine.sounds[GameEngine.currentSound].stop();
                            }
                            GameEngine.saveProgress();
                        }
                        break;
                    case 4:
                        if (selectPressed) {
                            GameEngine.hint = 1 - GameEngine.hint;
                            GameEngine.saveProgress();
                        }
                        break;
                    case 5:
                        if (selectPressed) {
                            // texts[55] is the entry that setNewText rewraps to 108 pixels, so
                            // texts[0] is copied there first.
                            GameEngine.texts[55] = GameEngine.texts[0];
                            setNewText((byte) 55, 4);
                        }
                        break;
                    case 6:
                        if (selectPressed) {
                            returnCode = 0;
                            running = false;
                        }
                        break;
                }
                break;
            case 20:
                // 53 is the '5' key code and 8 is what handleKeyCode stores for -5; either
                // dismisses the result like select.
                if ((lastKeyPress == 53) || (lastKeyPress == 8) || (selectPressed)) {
                    finished = false;
                    showMenu = false;
                    lastKeyPress = 0;
                }
                break;
            case 5:
                if (selectPressed) {
                    GameEngine.loadProgress();
                    // The stage list runs downward from saveSlot, so row i is stage saveSlot - i.
                    GameEngine.stageIndex = GameEngine.saveSlot - selectedItem;
                    GameEngine.saveProgress();
                    returnCode = -1;
                    running = false;
                } else if (backPressed) {
                    // Back returns to the main list at the item chosen before entering.
                    setMenu(returnMenuItems, previousItem, 0);
                }
                break;
            case 2:
            case 4:
                if ((!selectPressed) && (!backPressed)) {
                    break;
                }
                setMenu(returnMenuItems, previousItem, 0);
                break;
            // Retry prompt after a lost life: both choices cost a life and refill respawns to 3;
            // the first item ends with -4, the second with -2.
            case 22:
                if (selectPressed) {
                    GameEngine.respawns = 3;
                    if (selectedItem == 0) {
                        returnCode = -4;
                        GameEngine.lives -= 1;
                    } else {
                        returnCode = -2;
                        GameEngine.lives -= 1;
                    }
                    running = false;
                }
                break;
            case 23:
                if (selectPressed) {
                    returnCode = -1;
                    running = false;
                }
                break;
            // Reset confirmation: item 1 returns to the main list; item 0 resets progress keeping
            // only the sound mode, while the direct reset in state 0 also keeps the hint.
            case 6:
                if (selectPressed) {
                    if (selectedItem == 1) {
                        setMenu(returnMenuItems, previousItem, 0);
                    } else {
                        scratch = GameEngine.soundMode;
                        GameEngine.resetState();
                        GameEngine.unlockFlag = 1;
                        GameEngine.soundMode = scratch;
                        GameEngine.saveProgress();
                        GameEngine.loadProgress();
                        returnCode = -1;
                        running = false;
                    }
                }
                break;
            case 10:
                switch (selectedItem) {
                    case 0:
                        if (selectPressed) {
                            finished = false;
                            showMenu = false;
                            lastKeyPress = 0;
                            lastKeyCode = 0;
                        }
                        break;
                    case 1:
                        if (selectPressed) {
                            setNewText((byte) 14, 11);
                        }
                        break;
                    case 2:
                        if (selectPressed) {
                            GameEngine.soundMode = 1 - GameEngine.soundMode;
                            if (GameEngine.soundMode == 1) {
                                GameEngine.sounds[GameEngine.currentSound].stop();
                            }
                            GameEngine.saveProgress();
                            selectedItem = 2;
                        }
                        break;
                    case 3:
                        if (selectPressed) {
                            GameEngine.hint = 1 - GameEngine.hint;
                            GameEngine.saveProgress();
                        }
                        break;
                    case 4:
                        if (selectPressed) {
                            returnCode = -1;
                            running = false;
                        }
                        break;
                }
                break;
            case 11:
                // Help opened from the pause menu returns to it at the item it came from.
                if ((selectPressed) || (backPressed)) {
                    setMenu(pauseItems, previousItem, 10);
                }
                break;
            case 21:
                // Confirming the intro releases play: introPending 0 and clearSelected true let
                // run update the level and take input.
                if (selectPressed) {
                    introPending = 0;
                    lastKeyPress = 0;
                    clearSelected = true;
                    showPlayer = true;
                    showMenu = false;
                }
                break;
        }

        selectPressed = false;
        backPressed = false;

        lastKeyPress = 0;
        lastKeyCode = 0;
    }

    /**
     * Turns the held key into menu actions; only keyState 1 acts. A call with repeatCount 0
     * handles lastKeyPress and lastKeyCode and sets the counter to 1; later calls count up to
     * repeatDelay and reset it to 0. The next action comes four calls after the first, then every
     * two, until release resets the counter and delay.
     */
    private void updateKeyRepeat() {
        if (keyState == 1) {
            if (repeatCount == 0) {
                repeatCount += 1;
                switch (lastKeyPress) {
                    case 1:
                        if (menuMode == 0) {
                            // Moving restarts the highlight pulse at 56.
                            arrowBalance = 56;
                            selectedItem -= 1;
                            if (selectedItem < 0) {
                                selectedItem = 0;
                            }
                            // The visible window follows the selection, scrolling up when the
                            // selection moves above it.
                            if (selectedItem < scrollOffset) {
                                scrollOffset -= 1;
                            }
                        } else if ((menuMode == 1) &&
                                (selectedItem > 0)) {
                            --selectedItem;
                        }

                        break;
                    case 6:
                        if (menuMode == 0) {
                            arrowBalance = 56;
                            selectedItem += 1;
                            if (selectedItem >= menuItems.length) {
                                selectedItem = (menuItems.length - 1);
                            }
                            if (selectedItem >= scrollOffset + numVisibleItems) {
                                ++scrollOffset;
                            }
                        } else if ((menuMode == 1) &&
                                (selectedItem < lineCount - menuMaxItems)) {
                            ++selectedItem;
                        }
                }

                // -6, 8 and 53 count as select, -7 and -5 as back. lastKeyCode keeps the raw code,
                // so -5 acts as back here even though lastKeyPress holds 8 for it.
                switch (lastKeyCode) {
                    case -6:
                    case 8:
                    case 53:
                        selectPressed = true;

                        break;
                    case -7:
                    case -5:
                        backPressed = true;
                }
            } else {
                ++repeatCount;
                if (repeatCount >= repeatDelay) {
                    repeatCount = 0;
                    if (repeatDelay == 4) {
                        repeatDelay = 2;
                    }
                }
            }
        } else if (keyState == 0) {
            repeatCount = 0;
            repeatDelay = 4;
        }
    }

    /**
     * Switches to list paramArrayOfByte in state paramInt2 with item paramInt1 selected, saving
     * the old selection in previousItem for the way back. Beyond the first window, the window
     * starts at the selection but no later than length minus numVisibleItems: 8 rows with
     * selection 6 give min(6, 3) = 3, showing rows 3 to 7.
     */
    private void setMenu(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        currentFont = GameEngine.largeFont;
        previousItem = selectedItem;
        menuState = paramInt2;
        selectedItem = paramInt1;
        if (selectedItem >= numVisibleItems) {
            scrollOffset = (paramInt1 >= paramArrayOfByte.length - numVisibleItems ? paramArrayOfByte.length - numVisibleItems : paramInt1);
        } else {
            scrollOffset = 0;
        }
        menuYPos = 41;
        menuItems = paramArrayOfByte;
        selectPressed = false;
        menuMode = 0;
    }

    /**
     * Draws the visible window of items 10 pixels apart from menuYPos + 16, the selected one
     * pulsing, plus headers for the retry and quit lists; scratch keeps the top y for the stage
     * marks and scroll arrows.
     */
    private void drawMenuItems(Graphics paramGraphics, int paramInt1, int paramInt2, Font paramFont) {
        paramInt1 += 16;
        scratch = paramInt1;
        // arrowBalance runs 0 to 60 in steps of 4, a 16-frame pulse.
        arrowBalance += 4;
        if (arrowBalance >= 64) {
            arrowBalance = 0;
        }
        for (int i = scrollOffset; i < (menuItems.length < numVisibleItems ? menuItems.length : numVisibleItems + scrollOffset); i++) {
            if (menuItems[i] == 5) {
                GameEngine.texts[55] = GameEngine.texts[10 + GameEngine.soundMode];
            } else if (menuItems[i] == 49) {
                GameEngine.texts[55] = GameEngine.texts[49 + GameEngine.hint];
            } else {
                GameEngine.texts[55] = GameEngine.texts[menuItems[i]];
            }
            if (i != paramInt2) {
                GameEngine.drawStringCentered(paramGraphics, GameEngine.texts[55], 1052688, 2102272, paramInt1, paramFont, false);
            } else if (arrowBalance < 32) {
                GameEngine.drawStringCentered(paramGraphics, GameEngine.texts[55], 2918946 + (arrowBalance << 8 & 0xFF00) + (arrowBalance << 16 & 0xFF0000), 2102272, paramInt1, paramFont, true);
            } else {
                GameEngine.drawStringCentered(paramGraphics, GameEngine.texts[55], 2918946 + (64 - arrowBalance << 8 & 0xFF00) + (64 - arrowBalance << 15 & 0xFF0000), 2102272, paramInt1, paramFont, true);
            }

            paramInt1 += 10;
        }

        // The headers sit at menuYPos itself, above the first item at menuYPos + 16.
        if (menuItems == retryItems) {
            GameEngine.drawStringCentered(paramGraphics, GameEngine.texts[44], 1052688, 2102272, menuYPos, paramFont, false);
        } else if (menuItems == quitItems) {
            GameEngine.drawStringCentered(paramGraphics, GameEngine.texts[47], 16711680, 2102272, menuYPos - 10, paramFont, false);
            GameEngine.texts[55] = (GameEngine.texts[48] + GameEngine.lives);

            GameEngine.drawStringCentered(paramGraphics, GameEngine.texts[55], 1052688, 2102272, menuYPos, paramFont, false);
        }

        if (menuItems == optionItems) {
            GameEngine.drawText(GameEngine.largeFont, paramGraphics, GameEngine.texts[8], -256, 0, 6, 103, false);
            GameEngine.drawStringRight(paramGraphics, GameEngine.texts[43], -256, 0, 103);
            for (int i = scrollOffset; i < (menuItems.length < numVisibleItems ? menuItems.length : numVisibleItems + scrollOffset); i++) {
                // Each visible stage row gets frame 56 when all flags of stage saveSlot - i are
                // set, else 55, at x 12 beside its text.
                GameEngine.drawFrame(directGraphics, 0, GameEngine.allStageFlagsSet(GameEngine.saveSlot - i) ? 56 : 55, 12, scratch + (i - scrollOffset) * 10);
            }
        }

        // Scroll arrows blink on even frames; for the down arrow scratch moves to numVisibleItems
        // * 11 below the top.
        if ((animFrame & 1) == 0) {
            if (scrollOffset > 0) {
                GameEngine.drawFrame(directGraphics, 0, 1, 59, scratch - 7);
            }
            if (scrollOffset < menuItems.length - numVisibleItems) {
                scratch += numVisibleItems * 11;
                GameEngine.drawFrame(directGraphics, 0, 2, 59, scratch - 5);
            }
        }
    }

    /**
     * Draws up to paramInt2 lines of entry paramByte starting at line selectedItem, 10 pixels
     * apart from paramInt1 + 16, with blinking scroll arrows and a blinking footer: texts[9] when
     * paramBoolean1 is set, else texts[8] when paramBoolean2 is set.
     */
    private void drawTextBlock(Graphics paramGraphics, byte paramByte, int paramInt1, boolean paramBoolean1, int paramInt2, boolean paramBoolean2) {
        paramInt1 += 16;
        scratch = paramInt1;
        int i = 0;
        int j = 0;
        // text entries begin with one marker character and separate lines with '|'
        String str2 = GameEngine.texts[paramByte].substring(1, GameEngine.texts[paramByte].length());
        int m;
        // Only segments ended by '|' are drawn, which matches lineCount as setNewText counts it.
        while ((m = str2.indexOf("|", j)) != -1) {
            String str1 = str2.substring(j, m);
            j = m + 1;
            if (i >= selectedItem) {
                GameEngine.drawStringCentered(paramGraphics, str1, 1052688, 2102272, paramInt1, GameEngine.largeFont, false);
                paramInt1 += 10;
            }
            i++;
            if (i >= selectedItem + paramInt2) {
                break;
            }
        }
        if ((animFrame & 1) == 0) {
            if (selectedItem != 0) {
                GameEngine.drawFrame(directGraphics, 0, 1, 64, scratch - 5);
            }
            if (selectedItem + paramInt2 < lineCount) {
                GameEngine.drawFrame(directGraphics, 0, 2, 64, scratch + paramInt2 * 10);
            }
        }
        if ((paramBoolean1) && ((animFrame & 1) == 0)) {
            GameEngine.drawText(GameEngine.largeFont, paramGraphics, GameEngine.texts[9], -256, 0, 6, 102, false);
        } else if ((paramBoolean2) && ((animFrame & 1) == 0)) {
            GameEngine.drawText(GameEngine.largeFont, paramGraphics, GameEngine.texts[8], -256, 0, 6, 102, false);
        }
    }

    /**
     * Switches the shared menu to text mode on entry paramByte in state paramInt, scrolled to the
     * top. Entry 55 is rewrapped to 108 pixels and the result replaces texts[55]; lineCount is the
     * number of '|' after the first character.
     */
    public static void setNewText(byte paramByte, int paramInt) {
        previousItem = selectedItem;
        menuMode = 1;
        menuState = paramInt;
        textId = paramByte;
        selectedItem = 0;
        lineCount = 0;
        if (paramByte == 55) {
            GameEngine.texts[paramByte] = GameEngine.wrapText(GameEngine.texts[paramByte], GameEngine.largeFont, 108);
        }
        String str = GameEngine.texts[paramByte].substring(1, GameEngine.texts[paramByte].length());
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '|') {
                lineCount += 1;
            }
        }
        showMenu = true;
        selectPressed = false;
    }

    /**
     * lastKeyCode keeps the raw code; lastKeyPress becomes the UP, DOWN, LEFT or RIGHT game action
     * (1, 6, 2, 5) when the key has one, except the '5' key (53), which stays 53.
     */
    protected void handleKeyCode(int paramInt) {
        lastKeyPress = paramInt;
        lastKeyCode = paramInt;
        if (lastKeyPress != 53) {
            switch (getGameAction(paramInt)) {
                case 1:
                    lastKeyPress = 1;
                    break;
                case 6:
                    lastKeyPress = 6;
                    break;
                case 2:
                    lastKeyPress = 2;
                    break;
                case 5:
                    lastKeyPress = 5;
            }

        }

        // A remaining -5 is stored as 8, the value state 20 accepts.
        if (lastKeyPress == -5) {
            lastKeyPress = 8;
        }
    }

    /**
     * keyState 1 lets both updateKeyRepeat and processInput act; the 2 from keyRepeated is
     * accepted only by processInput.
     */
    protected void keyPressed(int paramInt) {
        handleKeyCode(paramInt);
        keyState = 1;
    }

    /**
     * Release clears both codes so nothing acts after the key is let go.
     */
    protected void keyReleased(int paramInt) {
        lastKeyPress = 0;
        lastKeyCode = 0;
        keyState = 0;
    }

    protected void keyRepeated(int paramInt) {
        handleKeyCode(paramInt);
        keyState = 2;
    }

    /**
     * During play the -6 key opens the pause menu unless a message countdown runs (messageCount
     * other than -1); the codes are cleared either way so it acts once.
     */
    public void processInput() {
        if ((keyState == 1) || (keyState == 2)) {
            switch (lastKeyCode) {
                case -6:
                    if (messageCount == -1) {
                        beginRound();
                    }
                    lastKeyCode = 0;
                    lastKeyPress = 0;
                    break;
            }
        }
    }

    /**
     * frameStart is the deadline for the current frame. When early, the thread sleeps until it and
     * the next deadline is frameMillis later; when late, the deadline restarts frameMillis from
     * now without sleeping. Example: now 1000 and deadline 1050 sleep 50 ms and set the deadline
     * to 1133.
     */
    private void limitFrameRate() {
        long lastFrame = frameCount;
        frameCount = System.currentTimeMillis();
        // Equal timestamps are skipped to avoid dividing by zero; fps is whole frames per second
        // from the last gap.
        if (lastFrame != frameCount) {
            fps = (1000 / (int) (frameCount - lastFrame));
        }

        // the time-trial countdown does not run while a menu or message is shown
        if ((timeTrial) && ((finished) || (showMenu) || (introPending != 0))) {
            // Moving the deadline by the elapsed time keeps the remaining time unchanged.
            timerCount += frameCount - lastFrame;
        }
        try {
            if (frameStart > frameCount) {
                synchronized (this) {
                    Thread.sleep(frameStart - frameCount);
                    frameStart += frameMillis;
                }
            } else {
                frameStart = (frameCount + frameMillis);
            }
        } catch (InterruptedException localInterruptedException) {
        }
        // cycleTick wraps to 0 after framesPerCycle frames; animFrame only grows and is read
        // through % and bit tests.
        cycleTick += 1;
        animFrame += 1;
        if (cycleTick == framesPerCycle) {
            cycleTick = 0;
        }
    }

    private final MHJR midlet;

    private final Display display;

    public static DirectGraphics directGraphics;
    public static Graphics screenGraphics;
    public static int returnCode;
    public static boolean paintScheduled = false;
    public static boolean flushRequested = false;
    /**
     * Halts camera and play updates; set by beginRound and when a time trial runs out.
     */
    public static boolean finished = false;
    public static boolean timeTrial = false;
    public static boolean repaintPending = false;
    private boolean running = false;
    private boolean suspended = false;
    /**
     * This and the menu fields below are static, shared by every instance and by the static
     * setNewText.
     */
    private static boolean showMenu = false;
    public static boolean signPrompt = false;
    /**
     * Frame countdown for a message or the quit prompt; run decrements it only while above 0.
     */
    public static short messageCount;
    public static boolean showMessage;
    public static boolean quitPrompt;
    public static boolean clearSelected;
    public static boolean finaleStarted;
    public static boolean finaleEnding;
    public static boolean showNotice;
    public static boolean showPlayer;
    public static short resultIcon;
    private static int menuState;
    private static int selectedItem;
    private static int scrollOffset;
    private static int numVisibleItems;
    private static int menuCase;
    private static int previousItem;
    private static int menuYPos;
    private static int lineCount;
    private static int menuMaxItems;
    private static boolean selectPressed;
    private static boolean backPressed;
    private static int menuMode;
    private static byte[] menuItems;
    private static byte[] returnMenuItems;
    private static byte[] optionItems;
    private static byte textId;
    public long startMsg;
    private short[] backgroundPixels;
    public static Sprite cameraTarget;
    protected boolean drawDone = false;
    /**
     * Nonzero while the intro panel is up, which holds back play.
     */
    private byte introPending;
    private byte introTextId;
    private Font currentFont;
    protected volatile boolean isVisible;
    /**
     * Season per stage: 0 draws the scrolling band and loads the spring level, 1 the sliding
     * pattern and the summer level.
     */
    private final byte[] seasonTable = {0, 0, 1, 0, 1, 0, 1, 1};
    private static byte season;
    private static boolean splashMode;
    private static long splashTime;
    private short[] titlePixels;
    private short[] splashPixels;
    public static byte launchMode;
    private final int frameMillis;
    private final int framesPerCycle;
    long timeBase;
    /**
     * Reused as an x position in paint and drawPanelIcons and as the energy frame index.
     */
    private int index;
    private int rowY;
    private int savedHint;
    private static int pauseMsgTimer = 0;
    /**
     * Animation step of the message panel; drawPanelIcons and drawCollectedCount reveal items as
     * it grows.
     */
    private static int messageStep = 0;
    private final byte[] stageFlags;
    private long timerCount;
    private long frameCount;
    private long frameStart;
    public static int fps;
    public static int cycleTick;
    public static int animFrame;
    private byte[] mainMenuItems;
    private byte[] altMenuItems;
    private byte[] pauseItems;
    private byte[] retryItems;
    private byte[] quitItems;
    /**
     * Counter and current wait length for key repeat in updateKeyRepeat.
     */
    private static int repeatCount = 0;
    private static int repeatDelay = 4;
    /**
     * Highlight pulse phase, 0 to 60.
     */
    private static int arrowBalance = 0;
    /**
     * Shared scratch: a y position in the draw helpers and the saved sound mode in the reset
     * handlers.
     */
    private int scratch;
    protected int exitCode;
    public static int lastKeyCode;
    public static int lastKeyPress;
    /**
     * 0 released, 1 pressed, 2 repeating.
     */
    public static int keyState = 0;
    public static int keylessTicks;
}

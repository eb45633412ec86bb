/*
 * Drives the running MIDlet's menus by sending key events to its display, and reads back the
 * menu's item list, cursor, menu state and text id from GameScreen's private statics by
 * reflection, and the settings from GameEngine. The tests run in name order, and each starts from
 * the screen the one before it left. The first starts the MIDlet with no record stores, so there
 * is no saved game. d_ saves a game in progress, which f_ continues, and g_ selects the last title
 * item and waits until the MIDlet's code has left every thread.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus of the MIDlet as it runs, keys pressed through the display. The MIDlet starts in the
 * first test and ends in the last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Key codes as the emulated device delivers them to keyPressed; the up key, -1, appears below
     * as a bare number.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, DOWN = -2;

    /**
     * Reads the private static menuItems array at the moment of the call, so a menu rebuilt since
     * the last call shows its new items. Each byte is a text id: the hints item, 49, is read
     * elsewhere as texts[49 + hint].
     */
    static byte[] items() throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("menuItems");
        f.setAccessible(true);
        return (byte[]) f.get(null);
    }

    /** Moves the cursor down to an item of the menu that is up, and selects it. */
    static void choose(int item) throws Exception {
        // The cursor only moves down here, so it must start at or above the item. selectedItem is
        // read again after each press, because Host.press returns only after the game has run with
        // the key down.
        while (Host.get("selectedItem") < item) {
            Host.press(DOWN);
        }
        Host.press(SOFT_LEFT);
    }

    @Test
    public void a_startShowsLoadingThenSplashThenTheTitleMenu() throws Exception {
        // Clearing the stores first means no game is saved, so the title menu has no Continue
        // item. Its list starts with 2 here, and with 3 once d_ has saved a game.
        Host.clearRecords();
        Host.start();
        // Read straight after start, before the splash, while the form still shows the loading
        // text.
        assertTrue(((StringItem) MHJR.form.get(0)).getText().endsWith("Loading..."));
        assertTrue(Host.until(() -> MHJR.stage == 0 && Host.screen() != null));
        assertTrue(Host.until(() -> MHJR.stage == 1));
        Host.screen();
        // These six items are the title menu with no game in progress; d_ checks the same list
        // with 3 added at the front.
        assertArrayEquals(new byte[] {2, 4, 5, 49, 7, 9}, items());
        int[] pixel = new int[1];
        // Samples one pixel of the emulated display. The mask keeps only the top four bits of each
        // colour channel, so small shifts in the colour still match.
        assertTrue(Host.until(() -> {                   // the title image
            Host.display.getDisplayImage().getRGB(pixel, 0, 1, 60, 30, 1, 1);
            return (pixel[0] & 0xF0F0F0) == 0xF0E0A0;
        }));
    }

    @Test
    public void b_helpAndAboutPagesScrollAndGoBack() throws Exception {
        // Item 1 opens the page in menuState 2 with text 14.
        choose(1);
        assertTrue(Host.until(() -> Host.get("menuState") == 2 && Host.get("textId") == 14));
        // On a page, DOWN scrolls it, and selectedItem counts the position, here from 0 to 1.
        Host.press(DOWN);
        assertEquals(1, Host.get("selectedItem"));
        Host.press(SOFT_RIGHT);
        assertTrue(Host.until(() -> Host.get("menuState") == 0));

        // Item 4 opens the page in menuState 4 with text 55.
        choose(4);
        assertTrue(Host.until(() -> Host.get("menuState") == 4 && Host.get("textId") == 55));
        // Text 55 ends with the MIDlet-Version that Host's properties give as "1.0.0", so the page
        // must build that text from the app property.
        assertTrue(GameEngine.texts[55].endsWith("|v1.0.0|"));
        Host.press(SOFT_RIGHT);
        // Going back restores the cursor to the item the page was opened from.
        assertTrue(Host.until(() -> Host.get("menuState") == 0 && Host.get("selectedItem") == 4));
    }

    @Test
    public void c_soundAndHintToggleAndStayAfterARestart() throws Exception {
        // Two presses of up move the cursor from item 4, where b_ left it, to item 2, which
        // toggles the sound.
        Host.press(-1);
        Host.press(-1);
        Host.press(SOFT_LEFT);
        assertEquals(1, GameEngine.soundMode);
        // soundMode 1 picks text 10 + 1 = 11.
        assertEquals("Sound off", GameEngine.texts[10 + GameEngine.soundMode]);
        choose(3);
        assertEquals(1, GameEngine.hint);
        assertEquals("Hints off", GameEngine.texts[49 + GameEngine.hint]);
        GameEngine.resetState();         // as a new start finds them
        // After resetState, loadProgress reads back 1 for both, so choosing the toggles wrote them
        // to the record store.
        GameEngine.loadProgress();
        assertEquals(1, GameEngine.soundMode);
        assertEquals(1, GameEngine.hint);
    }

    @Test
    public void d_newGameOverAGameInProgressAsksFirst() throws Exception {
        while (Host.get("selectedItem") > 0) {
            Host.press(-1);
        }
        GameScreen title = Host.screen();
        // With no game saved, the first item starts play at once, with no question first.
        Host.press(SOFT_LEFT);           // New game, none in progress: it starts at once
        Host.next(title);
        assertEquals(2, MHJR.stage);
        assertTrue(GameEngine.fullGame);
        // These values stand for a game that has got as far as stage 4; finishing with -1 saves
        // them on the way back to the title.
        GameEngine.stageIndex = 3;
        GameEngine.saveSlot = 3;
        title = Host.finish(-1);         // back at the title, the game saved
        // With a game saved, the Continue item, 3, comes first, and every other item moves down
        // one place, so New game is now item 1.
        assertArrayEquals(new byte[] {3, 2, 4, 5, 49, 7, 9}, items());
        choose(1);
        // menuState 6 is the question shown before a new game replaces the saved one.
        assertEquals(6, Host.get("menuState"));
        choose(1);                       // No
        assertTrue(Host.until(() -> Host.get("menuState") == 0));
        // Answering No leaves the saved progress as it was.
        assertEquals(3, GameEngine.saveSlot);
        Host.press(SOFT_LEFT);
        assertEquals(6, Host.get("menuState"));
        assertEquals(1, Host.get("selectedItem"));   // No comes first
        // Up moves from No (item 1) to Yes (item 0).
        Host.press(-1);
        Host.press(SOFT_LEFT);           // Yes
        Host.next(title);
        assertEquals(2, MHJR.stage);
        // Yes starts a fresh game at stage 0 with no further stages open, but the sound setting
        // from c_ stays.
        assertEquals(0, GameEngine.stageIndex);
        assertEquals(0, GameEngine.saveSlot);
        assertEquals(1, GameEngine.soundMode);
    }

    @Test
    public void e_pauseMenuResumesHelpsTogglesAndQuits() throws Exception {
        // The first press ends the stage intro, and the second opens the pause menu, menuState 10.
        // GameScreen.finished is set while that menu is up.
        Host.press(SOFT_LEFT);           // past the intro
        Host.press(SOFT_LEFT);
        assertTrue(Host.until(() -> Host.get("menuState") == 10 && GameScreen.finished));
        Host.press(SOFT_LEFT);           // Resume
        assertTrue(Host.until(() -> !GameScreen.finished));
        Host.press(SOFT_LEFT);
        // The pause menu's item 1 shows the same page as the title's help item, text 14, but in
        // menuState 11.
        choose(1);
        assertTrue(Host.until(() -> Host.get("menuState") == 11 && Host.get("textId") == 14));
        Host.press(SOFT_RIGHT);
        assertTrue(Host.until(() -> Host.get("menuState") == 10 && Host.get("selectedItem") == 1));
        choose(2);
        // Item 2 toggles the sound back from the 1 that c_ left.
        assertEquals(0, GameEngine.soundMode);
        choose(3);
        assertEquals(1, GameEngine.hint);   // the new game had set it back to 0
        GameScreen play = Host.screen();
        choose(4);                       // Quit
        // Host.next waits for the play screen to give way before the stage is checked.
        Host.next(play);
        assertEquals(1, MHJR.stage);
    }

    @Test
    public void f_continueOpensTheStageListAndAnyOpenStagePlays() throws Exception {
        // A saveSlot of 2 opens three stages, so the stage list has three entries.
        Host.finish(-1);                 // into the game, three stages open, and back
        GameEngine.saveSlot = 2;
        Host.finish(-1);
        assertEquals(0, Host.get("selectedItem"));
        Host.press(SOFT_LEFT);           // Continue
        assertTrue(Host.until(() -> Host.get("menuState") == 5));
        // The list runs from the highest open stage down, so the entry at index 1 is stage 2, and
        // selecting it sets stageIndex 1.
        assertArrayEquals(new byte[] {58, 57, 56}, items());   // Stage 3, 2, 1
        GameScreen list = Host.screen();
        choose(1);
        Host.next(list);
        assertEquals(2, MHJR.stage);
        assertEquals(1, GameEngine.stageIndex);
        // Returns to the title so that g_ finds its seven items.
        Host.finish(-1);
    }

    @Test
    public void g_exitEndsTheMidlet() throws Exception {
        // Seven items mean Continue is present, so the last item is at index 6.
        assertEquals(7, items().length);
        while (Host.get("selectedItem") < 6) {
            Host.press(DOWN);
        }
        Host.key(SOFT_LEFT, true);       // the MIDlet ends with the key still down
        // The wait passes once no thread has a frame in class MHJR, that is, once the MIDlet's own
        // code has returned everywhere.
        assertTrue(Host.until(() -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().equals("MHJR")) {
                        return false;
                    }
                }
            }
            return true;
        }));
    }
}

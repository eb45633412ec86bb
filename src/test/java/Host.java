import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Boots MicroEmulator's default device in this JVM, without a window, with RMS in memory. */
final class Host {
    static NoUiDisplayComponent display;
    static MemoryRecordStoreManager records;
    static final Hashtable<String, String> properties = new Hashtable<String, String>();

    static synchronized void boot() throws Exception {
        if (display != null) {
            return;
        }
        display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, Host.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        records = new MemoryRecordStoreManager();
        properties.put("MIDlet-Version", "1.0.0");
        MicroEmulator emulator = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return records; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return properties.get(key); }
            public InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext context) { }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        };
        records.init(emulator);
        MIDletBridge.setMicroEmulator(emulator);
    }

    static MHJR midlet;

    /** Starts the MIDlet as the emulator does, and waits for its title menu (MHJR.stage 1). */
    static MHJR start() throws Exception {
        boot();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = new MHJR();
        MIDletBridge.setThreadMIDletContext(null);
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        return midlet;
    }

    static final Hashtable<String, byte[]> extra = new Hashtable<String, byte[]>();

    /**
     * Builds the MIDlet without starting it, so the shipped resources are loaded but no game runs;
     * files put in extra are served beside them.
     */
    static MHJR load() throws Exception {
        boot();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = new MHJR() {
            public InputStream getResource(String name) {
                byte[] data = extra.get(name);
                return data != null ? new java.io.ByteArrayInputStream(data) : super.getResource(name);
            }
        };
        MIDletBridge.setThreadMIDletContext(null);
        return midlet;
    }

    /** Starts the MIDlet once and waits past its splash screen. */
    static GameScreen started() throws Exception {
        boot();
        if (midlet == null) {
            start();
            until(() -> MHJR.stage != 0);
        }
        return screen();
    }

    /**
     * Ends the screen that is up as its own message countdown does, with the given result code,
     * and returns the screen that the MIDlet's loop shows next.
     */
    static GameScreen finish(int code) throws InterruptedException {
        GameScreen old = screen();
        GameScreen.returnCode = code;
        GameScreen.messageCount = 1;
        GameScreen.showMessage = true;
        return next(old);
    }

    /**
     * Goes to the title menu, saves a fresh game at the given stage (with the given stages
     * unlocked), and plays it: past the stage's intro, with the player on the ground.
     */
    static GameScreen begin(int stage, int unlocked) throws Exception {
        started();
        while (MHJR.stage != 1 && MHJR.stage != 3) {
            finish(-2);
        }
        GameEngine.resetState();
        GameEngine.unlockFlag = 1;
        GameEngine.stageIndex = stage;
        GameEngine.saveSlot = unlocked;
        GameEngine.saveProgress();
        GameScreen play = finish(-1);
        press(-6);
        for (int i = 0; i < 40 && (GameEngine.activePlayer.flags & 2) == 0; i++) {
            Thread.sleep(50);
        }
        return play;
    }

    /**
     * Puts the player at a map cell, as a respawn does, so the objects in view come up, and waits
     * until a frame has brought them up and the player stands again.
     */
    static void teleport(int column, int row) throws Exception {
        PlayerSprite player = GameEngine.activePlayer;
        player.posX = (column * 12 + 6) << 4;
        player.posY = (row * 12 + 6) << 4;
        player.pixelX = player.posX >> 4;
        player.pixelY = player.posY >> 4;
        GameEngine.screen.updateCamera(player, true);
        GameScreen.flushRequested = true;
        until(() -> !GameScreen.flushRequested);
        int frame = GameScreen.animFrame;
        until(() -> GameScreen.animFrame - frame >= 2 && player.mode == 0 && (player.flags & 2) != 0);
    }

    /** A private static int of GameScreen, such as menuState. */
    static int get(String field) throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** The live sprite of an object type in one of the map's pools, or null. */
    static Sprite object(String pool, int type) throws Exception {
        for (Sprite sprite : pool(pool)) {
            if (sprite.active && sprite.objectType == type) {
                return sprite;
            }
        }
        return null;
    }

    static Sprite[] pool(String pool) throws Exception {
        java.lang.reflect.Field f = LevelMap.class.getDeclaredField(pool);
        f.setAccessible(true);
        return (Sprite[]) f.get(GameEngine.screen);
    }

    /** Holds a key until the condition holds, at most about six seconds. */
    static boolean holdUntil(int code, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        key(code, false);
        Thread.sleep(100);
        key(code, true);
        try {
            for (int i = 0; i < 120; i++) {
                if (condition.call()) {
                    return true;
                }
                Thread.sleep(50);
            }
            return false;
        } finally {
            key(code, false);
            Thread.sleep(120);
        }
    }

    /** Waits for a condition of the game, at most about ten seconds. */
    static boolean until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        return until(10, condition);
    }

    /** Waits for a condition of the game, at most about the given seconds. */
    static boolean until(int seconds, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < seconds * 20; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Waits until a screen of the game is up and has painted, and returns it. */
    static GameScreen screen() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Object current = javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
            if (current instanceof GameScreen && ((GameScreen) current).isVisible && GameScreen.paintScheduled) {
                return (GameScreen) current;
            }
            Thread.sleep(50);
        }
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            System.err.println(e.getKey() + " " + java.util.Arrays.toString(e.getValue()).replace(", ", "\n  "));
        }
        throw new AssertionError("no screen came up");
    }

    /** Waits until the screen that is up now has gone and the next one has come. */
    static GameScreen next(GameScreen old) throws InterruptedException {
        for (int i = 0; i < 300 && javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent() == old; i++) {
            Thread.sleep(50);
        }
        return screen();
    }

    /** Holds a key down for about two frames, then lets it go. */
    static void press(int code) throws InterruptedException {
        hold(code, 180);
    }

    /**
     * A key let go while the loading form was up never reached the screen, which then takes the
     * next press for a held key: the finger is lifted first, a frame before the press. The key is
     * let go once the given time has passed and a whole frame of the game has run with it down
     * (animFrame counts up as a frame begins), or about two seconds with no frame at all.
     */
    static void hold(int code, int millis) throws InterruptedException {
        key(code, false);
        Thread.sleep(100);
        int frame = GameScreen.animFrame;
        key(code, true);
        Thread.sleep(millis);
        for (int i = 0; i < 100 && GameScreen.animFrame - frame < 2; i++) {
            Thread.sleep(20);
        }
        key(code, false);
        Thread.sleep(120);
    }

    static void key(int code, boolean down) {
        if (down) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        } else {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        }
    }

    /** Drops every record store, as a first start would find them. */
    static void clearRecords() throws Exception {
        boot();
        String[] names = records.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            records.deleteRecordStore(names[i]);
        }
    }
}

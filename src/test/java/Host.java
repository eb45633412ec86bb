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

    /** Waits until a screen of the game is up and has painted, and returns it. */
    static GameScreen screen() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Object current = javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
            if (current instanceof GameScreen && ((GameScreen) current).isVisible && GameScreen.paintScheduled) {
                return (GameScreen) current;
            }
            Thread.sleep(50);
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
     * next press for a held key: the finger is lifted first, a frame before the press.
     */
    static void hold(int code, int millis) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        Thread.sleep(100);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        Thread.sleep(120);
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

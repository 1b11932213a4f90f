/*
 * Runs each test class inside MicroEmulator. The emulator is booted once per JVM, with a display
 * that draws nothing, record stores kept in memory and a resizable 240 by 320 device. Every test
 * class is loaded through a shared MIDletClassLoader, so the tests and the game read the same
 * static state. The first class to be loaded triggers boot, which builds the emulator context and
 * the loader, then creates the CMIDlet. GameTest calls startMidlet before each test, and it
 * creates a new CMIDlet only after the previous one has been destroyed, as in the exit test.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;

/**
 * Runs a test class inside MicroEmulator, booted as its Headless launcher does, with the class
 * loaded through a MIDlet class loader so that the game's resource lookups work.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {

    /**
     * Null until the first boot. After that it stays shared by every test class for the rest of
     * the JVM.
     */
    static MIDletClassLoader loader;

    public MidletRunner(Class<?> klass) throws InitializationError {
        // JUnit is handed the class as the MIDlet loader resolves it. Its references to GameCanvas
        // and the other game classes then reach the copies that the emulator's MIDlet uses.
        super(load(klass));
    }

    static Class<?> load(Class<?> klass) throws InitializationError {
        try {
            if (loader == null) {
                // Only the first test class's name is added as an application class. Later classes
                // go through the loader that already exists.
                boot(klass.getName());
            }
            return loader.loadClass(klass.getName());
        } catch (Exception e) {
            // Any failure to boot or load makes JUnit report this class as failing to initialise,
            // not as a test failure.
            throw new InitializationError(e);
        }
    }

    /** Whether the host was told that the MIDlet ended. */
    public static boolean destroyed(MIDlet midlet) {
        // MicroEmulator drops a MIDlet's context once it has been told that the MIDlet ended, so a
        // null context means destroyed.
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    static void boot(String testClass) throws Exception {
        // Supplies the headless display and the J2SE input, device display and fonts that the
        // emulator asks for. Platform requests are always refused.
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent display = new NoUiDisplayComponent();
            InputMethod inputMethod = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources are looked up through the running MIDlet's class, so names resolve
                // through the MIDlet class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context) {
            {
                // the MIDlet's properties, as the JAD beside the jar gives them
                jad = new JadProperties();
                // The path is relative to the working directory. If the JAD has not been built
                // there, the stream fails to open and the class fails to initialise.
                jad.read(new FileInputStream("target/squad.jad"));
            }
        };
        List<String> params = new ArrayList<String>();
        // Record stores kept in memory start empty in each JVM. GameTest also deletes any that are
        // left before each test.
        params.add("--rms");
        params.add("memory");
        params.add("--resizableDevice");
        // The same size as the 240 by 320 image that GameTest paints into.
        params.add("240");
        params.add("320");
        common.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);

        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        // CMIDlet and the test class are loaded by the MIDlet loader itself, not by its parent.
        config.addAppClass("CMIDlet");
        config.addAppClass(testClass);
        loader = new MIDletClassLoader(MidletRunner.class.getClassLoader()) {
            public boolean classLoadByParent(String name) {
                // jdk.: the accessors that reflection generates after many test calls
                return name.startsWith("org.junit.") || name.startsWith("org.hamcrest.") || name.startsWith("jdk.")
                        || name.equals(MidletRunner.class.getName()) || super.classLoadByParent(name);
            }
        };
        loader.configure(config, true);
        loader.disableClassPreporcessing(Injected.class);
        loader.disableClassPreporcessing(MIDletThread.class);
        loader.disableClassPreporcessing(MIDletTimer.class);
        loader.disableClassPreporcessing(MIDletTimerTask.class);
        // Resource loading inside the emulator goes through the same loader as the classes.
        MIDletResourceLoader.classLoader = loader;
        startMidlet();
    }

    /** Creates the MIDlet in a context of its own, as the host does, unless one is running. */
    public static void startMidlet() throws Exception {
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        // Does nothing while the current MIDlet is alive, so tests that do not exit share one
        // MIDlet.
        if (current != null && !destroyed(current)) {
            return;
        }
        // Each new MIDlet gets a fresh context, and the record store manager is set up again for
        // it. The CMIDlet is then created through the MIDlet loader.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        MIDletBridge.setCurrentMIDlet((MIDlet) loader.loadClass("CMIDlet").newInstance());
    }
}

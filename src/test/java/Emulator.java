/**
 * MicroEmulator's headless device, set up once per test JVM: Font, Image and RecordStore need it.
 */
final class Emulator {
    private static boolean started;

    static synchronized void start() {
        // The flag and synchronized make Headless.main run once per JVM, even with test classes
        // starting it at the same time.
        if (!started) {
            org.microemu.app.Headless.main(new String[0]);
            started = true;
        }
    }
}

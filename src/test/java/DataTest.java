/*
 * Reads the resource pack, the record-store save and map m0 through the game's own loaders. It
 * checks that a pack entry spanning two bins reads whole, that a save followed by a load restores
 * every saved field, and map 0's start tile, route tables and blocked tiles.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pack, the save and the map, read by the running MIDlet's own code. */
public class DataTest {
    /**
     * Runs once for the class: the RecordStore and the game's statics need the MIDlet already
     * running.
     */
    @BeforeClass
    public static void game() throws Exception {
        Game.start();
    }

    /**
     * Copies a classpath resource into a byte array one byte at a time, for comparison with what
     * the loader returns.
     */
    private static byte[] read(String name) throws Exception {
        InputStream in = Game.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void anEntryRunsOnIntoTheNextBin() throws Exception {
        String[] index = new String(read("/res-head.bin"), "US-ASCII").split("\r\n");
        int binSize = Integer.parseInt(index[0]);
        byte[] bins = new byte[0];
        for (int i = 2; i < index.length; i += 4) {
            int size = Integer.parseInt(index[i + 1]);
            int bin = Integer.parseInt(index[i + 2]);
            int offset = Integer.parseInt(index[i + 3]);
            // An entry spans bins when it runs past the bin's end. For example, bin size 1000,
            // offset 900 and size 300 give 100 bytes from bin n and 200 from bin n+1.
            if (offset + size > binSize) {
                ByteArrayOutputStream expected = new ByteArrayOutputStream();
                expected.write(read("/bin" + bin), offset, binSize - offset);
                expected.write(read("/bin" + (bin + 1)), 0, size - (binSize - offset));
                // The index must be loaded before readResource can find a name in it.
                Display2.loadIndex("/res-head.bin");
                assertArrayEquals(index[i], expected.toByteArray(), Display2.readResource(index[i]));
                // An unknown name gives null rather than an exception.
                assertNull(Display2.readResource("no such entry"));
                // The first spanning entry is enough; the fail below is reached only if the pack
                // has none.
                return;
            }
        }
        fail("no entry runs into the next bin");
    }

    @Test
    public void saveGameAndLoadSaveRoundTrip() throws Exception {
        // Each saved field gets a value unlike its reset value, so a field that is not written or
        // not read back shows up after the load.
        Display2.hasSave = true;
        Display2.musicOn = 1;
        Display2.hintOn = 0;
        Display2.progress = 2;
        // 0x8103 is negative as a short, so the sign bit must also survive the round trip.
        GameScreen.stateFlags = (short) 0x8103;
        GameScreen.ammo = 300;
        GameScreen.maxAmmo = 7;
        GameScreen.attackLevel = 3;
        GameScreen.bonusActive = true;
        assertTrue(Display2.saveGame());
        // Saving twice and then finding one record proves that the second save rewrote record 1
        // instead of adding a record.
        assertTrue(Display2.saveGame());
        RecordStore rs = RecordStore.openRecordStore("DH", false);
        assertEquals("record 1 is written over", 1, rs.getNumRecords());
        rs.closeRecordStore();
        // Everything is cleared before the load, so each assert below can only pass if loadSave
        // restored that value.
        Display2.resetState();
        GameScreen.stateFlags = 0;
        GameScreen.ammo = 0;
        GameScreen.maxAmmo = 0;
        GameScreen.attackLevel = 0;
        GameScreen.bonusActive = false;
        assertTrue(Display2.loadSave());
        assertTrue(Display2.hasSave);
        assertEquals(1, Display2.musicOn);
        assertEquals(0, Display2.hintOn);
        assertEquals(2, Display2.progress);
        // The stage was never set before the load; loadSave derives it from the saved progress.
        assertEquals("the stage resumes at the progress", 2, GameScreen.stage);
        assertEquals((short) 0x8103, GameScreen.stateFlags);
        assertEquals(300, GameScreen.ammo);
        assertEquals(7, GameScreen.maxAmmo);
        assertEquals(3, GameScreen.attackLevel);
        assertTrue(GameScreen.bonusActive);
    }

    @Test
    public void mapZeroHasItsStartRoutesAndWalls() throws Exception {
        // The stage is set first, before loadMap reads the map.
        GameScreen.stage = 0;
        GameScreen.loadMap("m0");
        assertEquals(3, GameScreen.startTileX);
        assertEquals(2, GameScreen.startTileY);
        assertEquals(3, GameScreen.routeTable[0]);
        assertEquals(4, GameScreen.routeTable[1]);
        // The first route's twelve bytes, exactly as loadMap stores them.
        assertArrayEquals("rows ascending; the start is stored as used", new byte[]{2, 14, 1, 4, 6, 0, 6, 22, 0, 10, 1, 0},
                GameScreen.routes[0]);
        // routeTable is read in steps of two; the values at even indices must rise strictly.
        for (int i = 2; i < GameScreen.routeTable.length; i += 2) {
            assertTrue("columns ascending", GameScreen.routeTable[i] > GameScreen.routeTable[i - 2]);
        }
        // The corner (0, 0) is wall and the start tile (3, 2) is free.
        assertTrue(GameScreen.isBlocked(0, 0));
        assertTrue(GameScreen.isBlocked(24, 2));
        assertFalse(GameScreen.isBlocked(3, 2));
        // Tiles (4, 8) and (5, 8) are the doorway that DoorTest later opens with a key.
        assertTrue("a door blocks until it opens", GameScreen.isBlocked(4, 8));
        assertTrue(GameScreen.isBlocked(5, 8));
        assertTrue("the bottom wall", GameScreen.isBlocked(5, GameScreen.mapHeight - 1));
        // Tiles are 8 pixels wide, so the map's pixel width is its tile width times 8.
        assertEquals(GameScreen.mapWidth * 8, GameScreen.mapPixelWidth);
    }
}

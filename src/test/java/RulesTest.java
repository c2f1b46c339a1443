/*
 * Tests call the canvas's private methods one at a time and check the fields they change. load
 * fixes tick at 100, so every timer is a plain sum: 280 is tick plus 180 and 160 is tick plus 60.
 * Positions map to tiles by shifting right by 4, so tiles are 16 pixels and the map is 11 columns
 * by 128 rows. Per-kind tables such as tileClass and tileOwner are read through the kind index
 * each map cell holds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * The rules the jobs rest on, called on the canvas while it shows the main menu, where no game
 * tick runs. Places are those of mission 1 (m0), as in JobsTest.
 */
public class RulesTest extends GameTest {

    /**
     * Skips squad picking: it writes the three classes and the mission index, then calls
     * startMission directly, leaving the game on the main menu.
     */
    void load(int mission, int... classes) throws Exception {
        skipIntro();
        for (int i = 0; i < 3; i++)
            setAt("squadClass", i, (byte) classes[i]);
        set("missionIndex", (byte) mission);
        call("startMission");
        set("tick", 100);
    }

    void place(int soldier, int x, int y) throws Exception {
        setAt("soldierX", soldier, x);
        setAt("soldierY", soldier, y);
    }

    /**
     * mapTiles holds a kind per cell, indexed [row][col], and the named table gives that kind's
     * class, kind number or owning object.
     */
    int tile(String table, int col, int row) throws Exception {
        return at(table, ((byte[][]) get("mapTiles"))[row][col]);
    }

    int object(int type) throws Exception {
        for (int o = num("objectHead"); o >= 0; o = at("objectNext", o))
            if (at("objectType", o) == type)
                return o;
        return -1;
    }

    @Test
    public void missionFilesFillTheMapAndLeadFromTheStartToTheExit() throws Exception {
        skipIntro();
        PrintStream out = System.out;
        for (int k = 0; k <= 9; k++) {
            for (byte[] row : (byte[][]) get("mapTiles"))
                java.util.Arrays.fill(row, (byte) -1);
            set("missionIndex", (byte) k);
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // startMission reports failures by printing, so output is captured and searched for
            // "Exception"; the finally restores System.out even if the call throws.
            System.setOut(new PrintStream(printed));
            try {
                call("startMission");
            } finally {
                System.setOut(out);
            }
            assertFalse("m" + k + ": " + printed, printed.toString().contains("Exception"));
            int kinds = ((byte[]) get("tileClass")).length;
            assertTrue(kinds < 128);
            for (byte[] row : (byte[][]) get("mapTiles"))
                for (byte t : row)
                    assertTrue("m" + k + " leaves a tile unset", t >= 0 && t < kinds);
            assertArrayEquals(new int[] { 80, 64, 96 },
                new int[] { at("soldierX", 0), at("soldierX", 1), at("soldierX", 2) });
            assertArrayEquals(new int[] { 1984, 2000, 2000 },
                new int[] { at("soldierY", 0), at("soldierY", 1), at("soldierY", 2) });
            assertEquals("m" + k + " has an enemy", 3, num("squadEnd"));
            // Enemy slots start at 3 and follow squadNext until -1; each must lie on the map, with
            // x at most 160 (column 10) and y at most 2032 (row 127).
            for (int e = 3; e >= 0; e = at("squadNext", e))
                assertTrue(at("soldierX", e) <= 160 && at("soldierY", e) <= 2032);

            // The exit can be reached over open ground.
            int exit = object(8);
            // A cell number is row * 11 + column; the leader's start (80,1984) gives row 124 and
            // column 5, the seed below.
            int goal = (at("objectY", exit) >> 4) * 11 + (at("objectX", exit) >> 4);
            boolean[] seen = new boolean[128 * 11];
            ArrayDeque<Integer> todo = new ArrayDeque<>();
            todo.add(124 * 11 + 5);
            while (!todo.isEmpty() && !seen[goal]) {
                int p = todo.poll();
                int r = p / 11, c = p % 11;
                // Class 0 is wall and class 1 is wire, so only classes from 2 up count as open;
                // rows out of range and cells already seen are dropped here rather than when
                // queued.
                if (r < 0 || r > 127 || seen[p] || tile("tileClass", c, r) <= 1)
                    continue;
                seen[p] = true;
                // Columns are bounded before queuing because a step past column 10 would wrap into
                // column 0 of the next row under row * 11 + column.
                if (c > 0)
                    todo.add(p - 1);
                if (c < 10)
                    todo.add(p + 1);
                todo.add(p - 11);
                todo.add(p + 11);
            }
            assertTrue("m" + k + ": the exit is out of reach", seen[goal]);
        }

        set("missionIndex", (byte) 0);
        call("startMission");
        assertEquals("wall", 0, tile("tileClass", 4, 120));
        assertEquals("wire", 1, tile("tileClass", 2, 123));
        assertEquals(4, at("objectType", tile("tileOwner", 2, 123)));
        assertEquals("cover", 2, tile("tileClass", 2, 120));
        assertEquals("water", 3, tile("tileClass", 8, 121));
        assertEquals(28, tile("tileKinds", 8, 121));
        assertEquals("road", 26, tile("tileKinds", 5, 124));
        assertEquals(5, tile("tileClass", 3, 119));
        assertEquals(-1, tile("tileOwner", 3, 119));
        assertEquals("the exit", object(8), tile("tileOwner", 5, 117));
        assertEquals(4, tile("tileClass", 5, 117));
        int structures = 0;
        for (int o = num("objectHead"); o >= 0; o = at("objectNext", o)) {
            // Objects from structureHead on are the blastable structures, of types up to 4; those
            // before it, such as the type-5 pickup and the type-8 exit, are not.
            boolean blastable = o >= num("structureHead");
            assertEquals(blastable, at("objectType", o) <= 4);
            structures += blastable ? 1 : 0;
        }
        assertEquals(5, structures);
    }

    @Test
    public void soldiersStopAtBlockingTilesEdgesAndEachOther() throws Exception {
        load(0, 0, 1, 3);
        place(0, 32, 1984);
        // tryMove returns the pixels actually moved, 0 when blocked; at (32,1984) the wall lies to
        // the left and the wire tile (2,123) lies above.
        assertEquals("wall", 0, call("tryMoveLeft", (byte) 0, 2));
        assertEquals("wire stops all but engineers", 0, call("tryMoveUp", (byte) 0, 2));
        // Direction numbers follow the keypad digit less one: 0 up-left, 1 up, 2 up-right, 3 left,
        // 5 right, 6 to 8 along the bottom. Up-right has its up part blocked, so he slides right 2
        // pixels to x 34 and faces 5.
        assertEquals(true, call("stepSoldier", (byte) 0, (byte) 2));
        assertEquals("a blocked diagonal slides along", 34, at("soldierX", 0));
        assertEquals(5, at("soldierDir", 0));
        place(0, 32, 1984);
        assertEquals(false, call("stepSoldier", (byte) 0, (byte) 0));
        assertEquals(32, at("soldierX", 0));

        place(0, 160, 1984);
        assertEquals("map edge", 0, call("tryMoveRight", (byte) 0, 2));
        place(0, 80, 1);
        // From y 1 only one pixel is left above the map top, so a move of 2 is cut to 1.
        assertEquals(1, call("tryMoveUp", (byte) 0, 2));

        place(0, 80, 1984);
        place(1, 80, 1967);
        // Soldier 1 is 17 pixels above, so only 1 pixel is allowed, keeping a 16-pixel gap; moved
        // to x 96, he is no longer in the way.
        assertEquals("the gap to the soldier ahead", 1, call("tryMoveUp", (byte) 0, 2));
        place(1, 96, 1967);
        assertEquals(2, call("tryMoveUp", (byte) 0, 2));

        place(0, 128, 1936);
        call("stepSoldier", (byte) 0, (byte) 1);
        // (128,1936) is column 8, row 121, the water tile checked earlier, so a step of 2 becomes
        // 1; at x 112, column 7, the full 2 is taken.
        assertEquals("water slows to a pixel", 1935, at("soldierY", 0));
        place(0, 112, 1936);
        call("stepSoldier", (byte) 0, (byte) 1);
        assertEquals(1934, at("soldierY", 0));

        place(1, 112, 1984);
        call("tryMoveRight", (byte) 1, 2);
        assertEquals("only the leader takes pickups", 0, at("suppressUntil", 1));
        place(1, 64, 2000);
        place(0, 112, 1984);
        call("tryMoveRight", (byte) 0, 2);
        // Protection lasts 180 ticks from tick 100, and the type-5 pickup leaves the object list.
        assertEquals(280, at("suppressUntil", 0));
        assertEquals(-1, object(5));
    }

    @Test
    public void lineOfSightAndAiming() throws Exception {
        load(0, 1, 0, 2);
        // Each call gives a start point and an offset: from (88,1992), looking 176 up reaches y
        // 1816 through the corridor, while from x 72 (column 4) the wall at (4,120) cuts the line.
        assertEquals("up the corridor", true, call("hasLineOfSight", 88, 1992, 0, -176));
        assertEquals("through a wall", false, call("hasLineOfSight", 72, 1992, 0, -64));
        assertEquals(false, call("hasLineOfSight", 72, 2008, 16, -192));
        assertEquals(true, call("hasLineOfSight", 40, 1720, 60, 60));
        assertEquals(true, call("hasLineOfSight", 100, 1780, -60, -60));

        int[][] sectors = { { -10, -10, 0 }, { 0, -5, 1 }, { 10, -10, 2 }, { -10, 1, 3 },
            { 10, -1, 5 }, { -10, 10, 6 }, { 0, 5, 7 }, { 10, 10, 8 }, { 10, -30, 1 } };
        for (int[] s : sectors)
            assertEquals(s[2], ((Number) call("directionTo", s[0], s[1])).intValue());
        assertEquals(true, call("isInDirection", (byte) 1, 50, 0));
        assertEquals(false, call("isInDirection", (byte) 1, 0, 1));
        assertEquals(false, call("isInDirection", (byte) 8, -5, 4));

        // The aimed shot turns the shooter to the nearest enemy in sight and hurts it at once.
        place(0, 80, 1904);
        set("cameraY", 1800);
        call("spawnProjectile", (byte) 0, (byte) FX_SMALL_BLAST);
        assertEquals(-1, at("soldierHealth", 5));
        assertEquals(0, at("soldierHealth", 4));
        assertEquals(1, at("soldierDir", 0));
    }

    @Test
    public void damageSparesTheProtectedAndHandsOnTheLead() throws Exception {
        load(0, 0, 2, 1);
        // Protection holds while suppressUntil is at least tick: 100 spares him, 99 does not.
        setAt("suppressUntil", 1, 100);
        call("hurtSoldier", (byte) 1, (byte) 1);
        assertEquals("protected", 3, at("soldierHealth", 1));
        setAt("suppressUntil", 1, 99);
        call("hurtSoldier", (byte) 1, (byte) 1);
        assertEquals(2, at("soldierHealth", 1));
        assertEquals(160, at("squadCallTime", 1));
        call("hurtSoldier", (byte) 2, (byte) 5);
        assertEquals("health stops at -1", -1, at("soldierHealth", 2));
        // Killing the leader hands the lead to the next living soldier, here 1, who is turned to
        // face up.
        call("hurtSoldier", (byte) 0, (byte) 3);
        assertEquals(1, num("selectedSoldier"));
        assertEquals(1, at("soldierDir", 1));

        // Enemies are hit over a box 2 pixels larger than the squad.
        place(1, 100, 600);
        place(3, 100, 700);
        // The same box offsets miss a squad soldier at (100,600) yet hit an enemy at (100,700),
        // the wider box for enemies.
        assertEquals(false, call("damageInArea", 99, 80, 610, 590, (byte) 1));
        assertEquals(true, call("damageInArea", 99, 80, 710, 690, (byte) 1));
        assertEquals(-1, at("soldierHealth", 3));
    }

    @Test
    public void blastsWreckStructuresIntoCratersAndHurtSoldiers() throws Exception {
        load(0, 0, 1, 2);
        int post = object(2);
        place(2, 140, 1920);
        byte blast = (Byte) call("allocEntity", (byte) FX_SPARK);
        setAt("entityX", blast, 144);
        setAt("entityY", blast, 1928);
        call("damageStructure", blast, 1);
        assertEquals(1, at("objectHealth", post));
        assertEquals(2, at("objectType", post));
        assertEquals(0, tile("tileClass", 8, 118));
        assertEquals(1, at("soldierHealth", 2));
        assertEquals(FX_EXPLOSION, at("entityType", blast));
        assertEquals(0, at("entityTimer", blast));

        call("damageStructure", blast, 2);
        // A second blast of strength 2 wrecks the post: its type goes negative as a crater, and
        // both of its tiles become open class 4 with no owner.
        assertEquals("a crater", -3, at("objectType", post));
        for (int row = 118; row <= 119; row++) {
            assertEquals(4, tile("tileClass", 8, row));
            assertEquals(-1, tile("tileOwner", 8, row));
        }

        int exit = object(8);
        setAt("entityX", blast, 88);
        setAt("entityY", blast, 1880);
        call("damageStructure", blast, 2);
        assertEquals("pickups are not blasted", 8, at("objectType", exit));
    }

    @Test
    public void engineerHoldsAfterWireUntilTheMarkedTiles() throws Exception {
        load(0, 3, 0, 1);
        place(0, 32, 1984);
        // Wire above stops the others, but the engineer moves the full 2 and starts holding,
        // hidden until tick 280.
        assertEquals(2, call("tryMoveUp", (byte) 0, 2));
        assertTrue(((boolean[]) get("squadHolding"))[0]);
        assertEquals("hidden for COVER_TIME", 280, at("squadAmmo", 0));
        place(0, 32, 1920);
        call("tryMoveUp", (byte) 0, 2);
        assertFalse(((boolean[]) get("squadHolding"))[0]);
        assertEquals(0, at("squadAmmo", 0));
        call("toggleHold", (byte) 0, false);
        assertTrue(((boolean[]) get("squadHolding"))[0]);
        assertEquals("holding without hiding", 0, at("squadAmmo", 0));
    }

    @Test
    public void medicHealsSquadMatesUpToTheirArmour() throws Exception {
        load(0, 4, 0, 2);
        setAt("soldierHealth", 1, (byte) 0);
        // Rifleman armour is 2, so healing from 0 stops there; the medic's soldierNextFire becomes
        // 160, so a second call at tick 100 does nothing.
        call("healSoldier", (byte) 0, (byte) 1);
        assertEquals("capped at the rifleman's armour", 2, at("soldierHealth", 1));
        assertEquals(160, at("soldierNextFire", 0));
        assertEquals(3, at("soldierHealth", 0));
        setAt("soldierHealth", 1, (byte) 0);
        call("healSoldier", (byte) 0, (byte) 1);
        assertEquals("not while reloading", 0, at("soldierHealth", 1));

        set("tick", 200);
        setAt("soldierHealth", 2, (byte) 0);
        // At tick 200 the reload is over, yet the rifleman cannot heal, and the medic cannot heal
        // the enemy in slot 3.
        call("healSoldier", (byte) 1, (byte) 2);
        call("healSoldier", (byte) 0, (byte) 3);
        assertEquals(0, at("soldierHealth", 2));
        assertEquals("no healing of enemies", 0, at("soldierHealth", 3));
        setAt("soldierHealth", 0, (byte) 0);
        call("healSoldier", (byte) 0, (byte) 2);
        assertEquals(0, at("soldierHealth", 2));
        call("healSoldier", (byte) 0, (byte) 1);
        assertEquals(0, at("soldierHealth", 1));
    }

    @Test
    public void followersFindCoverAndDetours() throws Exception {
        load(0, 0, 1, 2);
        // Follower spots lie one tile either side of the leader at x 80: 64 and 96.
        call("reroutePath", (byte) 0);
        assertArrayEquals(new int[] { 64, 96 }, (int[]) get("pathX"));
        assertArrayEquals(new int[] { 1984, 1984 }, (int[]) get("pathY"));
        assertEquals("not the other's spot", false, call("setPath", 1, 1984, 64));

        place(1, 128, 1728);
        call("seekCover", (byte) -1, (byte) 1);
        assertEquals("no cover in the open", -1, at("pathX", 0));

        // From column 4, row 124, just left of the leader, the vertical search sends follower 0 to
        // (80,1968), which is column 5, row 123.
        call("findPathVertical", 4, 124, -1, (byte) 0);
        assertArrayEquals(new int[] { 80, 1968 }, new int[] { at("pathX", 0), at("pathY", 0) });
        call("findPathHorizontal", 5, 118, -1, (byte) 1);
        assertArrayEquals(new int[] { 64, 1872 }, new int[] { at("pathX", 1), at("pathY", 1) });
        call("findPathVertical", 5, 124, -1, (byte) 1);
        assertArrayEquals(new int[] { 80, 1968 }, new int[] { at("pathX", 1), at("pathY", 1) });
    }

    void assertRingCoversScreen() throws Exception {
        // The ring buffer covers bufferHeight pixels ending at bufferOffsetY plus bufferScrollRow,
        // and the 176-pixel screen from cameraY must fit wholly inside.
        int top = num("bufferOffsetY") - num("bufferHeight") + num("bufferScrollRow");
        int bottom = num("bufferOffsetY") + num("bufferScrollRow");
        int camera = num("cameraY");
        assertTrue(camera + " not in " + top + ".." + bottom, top <= camera && camera + 176 <= bottom);
    }

    @Test
    public void ringBufferKeepsTheScreenCoveredWhileScrolling() throws Exception {
        load(0, 0, 1, 2);
        // 1872 is the bottom of the map: 128 rows × 16 = 2048, less the 176-pixel screen.
        assertEquals(1872, num("cameraY"));
        assertRingCoversScreen();
        for (int camera = 1872; camera > 0; camera -= 6) {
            // Each scrollUp call moves the camera 6 pixels, clamped at 0, so 312 calls reach the
            // top from 1872.
            call("scrollUp", 20);
            assertEquals(Math.max(camera - 6, 0), num("cameraY"));
            assertRingCoversScreen();
        }
        for (int i = 0; i < 400; i++) {
            call("scrollDown", 7);
            assertRingCoversScreen();
        }
        assertEquals(1872, num("cameraY"));
    }

    @Test
    public void textWrapsAtSpacesAndTildes() throws Exception {
        skipIntro();
        Font font = (Font) get("font");
        String[] texts = { Texts.helpPages[3], "One~ ~Two" };
        for (String text : texts) {
            call("setMessage", text);
            String[] lines = (String[]) get("menuItems");
            for (String line : lines) {
                assertTrue(line, font.stringWidth(line) < 154);
                assertFalse(line.contains("~"));
            }
            // Each break drops exactly one space or '~', so joining with single spaces rebuilds
            // the text with each '~' read as a space.
            assertEquals(text.replace('~', ' '), String.join(" ", lines));
        }
        // In "One~ ~Two" the space between the two '~' becomes a line of its own rather than being
        // dropped.
        assertArrayEquals(new String[] { "One", " ", "Two" }, (String[]) get("menuItems"));
    }
}

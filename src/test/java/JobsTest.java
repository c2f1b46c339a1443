/*
 * Each test plays one feature end to end. It walks the menus with press and pressTo, drives play
 * with hold and act while the timer tick runs, and then reads the canvas's private fields to check
 * the outcome. Slots 0 to 2 of the soldier arrays are the squad, leader first; slots 3 to 5 hold
 * the mission's enemies. Some tests set fields directly to reach a case quickly, such as more open
 * missions or the last mission's end screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import app.core.GameMidlet;

/**
 * One test for each job the game does, played through its keys as a user would. Positions are
 * those of mission 1 (m0): the leader starts at (80,1984), the followers at (64,2000) and
 * (96,2000), an enemy (index 5) stands at (80,1808) above the corridor, the exit at (80,1872).
 */
public class JobsTest extends GameTest {

    @Test
    public void introRunsOnToTheMainMenuAndAKeySkipsIt() throws Exception {
        assertEquals(LOGO, num("state"));
        // The intro runs past the default 15-second wait, so this wait allows 20; after the
        // restart, UP shows that any key skips it.
        waitFor("the intro to end", () -> num("state") == MAIN_MENU, 20000);
        stopGame();
        startGame();
        assertEquals(LOGO, num("state"));
        pressTo(UP, MAIN_MENU);
        // Other tests reach the four rows by DOWN presses: Play, Options, Help and the row that
        // opens the credits.
        assertEquals(4, ((String[]) get("menuItems")).length);
    }

    @Test
    public void playOpensTheBriefingOrTheMissionListNewestFirst() throws Exception {
        skipIntro();
        // With unlockedMissions at 0 only mission 1 is open, so Play skips the list and opens its
        // info screen straight away.
        pressTo(FIRE_KEY, MISSION_INFO);
        assertEquals(0, num("missionIndex"));
        pressTo(BACK_KEY, MAIN_MENU);

        set("unlockedMissions", (byte) 2);
        // unlockedMissions counts the open missions after the first, so 2 lists three, newest on
        // top; DOWN then picks row 1, which is mission index 1.
        pressTo(FIRE_KEY, BRIEFING);
        assertArrayEquals(new String[] { Texts.missionNames[2], Texts.missionNames[1],
            Texts.missionNames[0] }, (String[]) get("menuItems"));
        press(DOWN);
        pressTo(FIRE_KEY, MISSION_INFO);
        assertEquals(1, num("missionIndex"));
        pressTo(BACK_KEY, BRIEFING);
        pressTo(BACK_KEY, MAIN_MENU);
    }

    @Test
    public void squadPickingTakesThreeDifferentClassesAndStartsTheMission() throws Exception {
        skipIntro();
        press(FIRE_KEY);
        pressTo(FIRE_KEY, ORDERS);
        press(FIRE_KEY);
        press(FIRE_KEY);
        // -1 marks an empty slot; two FIREs giving 0 and 1 show the cursor moving on to the next
        // class after each pick.
        assertArrayEquals(new byte[] { 0, 1, -1 }, (byte[]) get("squadClass"));
        press(BACK_KEY);
        assertEquals("CONTINUE needs three", ORDERS, num("state"));
        press(LEFT);
        // FIRE on a class already picked drops it, emptying its slot.
        press(FIRE_KEY);
        assertArrayEquals(new byte[] { 0, -1, -1 }, (byte[]) get("squadClass"));
        press(RIGHT);
        press(FIRE_KEY);
        press(FIRE_KEY);
        assertArrayEquals(new byte[] { 0, 2, 3 }, (byte[]) get("squadClass"));
        press(FIRE_KEY);
        assertArrayEquals("a full squad takes no fourth", new byte[] { 0, 2, 3 },
            (byte[]) get("squadClass"));
        pressTo(BACK_KEY, SQUAD_CONFIRM);
        pressTo(FIRE_KEY, PLAYING);

        // Rows are x, y and starting health; health follows armour, 2 for Rifleman and Engineer
        // and 3 for Grenadier.
        int[][] squad = { { 80, 1984, 2 }, { 64, 2000, 3 }, { 96, 2000, 2 } };
        for (int i = 0; i < 3; i++) {
            assertEquals(squad[i][0], at("soldierX", i));
            assertEquals(squad[i][1], at("soldierY", i));
            assertEquals(squad[i][2], at("soldierHealth", i));
        }
        // squadEnd is the first enemy slot, and the enemy list ends where squadNext gives -1.
        assertEquals(3, num("squadEnd"));
        int[][] enemies = { { 16, 1696 }, { 144, 1744 }, { 80, 1808 } };
        for (int i = 0; i < 3; i++) {
            assertEquals(enemies[i][0], at("soldierX", 3 + i));
            assertEquals(enemies[i][1], at("soldierY", 3 + i));
        }
        assertEquals(-1, at("squadNext", 5));
    }

    @Test
    public void leaderWalksStopsAtWallsTakesPickupsAndGivesOrders() throws Exception {
        startPlaying(0, 2, 4);
        // Taking the protection pickup to the right of the start pushes suppressUntil past the
        // current tick.
        hold(RIGHT, "the protection pickup", () -> at("suppressUntil", 0) > num("tick"));
        waitFor("a follower to follow", () -> at("soldierX", 1) > 64);
        hold(LEFT, "the wall", () -> at("soldierX", 0) == 32);
        int tick = num("tick");
        hold(LEFT, "more ticks", () -> num("tick") > tick + 5);
        assertEquals("the wall at column 1 stops him", 32, at("soldierX", 0));
        assertEquals(1984, at("soldierY", 0));

        act(POUND);
        assertEquals(1, num("selectedSoldier"));
        assertTrue(at("squadCallTime", 2) > num("tick"));
        act(KEY_NUM0);
        assertTrue(flag("takeCover"));
        act(KEY_NUM0);
        assertFalse(flag("takeCover"));
        assertEquals(-1, at("pathX", 0));
        act(POUND);
        assertEquals(2, num("selectedSoldier"));
        assertTrue("taking the medic turns on Take Cover", flag("takeCover"));
    }

    /**
     * These equal the character codes of '0' to '9', the values MIDP's Canvas uses for KEY_NUM0 to
     * KEY_NUM9.
     */
    static final int KEY_NUM0 = 48, KEY_NUM1 = 49, KEY_NUM3 = 51, KEY_NUM5 = 53, KEY_NUM7 = 55,
        KEY_NUM9 = 57;

    @Test
    public void firingHurtsAnEnemy() throws Exception {
        startPlaying(2, 0, 1);
        // At y 1904 the leader is in the corridor below enemy 5 at y 1808; that enemy starts at
        // health 0 and is down at -1, so the loop fires until a shot lands.
        hold(UP, "the corridor", () -> at("soldierY", 0) <= 1904);
        assertEquals(0, at("soldierHealth", 5));
        while (at("soldierHealth", 5) >= 0)
            act(KEY_NUM5);
        assertEquals(PLAYING, num("state"));
    }

    @Test
    public void paintAndTheTickTakeTurnsWithTheEntityLists() throws Exception {
        startPlaying(0, 1, 2);
        // Paint runs on its own thread so that, while the test holds the canvas lock, both paint
        // and the tick can be seen to wait; the image matches the 176-pixel screen.
        Thread painter = new Thread(() -> canvas.paint(Image.createImage(176, 176).getGraphics()));
        synchronized (canvas) {
            int tick = num("tick");
            painter.start();
            painter.join(300);
            assertTrue("paint waits while the lists are held", painter.isAlive());
            assertEquals("the tick waits too", tick, num("tick"));
        }
        painter.join(2000);
        assertFalse(painter.isAlive());
    }

    @Test
    public void specialsOfRiflemanAssaultAndGrenadier() throws Exception {
        // Assault leads, then Rifleman, then Grenadier; each # passes the lead on, so each STAR
        // below uses the new leader's special.
        startPlaying(1, 0, 2);
        hold(UP, "the corridor", () -> at("soldierY", 0) <= 1904);
        hold(STAR, "the aimed shot", () -> at("squadAmmo", 0) == 4);
        assertEquals("the aimed shot finds the enemy", -1, at("soldierHealth", 5));

        act(POUND);
        hold(STAR, "the grenade", () -> at("squadAmmo", 1) == 9);
        assertTrue(entity(FX_SPARK));
        waitFor("the grenade to burst", () -> entity(FX_EXPLOSION));

        act(POUND);
        hold(STAR, "the charge", () -> at("squadAmmo", 2) == 4);
        // The laid charge shows as a fire entity, and its leaving the list marks the burst.
        assertTrue(entity(FX_FIRE));
        waitFor("the charge to burst", () -> !entity(FX_FIRE));
    }

    @Test
    public void engineerCrossesWireAndIsHidden() throws Exception {
        startPlaying(3, 4, 0);
        // Going up from x 32 crosses the wire tile at column 2, row 123 (y 1968 to 1983), which
        // stops the other classes.
        hold(LEFT, "the wall", () -> at("soldierX", 0) == 32);
        hold(UP, "the wire", () -> at("soldierY", 0) < 1976);
        assertTrue(((boolean[]) get("squadHolding"))[0]);
        // For the engineer, squadAmmo holds the tick at which his hiding ends, so a future tick
        // means hidden and 0 means not.
        assertTrue("hidden after crossing", at("squadAmmo", 0) > num("tick"));
        // An enemy brought right beside the hidden engineer
        setAt("soldierY", 4, at("soldierY", 0));
        setAt("soldierX", 4, at("soldierX", 0) + 12);
        act(STAR);
        assertTrue(at("soldierHealth", 4) < 0);
        act(KEY_NUM5);
        assertEquals("firing ends the hiding", 0, at("squadAmmo", 0));
    }

    @Test
    public void medicHealsASquadMateHeWalksInto() throws Exception {
        startPlaying(4, 0, 3);
        call("hurtSoldier", (byte) 1, (byte) 1);
        assertEquals(1, at("soldierHealth", 1));
        // 7 moves down and left, from the medic's (80,1984) toward the rifleman at (64,2000), so
        // the medic walks into him and heals him from 1 back to his armour of 2.
        hold(KEY_NUM7, "the heal", () -> at("soldierHealth", 1) == 2);
        assertEquals("the medic keeps his own health", 3, at("soldierHealth", 0));
    }

    @Test
    public void reachingTheExitWinsOpensTheNextMissionAndSavesTheTime() throws Exception {
        startPlaying(2, 0, 1);
        // Holding UP walks the grenadier from y 1984 up the corridor to the exit at y 1872.
        hold(UP, "the exit", () -> num("state") == MISSION_OVER);
        press(FIRE_KEY);
        assertEquals("keys wait for END_DELAY", MISSION_OVER, num("state"));
        String[] lines = (String[]) get("menuItems");
        int time = at("bestTimes", 0);
        assertTrue(time > 0);
        assertEquals("New best time: " + time / 10 + "." + time % 10, lines[lines.length - 1]);
        assertEquals(1, num("unlockedMissions"));
        byte[] saved = record();
        // Byte 0 holds unlockedMissions, byte 1 the sound flag and bytes 2 to 5 the big-endian
        // best time of mission 1; the lengths fit four bytes per open mission, 2 + 4 × 2 = 10 here
        // and 6 after the reset in the options test.
        assertEquals(10, saved.length);
        assertEquals(1, saved[0]);
        assertEquals(time, (saved[2] & 0xff) << 24 | (saved[3] & 0xff) << 16
            | (saved[4] & 0xff) << 8 | saved[5] & 0xff);

        waitFor("input", () -> flag("inputEnabled"));
        pressTo(FIRE_KEY, MISSION_END);
        assertEquals(1, num("missionIndex"));
        pressTo(BACK_KEY, MAIN_MENU);

        // After the last mission CONTINUE does nothing and only MENU leads on.
        set("missionIndex", (byte) 9);
        set("state", (short) MISSION_OVER);
        pressTo(FIRE_KEY, MISSION_OVER);
        pressTo(BACK_KEY, MAIN_MENU);
    }

    @Test
    public void losingTheSquadShowsTheLoseScreen() throws Exception {
        startPlaying(0, 1, 2);
        for (int round = 0; round < 2; round++) {
            waitFor("the first tick", () -> num("tick") > 0);
            // Four points exceed even heavy armour of 3, so each soldier drops to -1 in one hit.
            for (byte i = 0; i < 3; i++)
                call("hurtSoldier", i, (byte) 4);
            waitState(LOSE);
            press(FIRE_KEY);
            assertEquals("keys wait for END_DELAY", LOSE, num("state"));
            waitFor("input", () -> flag("inputEnabled"));
            if (round == 0) {
                pressTo(FIRE_KEY, SQUAD_CONFIRM);
                pressTo(FIRE_KEY, PLAYING);
                assertArrayEquals(new byte[] { 0, 1, 2 }, (byte[]) get("squadClass"));
            }
        }
        pressTo(BACK_KEY, MAIN_MENU);
    }

    @Test
    public void pauseMenuStopsTheGameAndLeadsOn() throws Exception {
        startPlaying(0, 1, 2);
        hold(BACK_KEY, "the pause menu", () -> num("state") == PAUSE);
        assertArrayEquals(new String[] { "Sound: OFF", "Restart Mission", "Main Menu" },
            (String[]) get("menuItems"));
        int tick = num("tick");
        // While paused, selectedType drives the menu animation, cycling up to 2 and back to 0
        // while the tick stays frozen.
        waitFor("the menu animation", () -> num("selectedType") == 2);
        waitFor("the menu animation", () -> num("selectedType") == 0);
        assertEquals("the game tick stops", tick, num("tick"));
        press(FIRE_KEY);
        assertTrue(flag("soundOn"));
        assertEquals("Sound: ON", ((String[]) get("menuItems"))[0]);
        pressTo(BACK_KEY, PLAYING);
        waitFor("the game tick", () -> num("tick") > tick);

        hold(BACK_KEY, "the pause menu", () -> num("state") == PAUSE);
        press(DOWN);
        pressTo(FIRE_KEY, SQUAD_CONFIRM);
        pressTo(FIRE_KEY, PLAYING);

        // The host pausing the MIDlet sends the game into its pause menu; startApp keeps the same
        // canvas, still paused, with positions unchanged.
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        host.pauseApp();
        waitState(PAUSE);
        int paused = at("soldierX", 0);
        host.startApp();
        assertSame(canvas, midlet.canvas);
        assertEquals(PAUSE, num("state"));
        pressTo(BACK_KEY, PLAYING);
        assertEquals(paused, at("soldierX", 0));

        hold(BACK_KEY, "the pause menu", () -> num("state") == PAUSE);
        press(DOWN);
        press(DOWN);
        pressTo(FIRE_KEY, MAIN_MENU);
    }

    @Test
    public void optionsSaveTheSoundAndResetOnlyAfterConfirm() throws Exception {
        skipIntro();
        set("unlockedMissions", (byte) 3);
        press(DOWN);
        pressTo(FIRE_KEY, OPTIONS);
        // FIRE on the first Options row toggles sound and saves at once, so the record already
        // holds sound 1 and unlockedMissions 3.
        press(FIRE_KEY);
        assertTrue(flag("soundOn"));
        assertEquals(1, record()[1]);
        assertEquals(3, record()[0]);
        press(DOWN);
        pressTo(FIRE_KEY, RESET_CONFIRM);
        pressTo(BACK_KEY, OPTIONS);
        assertEquals(3, num("unlockedMissions"));
        press(FIRE_KEY);
        pressTo(FIRE_KEY, MAIN_MENU);
        assertEquals(0, num("unlockedMissions"));
        assertEquals(6, record().length);
        assertEquals(0, record()[0]);
    }

    @Test
    public void helpPagesOpenScrollAndTheKeySequenceOpensEveryMission() throws Exception {
        skipIntro();
        press(DOWN);
        press(DOWN);
        pressTo(FIRE_KEY, HELP);
        assertArrayEquals(Texts.helpTopics, (String[]) get("menuItems"));
        press(DOWN);
        press(DOWN);
        press(DOWN);
        // Topic 3, Specials, opens page state 103; its text is longer than the screen, so DOWN
        // scrolls it.
        pressTo(FIRE_KEY, 103);
        assertTrue(((String[]) get("menuItems"))[0].startsWith("* uses"));
        assertTrue(num("visibleMenuItems") < num("menuItemCount"));
        press(DOWN);
        assertEquals(2, num("firstMenuItem"));
        pressTo(BACK_KEY, HELP);
        assertEquals(4, num("menuSelection"));

        typeUnlockSequence();
        assertEquals(9, num("unlockedMissions"));
        assertEquals(9, record()[0]);
    }

    /** In the help list: 1, 9, 3, 9 opens every mission. */
    void typeUnlockSequence() {
        press(KEY_NUM1);
        press(KEY_NUM9);
        press(KEY_NUM3);
        press(KEY_NUM9);
    }

    @Test
    public void exitShowsTheCreditsAndEndsTheMidlet() throws Exception {
        skipIntro();
        press(DOWN);
        press(DOWN);
        press(DOWN);
        // The fourth main-menu row shows the credits in state CONTINUE, and the MIDlet ends only
        // on the next FIRE.
        pressTo(FIRE_KEY, CONTINUE);
        assertTrue(running());
        press(FIRE_KEY);
        assertFalse(running());

        stopGame();
        startGame();
        canvas.exitGame();
        assertFalse(running());
    }

    @Test
    public void theNextStartReadsWhatThisOneSaved() throws Exception {
        skipIntro();
        ((int[]) get("bestTimes"))[2] = 654321;
        // Turns sound on in Options, goes back and down to Help, and types the sequence, so that
        // the record is saved along the way.
        press(DOWN);
        press(FIRE_KEY);
        press(FIRE_KEY);
        press(BACK_KEY);
        press(DOWN);
        press(FIRE_KEY);
        typeUnlockSequence();
        ((java.util.Timer) get("timer")).cancel();

        // A second canvas reads the saved record when it is built; the first canvas's timer was
        // cancelled above, and stopGame cancels this one's, since canvas now points here.
        canvas = new MissionCanvas(midlet);
        assertEquals(9, num("unlockedMissions"));
        assertTrue(flag("soundOn"));
        assertEquals(654321, at("bestTimes", 2));
        assertEquals(0, at("bestTimes", 3));
    }

    @Test
    public void showErrorShowsTheMessageAndExitEndsTheMidlet() throws Exception {
        // showError replaces the canvas with a Form whose first item holds the message; the switch
        // of display can lag, so the test polls for it.
        midlet.showError("Out of memory");
        Display display = Display.getDisplay(midlet);
        waitFor("the form", () -> display.getCurrent() instanceof Form);
        Form form = (Form) display.getCurrent();
        assertEquals("Out of memory", ((StringItem) form.get(0)).getText());
        midlet.commandAction(GameMidlet.errorExitCommand, form);
        assertFalse(running());
    }
}

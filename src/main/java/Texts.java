/**
 * The game's string tables. '~' breaks a line; the screen wraps the rest.
 */
class Texts {

    /**
     * Help topic i opens help page state 100+i.
     */
    static final String[] helpTopics = {
        "Goal",
        "Controls",
        "Squad",
        "Specials",
        "Pickups",
        "Digit Keys",
        "Orders"
    };

    /**
     * One page per topic; page 7 replaces page 5 on phones where '#' reports FIRE.
     */
    static final String[] helpPages = {
        "Lead your squad of three to the exit of each mission and walk your leader onto it."
            + "~Enemies fire on sight. When all three of your soldiers fall, the mission is lost."
            + "~Winning the newest open mission opens the next one, and your best time is kept.",
        "Joystick: move~Joystick press or 5: fire~*: special~#: next soldier"
            + "~0: Take Cover or Follow Me~Right soft key: pause"
            + "~Moving with the digit keys is told under Digit Keys.",
        "Before each mission pick three different soldiers with the left soft key, then go on with"
            + " the right soft key. The first one picked leads."
            + "~Rifleman: medium armour~Assault: light armour~Grenadier: heavy armour"
            + "~Engineer: medium armour~Medic: heavy armour",
        "* uses the leader's special. The number in the status bar counts its charges."
            + "~Rifleman: throws a grenade that bursts after a moment."
            + "~Assault: an aimed shot at the nearest enemy in sight."
            + "~Grenadier: lays a charge that bursts later."
            + "~Blasts hurt everyone close by, your men too, and wreck buildings."
            + "~Engineer: walks through wire that stops the others and is hidden from the enemy"
            + " for a while after. While hidden, * kills the enemies right beside him. Firing ends it."
            + "~Medic: walk into a wounded squad mate to heal him.",
        "Walk your leader over a pickup to use it.~Protection: no damage for a while."
            + "~Health: one point back.~Ammunition: refills the special's charges."
            + "~A pickup that is not needed stays where it is.",
        "2, 4, 6, 8: move up, left, right, down~1: up and left~3: up and right"
            + "~7: down and left~9: down and right"
            + "~A diagonal move into a wall slides along it.",
        "0 switches between Follow Me and Take Cover."
            + "~Follow Me: the others walk behind the leader and find their way round walls."
            + "~Take Cover: they run to shelter under the nearest walls and stay there."
            + "~# makes the next soldier the leader and shows everyone's health. Taking the medic"
            + " turns on Take Cover."
            + "~Soldiers that follow fire at the enemies they face when no friend is in the way.",
        "The joystick moves up, down, left and right.~1 or 2: up and left~9: up and right"
            + "~3 or 4: down and left~7 or 8: down and right~0 still gives the orders."
            + "~A diagonal move into a wall slides along it."
    };

    /**
     * Ten mission titles, one for each missionIndex from 0 to 9. The briefing list shows the open
     * ones newest first, so with unlockedMissions at 2 it reads entries 2, 1 and 0. The
     * per-mission tables below are read with the same index, so they must keep this length and
     * order.
     */
    static final String[] missionNames = {
        "Crossroads",
        "Farmstead",
        "River Road",
        "Orchard",
        "Rail Yard",
        "The Mill",
        "Ridge Line",
        "Old Town",
        "Supply Depot",
        "Last Bridge"
    };

    /**
     * Shown for the mission at the same index as its title. No entry uses '~', so each text is a
     * single paragraph that is wrapped to the screen.
     */
    static final String[] missionBriefings = {
        "Our first task: take the squad up the road to the exit. Try the wire, the water and the"
            + " pickups on the way.",
        "Move up past the farm buildings and reach the exit.",
        "Follow the road along the river to the exit.",
        "Enemy riflemen hide among the trees. Get through to the exit.",
        "Cross the rail yard and reach the exit on the far side.",
        "Push past the mill and reach the exit.",
        "The enemy holds the ridge. Find a way up to the exit.",
        "Fight through the streets of the old town to the exit.",
        "The depot is well guarded. Reach the exit beyond it.",
        "One last push: reach the exit at the bridge."
    };

    /**
     * Closing text for the mission at the same index. Entry 9 closes the final mission, after
     * which CONTINUE opens no further mission.
     */
    static final String[] missionDebriefings = {
        "The squad made it. The road is open.",
        "The farm is behind us.",
        "The river road is ours.",
        "The orchard is clear.",
        "The rail yard is taken.",
        "The mill is ours.",
        "The ridge has fallen.",
        "The old town is free.",
        "The depot is taken.",
        "The bridge is ours. The war goes on, but this squad's part in it is done."
    };

    /**
     * Indexed by the class number stored in each squad slot, from 0 for Rifleman to 4 for Medic,
     * in the order the Squad help page lists their armour. The starting health the tests expect
     * (Rifleman 2, Grenadier 3, Engineer 2) equals that armour, so armour points less one give the
     * armorNames row.
     */
    static final String[] classNames = {
        "Rifleman",
        "Assault",
        "Grenadier",
        "Engineer",
        "Medic"
    };

    /**
     * Indexed by armour points less one.
     */
    static final String[] armorNames = {
        "Light",
        "Medium",
        "Heavy"
    };

    /**
     * Each class's special, at the same index as classNames: class 3, the Engineer, pairs with
     * Wire Crossing, and class 4, the Medic, with First Aid, as the Specials help page describes.
     */
    static final String[] specialNames = {
        "Rifle Grenade",
        "Aimed Shot",
        "Demolition Charge",
        "Wire Crossing",
        "First Aid"
    };
}

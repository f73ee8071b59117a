import static org.junit.Assert.*;

import org.junit.Test;

/** The career and the time trial, from the MIDlet's own start; laps are sped up. */
public class CareerJobTest extends PhoneJob {
    private boolean flag(String field, int i) {
        return ((boolean[]) Phone.get(p.game(), field))[i];
    }

    private void mainMenu() {
        p.waitScreen(1, 20000);
        Phone.pause(500);
    }

    /** The race the menus start, once its countdown is over. */
    private Object raceStarted() {
        p.waitUntil(() -> p.screen() == 7 && p.race() != null, 30000);
        Object race = p.race();
        p.waitUntil(() -> Phone.num(race, "startCountdown") == 0, 20000);
        return race;
    }

    /** Every rival under way, as after any real race (finish times are estimated from that). */
    private void underWay(Object race) {
        Object rivals = Phone.get(race, "opponents");
        for (Object car : rivals == null ? new Object[0] : (Object[]) Phone.get(rivals, "cars")) {
            p.waitUntil(() -> Phone.num(car, "progress") > 0, 20000);
        }
    }

    /** Three laps through the race's own lap count, then the results menu. */
    private void finish(Object race) {
        Object player = Phone.get(race, "player");
        underWay(race);
        for (int lap = 1; lap <= 3; lap++) {
            int l = lap;
            Phone.set(player, "lap", l);
            p.waitUntil(() -> Phone.num(race, "lapNumber") == l + 1, 10000);
        }
        p.waitUntil(() -> Phone.num(race, "finishCountdown") >= 60, 20000);
    }

    /** Picks the results menu's item; the race is released and the action runs. */
    private void choose(Object race, int item) {
        for (int i = 0; i < item; i++) {
            p.key(Phone.DOWN);
        }
        p.waitUntil(() -> Phone.num(race, "menuCursor") == item, 3000);
        p.key(Phone.FIRE);
        p.waitUntil(() -> p.race() != race, 10000);
    }

    @Test
    public void careerStagesRewardsPromptAndFinalScreen() {
        p = Phone.toMainMenu(false);
        p.key(Phone.DOWN);
        p.press(Phone.FIRE);
        p.waitScreen(21, 3000);
        assertFalse((Boolean) p.getStatic("GameMain", "introPlayed"));
        p.key(Phone.FIRE);                          // the intro panel closes, the list stays
        assertTrue((Boolean) p.getStatic("GameMain", "introPlayed"));
        assertEquals(21, p.screen());

        p.press(Phone.FIRE);                          // stage 1: stage info (58), then its only race
        Object race = raceStarted();
        finish(race);
        assertTrue((Boolean) Phone.call(race, "hasWon"));
        assertEquals(3, Phone.num(race, "menuGroup"));    // retry / clear the stage
        choose(race, 1);
        p.waitScreen(68, 10000);                    // rewards of stage 1
        int second = (Integer) p.getStatic("CarSelector", "secondCar");
        assertTrue(flag("unlockOwned", second) && flag("trackOwned", 1) && flag("stageDone", 1));
        assertEquals(1, Phone.num(p.game(), "stageIndex"));
        p.press(Phone.FIRE);
        p.waitScreen(21, 3000);

        p.key(Phone.DOWN);                          // stage 2, first race: won, next race
        p.press(Phone.FIRE);
        race = raceStarted();
        finish(race);
        assertEquals(1, Phone.num(race, "menuGroup"));    // retry / next race / save and leave
        choose(race, 1);
        race = raceStarted();
        assertEquals(26, Phone.num(race, "raceMode"));       // its time trial, the stage's last race
        finish(race);
        choose(race, 1);
        p.waitScreen(68, 10000);
        assertTrue(flag("trackOwned", 2) && flag("stageDone", 2));
        p.press(Phone.FIRE);

        p.restart();                                // the career is kept
        mainMenu();
        assertEquals(2, Phone.num(p.game(), "stageIndex"));
        assertEquals(3, Phone.num(p.game(), "stepIndex"));
        assertTrue(flag("unlockOwned", second) && flag("stageDone", 2));
        p.key(Phone.DOWN);
        p.press(Phone.FIRE);
        p.waitScreen(21, 3000);
        if (!(Boolean) p.getStatic("GameMain", "introPlayed")) {
            p.key(Phone.FIRE);
        }
        p.press(Phone.FIRE);                          // stage 1 is not the current one: asks
        p.waitScreen(66, 3000);
        p.press(Phone.SOFT2);
        p.waitScreen(21, 3000);
        assertEquals(2, Phone.num(p.game(), "stageIndex"));

        // The last stage, from its fourth race: won, save and leave; then its last race.
        ((boolean[]) Phone.get(p.game(), "stageDone"))[4] = true;
        Phone.call(p.game(), "syncMenuFlags");
        Phone.call(p.game(), "setStage", 4);
        Phone.set(p.game(), "stepIndex", 11);
        p.keys(Phone.UP);
        p.press(Phone.FIRE);
        race = raceStarted();
        finish(race);
        assertEquals(1, Phone.num(race, "menuGroup"));
        choose(race, 2);
        mainMenu();
        assertEquals(12, Phone.num(p.game(), "stepIndex"));
        p.key(Phone.DOWN);
        p.press(Phone.FIRE);
        p.keys(Phone.UP);
        p.press(Phone.FIRE);
        race = raceStarted();
        assertEquals(27, Phone.num(race, "raceMode"));       // a cop chase: every car caught
        underWay(race);
        Phone.set(race, "catches", 7);
        p.waitUntil(() -> Phone.num(p.race(), "finishCountdown") >= 60, 20000);
        assertEquals(3, Phone.num(race, "menuGroup"));
        choose(race, 1);
        p.waitScreen(59, 10000);                    // the final screen
        p.press(Phone.FIRE);
        p.waitScreen(21, 3000);
    }

    @Test
    public void timeTrialSplitsInOrderGoalDecidesBestTimeKept() throws Exception {
        p = Phone.toMainMenu(false);
        p.press(Phone.FIRE);
        p.keys(Phone.DOWN, Phone.DOWN);
        p.press(Phone.FIRE);                          // time trial
        p.waitScreen(2, 3000);
        p.press(Phone.FIRE);
        p.waitScreen(4, 3000);
        p.press(Phone.FIRE);
        Object race = raceStarted();
        assertNull(Phone.get(race, "opponents"));
        Object road = Phone.get(race, "road");
        Object player = Phone.get(race, "player");
        Object at = p.type("com.mascotcapsule.micro3d.v3.Vector3D").getConstructor().newInstance();
        short[] ids = (short[]) Phone.get(race, "checkpointIds");
        int[] splits = (int[]) Phone.get(race, "checkpointTimes");
        // The player is put just before a checkpoint, then drives onto it; the second one first.
        for (int c : new int[] { 1, 0, 1, 2, 3 }) {
            for (int s = ids[c] - 1; s <= ids[c]; s++) {
                Phone.call(road, "centre", s, 128, at);
                Phone.set(Phone.get(player, "location"), "x", Phone.get(at, "x"));
                Phone.set(Phone.get(player, "location"), "y", Phone.get(at, "y"));
                Phone.set(Phone.get(player, "location"), "z", Phone.get(at, "z"));
                if (s < ids[c]) {
                    Phone.set(player, "segment", s);
                    Phone.set(player, "progressSegment", s);
                }
                Phone.pause(200);
            }
            if (c == 1 && splits[0] < 0) {
                assertEquals("a checkpoint out of order does not count", -1, splits[1]);
            }
        }
        for (int i = 0; i < 4; i++) {
            assertTrue(splits[i] > (i == 0 ? 0 : splits[i - 1]));
        }
        finish(race);
        int time = (Integer) p.getStatic("RaceScene", "raceTime");
        assertTrue((Boolean) Phone.call(race, "hasWon"));
        assertEquals(time, ((int[]) Phone.get(p.game(), "trialTimes"))[0]);
        choose(race, 0);                            // retry, this time too slow
        race = raceStarted();
        p.setStatic("RaceScene", "raceTime", 300000);
        finish(race);
        assertFalse((Boolean) Phone.call(race, "hasWon"));
        choose(race, 1);                            // leave
        p.waitScreen(20, 5000);
        p.restart();
        mainMenu();
        assertEquals(time, ((int[]) Phone.get(p.game(), "trialTimes"))[0]);
    }
}

/*
 * Stand-in for the game's native engine (libgame and the libraries GameActivity loads), which the
 * project does not hold. The shadows beside this file receive the Java side's native calls and keep
 * each one here, in order, with its arguments, so that a run can print and read what the engine
 * got. A run that plays the engine sets the engine's own answers (achievement progress) here.
 */
package stubs.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Engine {
    private static final List<String> sCalls = new ArrayList<String>();
    private static final Map<String, Integer> sAchievementProgress = new HashMap<String, Integer>();
    private static final Map<String, Integer> sGameInfo = new HashMap<String, Integer>();

    private Engine() {
    }

    /** Keeps one call as "name(arg1, arg2)". */
    public static synchronized void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(args[i]);
        }
        sCalls.add(sb.append(')').toString());
    }

    public static synchronized List<String> calls() {
        return new ArrayList<String>(sCalls);
    }

    public static synchronized boolean received(String call) {
        return sCalls.contains(call);
    }

    /** How many calls were made to the native method of that name. */
    public static synchronized int count(String name) {
        int n = 0;
        for (String call : sCalls) {
            if (call.startsWith(name + "(")) n++;
        }
        return n;
    }

    /** Forgets the calls, the game info and the progress that a run has set. */
    public static synchronized void clear() {
        sCalls.clear();
        sAchievementProgress.clear();
        sGameInfo.clear();
    }

    /** The engine's own progress for an achievement, as the game state holds it. */
    public static synchronized void setAchievementProgress(String id, int progress) {
        sAchievementProgress.put(id, progress);
    }

    static synchronized int achievementProgress(String id) {
        Integer value = sAchievementProgress.get(id);
        return value == null ? 0 : value;
    }

    static synchronized void setGameInfo(String id, int value) {
        sGameInfo.put(id, value);
    }

    static synchronized int gameInfo(String id) {
        Integer value = sGameInfo.get(id);
        return value == null ? 0 : value;
    }
}

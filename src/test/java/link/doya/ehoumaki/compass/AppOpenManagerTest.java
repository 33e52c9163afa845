/*
 * Checks the app-open ad manager across returns to the foreground by reading the log messages
 * written under the AppOpenManager and AppOpenAd tags. Each leaveAndReturn stops the activity,
 * lets one second of main-looper time pass, then restarts it and runs the pending main-looper
 * tasks. At launch no ad is shown. The first return shows one ad over the game, and it is
 * dismissed. Once the ad's load time is aged four hours, the next return shows nothing.
 */
package link.doya.ehoumaki.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppOpenManagerTest {

    private static List<String> log(String tag) {
        // Messages only, in the order they were logged.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Leaves the foreground long enough for the process to stop, then comes back. */
    private static void leaveAndReturn(ActivityController<ActionGame> game) {
        game.pause().stop();
        // Runs main-looper tasks due within one second, as time passes while the app is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        game.restart().resume();
        // Runs tasks posted during the return, such as an ad load's answer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheAdOverTheGameAtEachReturnToTheForeground() throws Exception {
        ActivityController<ActionGame> game = ActionGameTest.launch();
        AppOpenManager manager = game.get().appOpenManager;
        // At launch no ad has loaded yet, so the manager cannot show one.
        assertEquals(List.of("Can not show ad.", "onStart"), log("AppOpenManager"));
        assertTrue(manager.isAdAvailable());

        leaveAndReturn(game);
        assertEquals(List.of("Shown over ActionGame.", "Dismissed."), log("AppOpenAd"));
        assertTrue(manager.isAdAvailable());

        // java.util.Date reads the real clock, which Robolectric's does not move: the ad's load
        // time is moved four hours back instead.
        Field loadTime = AppOpenManager.class.getDeclaredField("loadTime");
        // The field is private, so reflection is needed to change it.
        loadTime.setAccessible(true);
        loadTime.setLong(manager, loadTime.getLong(manager) - Duration.ofHours(4).toMillis());
        leaveAndReturn(game);
        // Still two messages: the aged ad was not shown.
        assertEquals(2, log("AppOpenAd").size());
        // The third start logs the same refusal as the first.
        assertEquals(List.of("Can not show ad.", "onStart", "Will show ad.", "onStart", "Can not show ad.", "onStart"),
                log("AppOpenManager"));
        assertTrue(manager.isAdAvailable());
    }
}

/*
 * Robolectric tests that launch the activity as the launcher would, drive the view through a host
 * surface, and check results by parsing Robolectric's text description of each posted frame. Most
 * tests follow one path: startPlay creates the surface and taps the title, hold creates an object,
 * then touches or sensor events change it, and awaitFrame polls until a frame matches. Before each
 * test the static ActionGame.values is zeroed. After each test the surface is destroyed, which
 * ends the drawing loop.
 */
package link.doya.ehoumaki.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ActionGameTest {
    /**
     * Captures each car1 bitmap's translation, in drawing order, for example "translate 570.0
     * 270.0]" gives {570, 270}.
     */
    private static final Pattern OBJECT = Pattern.compile("drawable/car1 .*translate ([-\\d.]+) ([-\\d.]+)]");
    /**
     * Matches the compass drawable, plain or lit (compass3), and captures its rotation in degrees;
     * the space after the number ends the capture.
     */
    private static final Pattern DIAL = Pattern.compile("drawable/compass3? .*rotate=([-\\d.]+) ");

    /** Installs the manifest's content providers, then launches its launcher activity, as the host does. */
    @SuppressWarnings("unchecked")
    static ActivityController<ActionGame> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Each provider is built from its class name and registered under its authority before any
        // activity starts.
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(
                    (Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the launch intent names ActionGame, so the tests start the app's real entry
        // point.
        assertEquals(ActionGame.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so onResume has registered the sensors
        // when this returns.
        return Robolectric.buildActivity(ActionGame.class, intent).setup();
    }

    /** Touches the view at a point of the 720x1200 game space. */
    static void touch(View view, int action, float x, float y) {
        // Scales game coordinates to view pixels by ratio; with a view twice the game width, x =
        // 600 becomes 1200.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                x * view.getWidth() / ActionView.SCREEN_WIDTH, y * view.getHeight() / ActionView.SCREEN_HEIGHT, 0));
    }

    /** The drawn objects' positions, in drawing order. */
    static List<float[]> objects(String frame) {
        List<float[]> found = new ArrayList<>();
        Matcher m = OBJECT.matcher(frame);
        while (m.find()) {
            found.add(new float[] {Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2))});
        }
        return found;
    }

    static float dial(String frame) {
        Matcher m = DIAL.matcher(frame);
        // Fails the test if the frame draws no dial.
        assertTrue(m.find());
        return Float.parseFloat(m.group(1));
    }

    /** Where play is started and objects are created: the loop may read a touch's flag before its point. */
    private static final float X = 600, Y = 300;

    private ActionView view;
    private ShadowHostSurfaceView.HostSurface surface;

    @Before
    public void freshProcess() {
        // Without this reset, angles left by one test would carry into the next in the same
        // process.
        Arrays.fill(ActionGame.values, 0);
    }

    @After
    public void destroySurface() {
        // Null when a test already destroyed the surface itself, or never created one.
        if (surface != null) {
            surface.destroy();
        }
    }

    /** Launches the app, creates its surface, and touches the title to start play; returns the first play frame. */
    private String startPlay() throws Exception {
        // The activity's content view holds, as its first child, the view passed to
        // setContentView.
        View content = ((ViewGroup) launch().get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof ActionView);
        view = (ActionView) content;
        surface = (ShadowHostSurfaceView.HostSurface) view.getHolder();
        // Runs the surfaceCreated callbacks the view registered; no frame is posted before this.
        surface.create();
        System.out.println("Title frame:\n" + surface.awaitFrame(f -> f.contains("drawable/open0")));
        // A full down-up tap on the title; the open0 frame above shows the title is drawn.
        touch(view, MotionEvent.ACTION_DOWN, X, Y);
        touch(view, MotionEvent.ACTION_UP, X, Y);
        // The back drawable appears only in play frames.
        String play = surface.awaitFrame(f -> f.contains("drawable/back"));
        System.out.println("Play frame:\n" + play);
        return play;
    }

    /** Touches down on an empty spot and waits for the object created there; returns its place in drawing order. */
    private int hold() throws Exception {
        touch(view, MotionEvent.ACTION_DOWN, X, Y);
        // An object is drawn 30 up and left of its touch, so a touch at (600, 300) gives (570,
        // 270).
        Predicate<float[]> there = o -> o[0] == X - 30 && o[1] == Y - 30;
        List<float[]> drawn = objects(surface.awaitFrame(f -> objects(f).stream().anyMatch(there)));
        // Later frames are read at this index, which assumes the drawing order stays the same.
        return drawn.indexOf(drawn.stream().filter(there).findFirst().get());
    }

    @Test
    public void startsOnTheTitleAndATouchStartsPlay() throws Exception {
        String play = startPlay();
        assertTrue(play.contains("drawable/compass "));
        assertTrue(play.contains("drawable/hari200 "));

        // drawer is the last thread that called lockCanvas, that is, the drawing loop.
        Thread loop = surface.drawer;
        assertTrue(loop.isAlive());
        // While set, lockCanvas returns null, so the loop must survive frames it cannot draw.
        surface.unavailable = true;
        Thread.sleep(100);
        assertTrue("play goes on while the surface is unavailable", loop.isAlive());
        surface.unavailable = false;
        surface.destroy();
        surface = null;
        // Destroying the surface must end the loop within one second.
        loop.join(1000);
        assertFalse(loop.isAlive());
    }

    private static ShadowSensorManager sensors() {
        // The same SensorManager the activity registered with, so events sent here reach its
        // listener.
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    /** Sends the readings of a phone facing the heading, its top edge raised and its right edge lowered by the angles. */
    private static void sense(double heading, double raise, double lower) {
        // With heading 0 the field is (0, 20, -40), along +y, so the azimuth is 0; lowering by 30
        // makes gravity x = -4.905.
        double a = Math.toRadians(heading);
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {(float) (-9.81 * Math.sin(Math.toRadians(lower))),
                        (float) (9.81 * Math.sin(Math.toRadians(raise))), 9.81f}).build());
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[] {(float) (-20 * Math.sin(a)), (float) (20 * Math.cos(a)), -40}).build());
    }

    private void withSensors() throws Exception {
        // Added before launch so that getDefaultSensor in onResume finds them.
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        startPlay();
    }

    @Test
    public void theDialTurnsWithTheHeadingAndLightsFacingTheLuckyDirection() throws Exception {
        withSensors();
        // Heading 165 stores -165 in values[6], so the dial must be drawn at -165 within one
        // degree, lit as compass3 with hari202.
        sense(165, 0, 0);
        String lucky = surface.awaitFrame(f -> f.contains("drawable/compass3 "));
        assertTrue(lucky.contains("drawable/hari202 "));
        assertEquals(-165, dial(lucky), 1);

        // Back to north, the dial returns to 0 and loses its lit form.
        sense(0, 0, 0);
        String north = surface.awaitFrame(f -> f.contains("drawable/compass "));
        assertTrue(north.contains("drawable/hari200 "));
        assertFalse(north.contains("drawable/compass3 "));
        assertEquals(0, dial(north), 1);
    }

    @Test
    public void aFreeObjectSlidesTowardTheLowerEdge() throws Exception {
        withSensors();
        int held = hold();
        // Released before tilting, so the object moves freely instead of staying under the finger.
        touch(view, MotionEvent.ACTION_UP, X, Y);

        // Lowering the right edge must move the object right and leave y exactly unchanged.
        sense(0, 0, 30);
        float[] moved = objects(surface.awaitFrame(f -> objects(f).get(held)[0] != X - 30)).get(held);
        assertTrue("moved right to " + moved[0], moved[0] > X - 30);
        assertEquals(Y - 30, moved[1], 0);

        // Raising the top edge must move it down.
        sense(0, 30, 0);
        moved = objects(surface.awaitFrame(f -> objects(f).get(held)[1] != Y - 30)).get(held);
        assertTrue("moved down to " + moved[1], moved[1] > Y - 30);
    }

    @Test
    public void aTouchCreatesAnObjectThatIsDraggedThenFlung() throws Exception {
        startPlay();
        int held = hold();

        touch(view, MotionEvent.ACTION_MOVE, 500, 400);
        // A drag to (500, 400) places the object at (470, 370), the same 30 offset.
        surface.awaitFrame(f -> objects(f).get(held)[0] == 470 && objects(f).get(held)[1] == 370);

        // A last move 20 to the right before release gives a velocity that carries the object past
        // 500.
        touch(view, MotionEvent.ACTION_MOVE, 520, 400);
        touch(view, MotionEvent.ACTION_UP, 520, 400);
        surface.awaitFrame(f -> objects(f).get(held)[0] > 500);
    }

    @Test
    public void sceneChangeTakesTheLoopToGameOver() throws Exception {
        startPlay();
        // The game-over scene draws no bitmaps, but the loop keeps running.
        view.sceneChange(ActionView.S_GAMEOVER);
        surface.awaitFrame(f -> !f.contains("drawable/"));
        assertTrue(surface.drawer.isAlive());
    }
}

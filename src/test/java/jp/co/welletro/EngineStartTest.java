package jp.co.welletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.tw.miviza.games.oshirore.MainActivity;
import com.tw.miviza.games.oshirore.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {
    /** The launcher takes the whole display; the surface callbacks give the engine the surface's size, then one init and frames. */
    @Test
    public void surfaceStartsTheEngine() {
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(480); // the bars are hidden: the whole display
        display.setRealHeight(800);
        TestHost.launch(MainActivity.class);
        assertEquals("480x800", ALSurfaceView._Width + "x" + ALSurfaceView._Height);
        assertTrue(ALActivity._AbsoluteLayout.getChildAt(0) instanceof ALSurfaceView);
        TestHost.startEngine();
        assertEquals("ALSetScreenSize 1920 1080", TestHost.engineStartLog.get(0));
        assertTrue(TestHost.engineStartLog.get(1).startsWith("ALInit "));
        assertEquals(1, TestHost.engineStartLog.stream().filter(m -> m.startsWith("ALInit")).count());
        assertTrue(TestHost.engineStartLog.contains("ALProcess false"));
    }
}

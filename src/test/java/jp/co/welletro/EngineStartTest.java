package jp.co.welletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tw.miviza.games.oshirore.MainActivity;
import com.tw.miviza.games.oshirore.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {
    /** E1: the launcher loads the engine; the surface callbacks give it the size, one init and frames. */
    @Test
    public void surfaceStartsTheEngine() {
        TestHost.launch(MainActivity.class);
        assertTrue(ALActivity._AbsoluteLayout.getChildAt(0) instanceof ALSurfaceView);
        TestHost.startEngine();
        assertTrue(TestHost.engineStartLog.get(0).startsWith("ALSetScreenSize "));
        assertTrue(TestHost.engineStartLog.get(1).startsWith("ALInit "));
        assertEquals(1, TestHost.engineStartLog.stream().filter(m -> m.startsWith("ALInit")).count());
        assertTrue(TestHost.engineStartLog.contains("ALProcess false"));
    }
}

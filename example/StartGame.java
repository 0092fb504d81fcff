import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tw.miviza.games.oshirore.MainActivity;
import com.tw.miviza.games.oshirore.R;

import jp.co.welletro.ALActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.GameApiServer;
import standin.SnsServer;

/**
 * Starts the game as a device would, with Robolectric as the host: the two stand-in servers on
 * this machine, the real MainApplication and MainActivity, then the surface callbacks. The app's
 * log goes to standard output.
 * mvn -q test -Dtest=StartGame -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        GameApiServer game = new GameApiServer(18080);
        SnsServer sns = new SnsServer(18090, RuntimeEnvironment.getApplication().getString(R.string.MIVIZA_CLIENT_ID),
                RuntimeEnvironment.getApplication().getString(R.string.MIVIZA_GAME_ID));
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // The activity adds its surface view after one second.
            Thread.sleep(1100);
            shadowOf(getMainLooper()).idle();
            SurfaceView view = (SurfaceView) ALActivity._AbsoluteLayout.getChildAt(0);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1920, 1080);
            }
            for (int i = 0; i < 40; i++) {
                Thread.sleep(50);
                shadowOf(getMainLooper()).idle();
            }
        } finally {
            game.stop();
            sns.stop();
        }
    }
}

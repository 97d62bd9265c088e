package vellatec.net.rtapro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host: a 1 kHz sine at half full scale on the microphone,
 * RTA started as Android would, and what the screen shows after about a second written to
 * target/rta.png. Run with: mvn -B test -Dtest=StartRTA
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRTA {
	@Test
	public void start() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// 1 kHz at amplitude 0.5, 48000 samples a second.
		ShadowAudioRecord.setSource(new Tone(48000, 1000, 0.5));
		Activity rta = Robolectric.buildActivity(RTA.class).setup().get();
		// Gives the recorder thread about a second of buffers.
		Thread.sleep(1000);
		// Runs the redraws posted by processBuffer.
		shadowOf(rta.getMainLooper()).idle();
		// The decor view captures the whole window, not only the graph.
		View screen = rta.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory.
		try (FileOutputStream out = new FileOutputStream("target/rta.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

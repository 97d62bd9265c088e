package vellatec.net.rtapro;

import android.app.Activity;

/**
 * Base of the two screens; RtaView reports presses and releases on the graph to it.
 */
public class PlaceholderActivity extends Activity
{
	/**
	 * Called when the graph is pressed; each screen overrides it, the base throws a
	 * NullPointerException.
	 */
	void graphPressed() { throw null; }

	void graphReleased()
	{
	}
	
}

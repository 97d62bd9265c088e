package vellatec.net.rtapro;

import android.app.Activity;

/**
 * Activity with no layout or lifecycle code.
 */
public class PlaceholderActivity extends Activity
{
	/**
	 * Throws a NullPointerException.
	 */
	void abort() { throw null; }

	void doNothing()
	{
	}
	
}

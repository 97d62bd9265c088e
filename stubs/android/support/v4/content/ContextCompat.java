/*
 * Stand-in for the support library's ContextCompat, which no registry reachable here serves.
 * It holds only the member that the app calls and hands the check on to the platform.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
	public static int checkSelfPermission(Context context, String permission) {
		// Unlike the support library, this stub doesn't throw on a null permission.
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}

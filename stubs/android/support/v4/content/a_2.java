/*
 * Stand-in for the support library's permission check (ContextCompat.checkSelfPermission), which
 * the device helpers call under this name. It is not served, so it answers what the context's
 * own permission check answers for this process.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class a_2 {
    public static int b(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}

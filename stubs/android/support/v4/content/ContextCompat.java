/*
 * Stand-in for the support library's permission check. The support library comes only as an AAR,
 * which Maven puts on no class path, so this answers what the context's own permission check
 * answers for this process.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // There is no null check here, unlike the support library, which throws on a null
        // permission.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}

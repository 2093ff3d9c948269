// Stand-in for the support library's ActivityCompat, which the registries don't serve: only the call this library makes.
package android.support.v4.app;

import android.content.Context;
import android.os.Process;

public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // No null check on permission here, unlike the support library, which throws
        // IllegalArgumentException.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}

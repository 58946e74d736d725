/*
 * Runnable that shows its message as a long toast for kind 0 with a Context target. For any other
 * kind, it stores the message as the activity's latestVersion and shows the update dialog, unless
 * the activity is finishing or destroyed.
 */
package app.download;

import android.content.Context;
import android.widget.Toast;

public record MessageTask(Object target, String message, int kind) implements Runnable {
    @Override
    public void run() {
        switch (kind) {
            case 0 -> Toast.makeText((Context) target, message, Toast.LENGTH_LONG).show();
            default -> {
                var holder = (ActivityHolder) target;
                var activity = holder.activity();
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    activity.latestVersion = message;
                    activity.showUpdateDialog();
                }
            }
        }
    }
}

/*
 * Has the LogoView refresh its animations on each content change, with callbacks delivered through
 * the given Handler.
 */
package app.download;

import android.database.ContentObserver;
import android.os.Handler;

public final class SettingsObserver extends ContentObserver {
	public final LogoView view;

	public SettingsObserver(LogoView view, Handler handler) {
		super(handler);
		this.view = view;
	}

	@Override
	public void onChange(boolean selfChange) {
		view.refreshAnimations();
	}
}

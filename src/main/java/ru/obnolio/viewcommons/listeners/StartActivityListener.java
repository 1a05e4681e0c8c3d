package ru.obnolio.viewcommons.listeners;

import android.app.Activity;
import android.content.Intent;

/**
 * Lets code without its own activity start activities through the current screen.
 */
public interface StartActivityListener {

	Activity getAct();

	void startAct(Intent intent);

	void startActForResult(Intent intent, int requestCode);
}

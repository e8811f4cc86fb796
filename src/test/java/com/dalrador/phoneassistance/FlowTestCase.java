package com.dalrador.phoneassistance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

/** Screen helpers shared by the registration, login and payment tests. */
abstract class FlowTestCase extends AppTestCase {

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next started screen of that class, skipping others started before it; null if none. */
	Intent started(Class<?> screen) {
		for (Intent i = nextStarted(); i != null; i = nextStarted()) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
				return i;
			}
		}
		return null;
	}

	Intent waitStarted(Class<?> screen) {
		Intent[] found = new Intent[1];
		waitFor(screen.getSimpleName(), () -> (found[0] = started(screen)) != null);
		return found[0];
	}

	void waitDialog(String text) {
		waitFor("dialog " + text, () -> dialogText() != null && dialogText().contains(text));
	}

	void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Types into fields of the latest dialog's view, then presses its button. */
	void answer(int button, Object... idsAndTexts) {
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((TextView) dialog().findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
		dialog().getButton(button).performClick();
		idle();
	}
}

/*
 * Prints the home screen's view tree, depth first from the decor view, to standard output. Hidden
 * views are skipped together with everything beneath them.
 */
package welbenix.game.numbs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import welbenix.game.numbs.ui.NumbsHomeActivity;

/**
 * The start: runs the game-server stand-in, launches NumbsHomeActivity under Robolectric and prints
 * what the screen shows (mvn test -Dtest=NumbsStart).
 */
public class NumbsStart extends NumbsTestCase {

	@Test
	public void start() {
		// setup takes the activity through create, start and resume before the tree is read.
		Activity home = Robolectric.buildActivity(NumbsHomeActivity.class).setup().get();
		System.out.println("== " + home.getClass().getSimpleName() + " shows:");
		print(home.getWindow().getDecorView(), "");
	}

	static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		// A view with an id above 0 prints its resource entry name; a view without one prints no
		// name.
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		// Text views print with their text whether or not they have an id. Other leaves print only
		// when they have an id, and groups print no line of their own.
		if (v instanceof TextView)
			System.out.println(indent + v.getClass().getSimpleName() + " " + id + ": \"" + ((TextView) v).getText() + "\"");
		else if (!id.isEmpty() && !(v instanceof ViewGroup))
			System.out.println(indent + v.getClass().getSimpleName() + " " + id);
		// Children are indented two more spaces only under a group that has an id, so wrapper
		// layouts without ids add no depth.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
	}
}

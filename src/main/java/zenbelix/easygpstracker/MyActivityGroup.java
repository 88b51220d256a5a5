/*
 * Keeps childIds as a stack of LocalActivityManager ids. startChildActivity pushes an id and
 * finishFromChild pops one. After each change, the decor view of the child on top becomes the
 * group's content. While more than one child is stacked, dispatchKeyEvent turns Back into that
 * child's finish.
 */
package zenbelix.easygpstracker;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.KeyEvent;

import java.util.ArrayList;

/**
 * Shows a stack of child activities inside one tab: the child started last fills the group's
 * window. When it finishes, through its own finish() or Back, the child below it shows again.
 */
public class MyActivityGroup extends ActivityGroup {

	/**
	 * Ids in start order, so the last entry is the child on screen. Only finishFromChild removes
	 * entries.
	 */
	ArrayList<String> childIds = new ArrayList<String>();

	public void startChildActivity(String id, Intent intent) {
		childIds.add(id);
		setContentView(getLocalActivityManager().startActivity(id, intent).getDecorView());
	}

	/**
	 * The first child's finish closes the group, as it would without the stack.
	 */
	@Override
	public void finishFromChild(Activity child) {
		if (childIds.size() < 2) {
			super.finishFromChild(child);
			return;
		}
		LocalActivityManager lam = getLocalActivityManager();
		// Destroys the top child and drops its id. It then starts the child below again with the
		// intent it was started with, so its window can fill the group once more.
		lam.destroyActivity(childIds.remove(childIds.size() - 1), true);
		String id = childIds.get(childIds.size() - 1);
		setContentView(lam.startActivity(id, lam.getActivity(id).getIntent()).getDecorView());
	}

	/**
	 * Back reaches the group before its children, so that it closes the child on top.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both the down and the up event of Back are consumed, so nothing above the group sees
		// them. Only the up event finishes the child, once per press. With a single child, Back
		// takes the usual path.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && childIds.size() > 1) {
			if (event.getAction() == KeyEvent.ACTION_UP) getCurrentActivity().finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}

package com.teltalix.paddypower.custom;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * In a FLAG_FULLSCREEN window the soft keyboard does not resize the content: on each layout
 * change the content view's child is given the height of the visible window frame, so the page's
 * inputs stay above the keyboard.
 */
public class AndroidBug5497Workaround {

	private final View mChildOfContent;
	/**
	 * Starts at 0, so the first layout always sets the height.
	 */
	private int usableHeightPrevious;

	/**
	 * Call after setContentView(): it reads the first child of the content view and rewrites its
	 * height.
	 */
	public static void assistActivity(Activity activity) {
		new AndroidBug5497Workaround(activity);
	}

	private AndroidBug5497Workaround(Activity activity) {
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		mChildOfContent = content.getChildAt(0);
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				possiblyResizeChildOfContent();
			}
		});
	}

	private void possiblyResizeChildOfContent() {
		Rect visibleFrame = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(visibleFrame);
		// Height of the part of the window not covered, e.g. 1920 px less a 700 px keyboard gives
		// 1220.
		int usableHeightNow = visibleFrame.height();
		// Only on a change, because requestLayout() brings another global layout and this listener
		// would run again.
		if (usableHeightNow != usableHeightPrevious) {
			ViewGroup.LayoutParams layoutParams = mChildOfContent.getLayoutParams();
			layoutParams.height = usableHeightNow;
			mChildOfContent.requestLayout();
			usableHeightPrevious = usableHeightNow;
		}
	}
}

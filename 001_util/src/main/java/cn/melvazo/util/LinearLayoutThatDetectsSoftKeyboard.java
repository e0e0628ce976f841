/*
 * Infers the soft keyboard from the height offered in each measure pass. shown starts null, so the
 * first measure after a listener is set always reports. The check runs before super.onMeasure, so
 * children that the listener resizes are measured in this same pass.
 */
package cn.melvazo.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A LinearLayout that tells its listener, as it is measured, when the soft keyboard shows or goes. */
public class LinearLayoutThatDetectsSoftKeyboard extends LinearLayout {
	public interface Listener {
		void onSoftKeyboardShown(boolean isShowing);
	}

	private Listener listener;
	private Boolean shown;

	public LinearLayoutThatDetectsSoftKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int screen = getResources().getDisplayMetrics().heightPixels;
		// the keyboard takes far more than the status and navigation bars
		boolean showing = screen - MeasureSpec.getSize(heightMeasureSpec) > screen / 4;
		// told on a change only, as the listener's layout changes measure this again
		if (listener != null && !Boolean.valueOf(showing).equals(shown)) {
			shown = showing;
			listener.onSoftKeyboardShown(showing);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

package cn.melvazo.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A LinearLayout that tells its listener, as it is measured, whether the soft keyboard is shown. */
public class LinearLayoutThatDetectsSoftKeyboard extends LinearLayout {
	public interface Listener {
		void onSoftKeyboardShown(boolean isShowing);
	}

	private Listener listener;

	public LinearLayoutThatDetectsSoftKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int screen = getResources().getDisplayMetrics().heightPixels;
		// the keyboard takes far more than the status and navigation bars
		if (listener != null) listener.onSoftKeyboardShown(screen - height > screen / 4);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

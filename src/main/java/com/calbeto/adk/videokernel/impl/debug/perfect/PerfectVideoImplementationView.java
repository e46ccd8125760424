/*
 * Debug view on a gray background with one large line of text for the percentage played and a
 * small line for the playback state. update() and setState() both post their work to the view's
 * queue, so they can be called from any thread. The ready flag makes update() do nothing until the
 * constructor has built both text views.
 */
package com.calbeto.adk.videokernel.impl.debug.perfect;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PerfectVideoImplementationView extends RelativeLayout {

	private final TextView percentPlayedTextView;
	private final TextView stateTextView;
	private boolean ready = false;

	public PerfectVideoImplementationView(Context context) {
		super(context);
		setBackgroundColor(Color.GRAY);

		percentPlayedTextView = new TextView(getContext());
		percentPlayedTextView.setText("0%");
		percentPlayedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 30);
		RelativeLayout.LayoutParams durationLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		percentPlayedTextView.setLayoutParams(durationLayout);
		addView(percentPlayedTextView);

		stateTextView = new TextView(getContext());
		// The initial state shows PAUSING in red, once the posted runnable runs.
		setState(State.PAUSING);
		stateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
		RelativeLayout.LayoutParams stateLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		stateTextView.setLayoutParams(stateLayout);
		addView(stateTextView);

		ready = true;
	}

	public void update(final int currentPosition, final int duration) {
		if (ready) {
			this.post(new Runnable() {
				@Override
				public void run() {
					// A zero or negative duration or a negative position shows "0%".
					if (duration > 0 && currentPosition >= 0) {
						// The result is rounded to three decimals; for example, position 1234 and
						// duration 5000 give 0.2468 × 100000 = 24680, and 24680 / 1000 = 24.68.
						float percent = Math.round((float) currentPosition / duration * 100000f) / 1000f;
						StringBuilder stringBuilder = new StringBuilder();
						stringBuilder.append(percent);
						// Zeros are padded to six characters, so 24.68 becomes "24.680%" and 5.0
						// becomes "5.0000%".
						while (stringBuilder.length() < 6) {
							stringBuilder.append(0);
						}
						stringBuilder.append("%");
						percentPlayedTextView.setText(stringBuilder.toString());
					} else {
						percentPlayedTextView.setText("0%");
					}
				}
			});
		}
	}

	public void setState(final State state) {
		post(new Runnable() {
			@Override
			public void run() {
				stateTextView.setText(state.toString());
				// Each state gets its own colour.
				switch (state) {
					case PAUSING:
						stateTextView.setTextColor(Color.RED);
						break;
					case PLAYING:
						stateTextView.setTextColor(Color.GREEN);
						break;
					case SEEKING:
						stateTextView.setTextColor(Color.YELLOW);
						break;
				}

			}
		});

	}

	public enum State {
		PAUSING, PLAYING, SEEKING;
	}
}

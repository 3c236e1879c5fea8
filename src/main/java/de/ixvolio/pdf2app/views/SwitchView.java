package de.ixvolio.pdf2app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.ixvolio.wintech.R;

/**
 * An on/off switch drawn as an image. It starts off and changes only through toggle; the owner
 * decides on a click what the new state is.
 */
public class SwitchView extends ImageView {

	private boolean isOn = false;

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.switch_off);
	}

	public boolean isSwitchOn() {
		return isOn;
	}

	/**
	 * Sets the state and shows its image.
	 * 
	 * @param on
	 *            true for on, false for off
	 */
	public void toggle(boolean on) {
		isOn = on;
		setImageResource(on ? R.drawable.switch_on : R.drawable.switch_off);
	}
}

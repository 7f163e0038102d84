/*
 * Implements the alpha interface with a method that changes nothing on the view.
 */
package fr.allano.vvmandroid.ui;

import android.view.View;

public class AlphaOld implements AlphaCompatibilty{
	@Override
	public void setAlpha(float value, View view) {
		return;
	}
}

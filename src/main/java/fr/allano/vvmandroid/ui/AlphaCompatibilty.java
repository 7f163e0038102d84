/*
 * Declares a single method that applies an alpha value to a view.
 */
package fr.allano.vvmandroid.ui;

import android.view.View;

public interface AlphaCompatibilty {

	public void setAlpha(float value,View view);

}

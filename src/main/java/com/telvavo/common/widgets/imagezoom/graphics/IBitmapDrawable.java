/*
 * Anything that can hand back the Bitmap it draws.
 */
package com.telvavo.common.widgets.imagezoom.graphics;

import android.graphics.Bitmap;

public interface IBitmapDrawable {
	Bitmap getBitmap();
}

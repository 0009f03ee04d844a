/*
 * Maps a gravity to the picker animation: Gravity.BOTTOM gives slide-in or slide-out by isInsert,
 * anything else NO_ANIM.
 */
package com.galnotra.sdk;

import android.view.Gravity;

public class PickerAnim {
	public static final int NO_ANIM = -1;

	public static int getAnimRes(int gravity, boolean isInsert) {
		switch (gravity) {
			// 底部出现动画效果
			case Gravity.BOTTOM:
				return isInsert ? R.anim.lilith_sdk_pickerview_slide_in_bottom :
						R.anim.lilith_sdk_pickerview_slide_out_bottom;
			default:
				return NO_ANIM;
		}
	}

}

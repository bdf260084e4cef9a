/*
 * Stand-in for the Umeng social SDK: the on/off switch of a user-centre row. The field a is true
 * while a request started by this switch is running. The on/off look is set by the user centre
 * (view.abs.aa).
 */
package com.umeng.socialize.view.wigets;

import android.content.Context;
import android.widget.ImageView;

public class SwitchImageView extends ImageView {

	public boolean a;

	public SwitchImageView(Context context) {
		super(context);
	}
}

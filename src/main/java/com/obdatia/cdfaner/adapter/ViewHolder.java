/*
 * Package-private holder with a single ImageView field, img.
 */
package com.obdatia.cdfaner.adapter;

import android.widget.ImageView;

class ViewHolder {

    ImageView img;
}

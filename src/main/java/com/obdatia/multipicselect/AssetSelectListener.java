/*
 * Declares a callback that exposes the positions of the currently selected items.
 */
package com.obdatia.multipicselect;

import java.util.ArrayList;

public interface AssetSelectListener {
	/**
	 * 返回的是一个只读的位置List，对List的修改可能导致不可预测的行为
	 * */
	public ArrayList<Integer> getSelectedItemPositions();
}

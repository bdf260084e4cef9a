/*
 * Callbacks a host implements to receive either one chosen file path or a list of paths.
 */
package com.obdatia.multipicselect;

import java.util.ArrayList;

public interface CursorFilesListener {

	public void onCursorAssetsSelect(String singleFilePath);

	public void onDeliverCursorAssets(ArrayList<String> filePaths);
}

/*
 * Hosts a prebuilt view: onCreateView returns whatever blockContent its owner set, or null and so
 * no view if unset; shouldRemove is only stored here.
 */
package com.fg.iloveny;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class AdventureBlockFragment extends Fragment {

	public View blockContent;
	public Boolean shouldRemove = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		return blockContent;
	}
}

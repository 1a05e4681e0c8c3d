/*
 * Creates the search list screen, with its open-source-fragment flag carried in the arguments
 * Bundle so it survives recreation. onCreate turns on the favorites holder, and onCreateView reads
 * the flag back before the parent builds the view.
 */
package com.ixdalio.radiocent.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SearchFragment extends AbstractRadioListFragment {

    public static SearchFragment getInstance(boolean needOpenSourceFragment)
    {
        SearchFragment sf = new SearchFragment();
        Bundle args = new Bundle();
        args.putBoolean(OPEN_SOURCE_FRAGMENT, needOpenSourceFragment);
        sf.setArguments(args);
        return sf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        needViewFavoritesHolder = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState)
    {
        // Read before delegating to super.onCreateView; an absent key gives true.
        needOpenSourceFragment = getArguments().getBoolean(OPEN_SOURCE_FRAGMENT, true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}

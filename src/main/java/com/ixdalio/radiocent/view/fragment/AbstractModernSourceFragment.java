/*
 * Base for fragments that list sources. Its onCreate gets the properties service, picks the
 * clipboard API that matches the platform level, and retains the instance. Subclasses supply
 * refreshList.
 */
package com.ixdalio.radiocent.view.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.PropertiesManagementService;

public abstract class AbstractModernSourceFragment extends Fragment {

    protected PropertiesManagementService propertiesMS;

    protected ClipboardManager clipboardManager;
    protected android.text.ClipboardManager oldClipboardManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FactoryService fs = FactoryService.getInstance(getActivity());
        propertiesMS = fs.getPropertiesMS();
        // Exactly one of the two clipboard fields is set: the newer one from Honeycomb on, the
        // text-only one before that. Callers test clipboardManager for null to choose.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        else
            oldClipboardManager = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        setRetainInstance(true);
    }

    public abstract void refreshList();

}

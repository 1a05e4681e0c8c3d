/*
 * Base fragment for station lists. In onCreate it takes the properties service from FactoryService
 * and the text clipboard service from the activity. It holds the list view, popup menu and banner
 * header fields that subclasses fill in and use.
 */
package com.ixdalio.radiocent.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.service.IPropertiesManagementService;

import ru.obnolio.viewcommons.views.popupmenu.twitter.QuickAction;

public abstract class AbstractSourceFragment extends Fragment implements
        AdapterView.OnItemClickListener, QuickAction.OnActionItemClickListener,
        AdapterView.OnItemLongClickListener {

    protected IPropertiesManagementService propertiesMS;

    private ImageView banner;

    protected LinearLayout bannerBlock;

    protected ListView listView;

    protected ClipboardManager clipboardManager;

    protected QuickAction menu;

    protected Handler bannerViewHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getActivity is already set when onCreate runs, so the services are looked up before
        // super.onCreate is called.
        FactoryService factory = FactoryService.getInstance(getActivity());
        propertiesMS = factory.getPropertiesMS();
        clipboardManager = (android.text.ClipboardManager) getActivity().getSystemService(
                Context.CLIPBOARD_SERVICE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        startBannerRotation();
    }

    /**
     * listView must be assigned before this is called. The header is not selectable and takes
     * position 0, which shifts every row position by one.
     */
    protected void addBannerBlock() {
        bannerBlock = new LinearLayout(getActivity());
        android.widget.AbsListView.LayoutParams bannerBlockParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        bannerBlock.setLayoutParams(bannerBlockParams);
        activateBanner();
        listView.addHeaderView(bannerBlock, null, false);
    }

    private void activateBanner() {
    }

    private void startBannerRotation() {
    }
}

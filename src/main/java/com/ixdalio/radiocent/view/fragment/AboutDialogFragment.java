/*
 * Shows an about dialog with the app's version name and build code, plus a button that opens a
 * store page in whatever app handles the view intent. The shared count field drives a hidden
 * four-step sequence across the dialog's views: long-press the version, tap the logo, tap the
 * version, then tap the site view. The last step turns on two flags through the properties
 * service. Each step advances only when count holds the previous step's value, so taps made out of
 * order do nothing.
 */
package com.ixdalio.radiocent.view.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.PropertiesManagementService;

public class AboutDialogFragment extends DialogFragment {

    private PropertiesManagementService propertiesMS;

    /**
     * Sequence position: 0 before the first step, then 1, 2 and 3; it never goes past 3, so every
     * later site tap applies the flags again.
     */
    private int count = 0;

    /**
     * Theme 0 keeps the default dialog theme; only the title bar is removed.
     */
    public static AboutDialogFragment getInstance() {
        AboutDialogFragment fragment = new AboutDialogFragment();
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE,0);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken in onCreate so it is ready before any view listener can fire.
        propertiesMS = FactoryService.getInstance(getActivity()).getPropertiesMS();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_layout, container, false);

        TextView versionTV = (TextView) view.findViewById(R.id.version);
        try {
            // If the app's own package lookup fails, the version text and both of its listeners
            // are never set, so count stays 0 and the sequence cannot start.
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String ver = packageInfo.versionName;
            int build = packageInfo.versionCode;

            // Formats the version name and the code, for example "1.2" and 5, into the
            // version_title string.
            versionTV.setText(getString(R.string.version_title, ver, build));

            versionTV.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (count == 0) {
                        count++;
                        Toast.makeText(getActivity(), "Ok", Toast.LENGTH_LONG).show();
                    }
                    // Returning false leaves the press unhandled, so the click listener may also
                    // run; it needs count 2, so it does nothing at this step.
                    return false;
                }
            });

            versionTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Third step; this runs only after the logo tap has moved count to 2.
                    if (count == 2) {
                        count++;
                        Toast.makeText(getActivity(), "Ok!!", Toast.LENGTH_LONG).show();
                    }
                }
            });

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        view.findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Second step; this needs the long press on the version first.
                if (count == 1) {
                    count++;
                    Toast.makeText(getActivity(), "Ok!", Toast.LENGTH_LONG).show();
                }
            }
        });

        view.findViewById(R.id.site).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Final step; count is not incremented here.
                if (count == 3) {
                    propertiesMS.setHaveSkyBlueDesign(true);
                    propertiesMS.setHaveAlarmManager(true);
                    Toast.makeText(getActivity(), "Thou shouldst eat to live; not live to eat.", Toast.LENGTH_LONG).show();
                }
            }
        });

        view.findViewById(R.id.allAppsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent allAppsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=EXAMPLE_DEVELOPER"));
                startActivity(allAppsIntent);
            }
        });

        return view;
    }

}

/*
 * Builds the settings screen from a preference resource and shows stored values from propertiesMS
 * as summaries. The sync account is chosen through the Google account picker, and the result is
 * saved in onActivityResult. The proxy address, port and auth toggle are enabled only while the
 * proxy is on; login and password also need auth on. Toggling the proxy or auth flags a proxy
 * change. net_buffer and orientation_lock go through the fragment's own onPreferenceChange, where
 * the buffer is checked and broadcast.
 */
package com.ixdalio.radiocent.view.fragment;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;

import com.google.android.gms.common.AccountPicker;
import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.utils.ConnectionParamsHolder;
import com.ixdalio.radiocent.impl.utils.StringUtils;
import com.ixdalio.radiocent.service.IPropertiesManagementService;
import com.ixdalio.radiocent.service.ISongManagementService;

public class SettingsFragment extends PreferenceFragment implements OnPreferenceChangeListener
{
    protected static final int PICK_DIRECTORY_REQ = 1001;
    /**
     * Request code passed to startActivityForResult by the account preference and matched in
     * onActivityResult.
     */
    private static final int ACCOUNT_PICKER_REQ = 1000;

    private FactoryService factory;

    private IPropertiesManagementService propertiesMS;
    private ISongManagementService songMS;
    
    private Preference syncAccountPref;
    private Preference proxyAddressPref;
    private Preference proxyPortPref;
    private CheckBoxPreference proxyAuthEnabledPref;
    private Preference proxyLoginPref;
    private Preference proxyPasswordPref;
    
    public static SettingsFragment getInstance()
    {
        SettingsFragment f = new SettingsFragment();

        return f;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case ACCOUNT_PICKER_REQ:
            // A cancelled pick or a result without extras changes nothing.
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null)
            {
                String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                String oldName = propertiesMS.getSyncAccount();
                // A name is saved and flagged as changed only when it is non-empty and differs
                // from the stored one.
                if (!StringUtils.isEmpty(name) && !name.equals(oldName))
                {
                    syncAccountPref.setSummary(name);
                    propertiesMS.setSyncAccount(name);
                    propertiesMS.setChangeSyncAccount(true);
                }
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        factory = FactoryService.getInstance(getActivity());
        propertiesMS = factory.getPropertiesMS(null);
        
        // Must run before any findPreference call, or those lookups find no preferences.
        addPreferencesFromResource(R.layout.settings_fragment_layout);
        
        syncAccountPref = findPreference("sync_account");
        syncAccountPref.setSummary(propertiesMS.getSyncAccount());
        syncAccountPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Restricts the picker to Google accounts without always prompting.
                Intent chooseAccountIntent = AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, null, null, null, null);
                startActivityForResult(chooseAccountIntent, ACCOUNT_PICKER_REQ);

                return true;
            }
        });
        
        CheckBoxPreference orientationLockPref = (CheckBoxPreference) findPreference("orientation_lock");
        orientationLockPref.setOnPreferenceChangeListener(this);

        EditTextPreference netBufferPref = (EditTextPreference) findPreference("net_buffer");
        netBufferPref.setOnPreferenceChangeListener(this);

        proxyAddressPref = findPreference("proxy_address");
        proxyAddressPref.setSummary(propertiesMS.getProxyAddress());
        proxyAddressPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The summary mirrors the entered text; returning true lets the preference save
                // it.
                preference.setSummary(newValue.toString());
                return true;
            }
        });
        proxyPortPref = findPreference("proxy_port");
        proxyPortPref.setSummary(propertiesMS.getProxyPort());
        proxyPortPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(newValue.toString());
                return true;
            }
        });
        proxyAuthEnabledPref = (CheckBoxPreference) findPreference("proxy_authorization_enabled");
        proxyLoginPref = findPreference("proxy_login");
        proxyLoginPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                preference.setSummary(newValue.toString());
                return true;
            }
        });
        proxyLoginPref.setSummary(propertiesMS.getProxyAuthLogin());
        proxyPasswordPref = findPreference("proxy_password");
        // The password is never shown: a non-empty stored value shows a mask, and the listener
        // below clears the mask for an empty entry.
        if(!StringUtils.isEmpty(propertiesMS.getProxyAuthPassword()))
            proxyPasswordPref.setSummary("******");
        proxyPasswordPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                if(newValue.toString().length() > 0)
                    proxyPasswordPref.setSummary("******");
                else
                    proxyPasswordPref.setSummary(null);
                return true;
            }
        });
        // Sets the same enabled states as the proxy_enabled listener below; the two must stay in
        // step.
        if(propertiesMS.proxyIsEnabled())
        {
            proxyAddressPref.setEnabled(true);
            proxyPortPref.setEnabled(true);
            proxyAuthEnabledPref.setEnabled(true);
            if(propertiesMS.proxyAuthIsEnabled()){
                proxyLoginPref.setEnabled(true);
                proxyPasswordPref.setEnabled(true);
            }
            else{
                proxyLoginPref.setEnabled(false);
                proxyPasswordPref.setEnabled(false);
            }
        }
        else
        {
            proxyAddressPref.setEnabled(false);
            proxyPortPref.setEnabled(false);
            proxyAuthEnabledPref.setEnabled(false);
            proxyLoginPref.setEnabled(false);
            proxyPasswordPref.setEnabled(false);
        }
        CheckBoxPreference proxyEnabledPref = (CheckBoxPreference) findPreference("proxy_enabled");
        proxyEnabledPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                boolean enabled = (Boolean) newValue;
                if(enabled){
                    proxyAddressPref.setEnabled(true);
                    proxyPortPref.setEnabled(true);
                    proxyAuthEnabledPref.setEnabled(true);
                    // The auth state is read from propertiesMS, not from the checkbox widget.
                    if(propertiesMS.proxyAuthIsEnabled()){
                        proxyLoginPref.setEnabled(true);
                        proxyPasswordPref.setEnabled(true);
                    }
                    else{
                        proxyLoginPref.setEnabled(false);
                        proxyPasswordPref.setEnabled(false);
                    }
                }
                else
                {
                    proxyAddressPref.setEnabled(false);
                    proxyPortPref.setEnabled(false);
                    proxyAuthEnabledPref.setEnabled(false);
                    proxyLoginPref.setEnabled(false);
                    proxyPasswordPref.setEnabled(false);
                }
                // Flags the proxy as changed for whichever way it was toggled.
                propertiesMS.setProxyChanged(true);
                return true;
            }
        });
        proxyAuthEnabledPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // A CheckBoxPreference delivers its new value as a Boolean.
                boolean enabled = (Boolean) newValue ;
                if(enabled){
                    proxyLoginPref.setEnabled(true);
                    proxyPasswordPref.setEnabled(true);
                }
                else{
                    proxyLoginPref.setEnabled(false);
                    proxyPasswordPref.setEnabled(false);
                }
                propertiesMS.setProxyChanged(true);
                return true;
            }
        });
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Returning false rejects the entry and keeps the old value: "12345" fails the length
        // check, "abc" fails parsing, and "2048" is accepted and broadcast.
        if(preference.getKey().equals("net_buffer")){
            if(newValue.toString().length() > 4)
                return false;
            int buffer = 0;
            try{
                buffer = Integer.parseInt(newValue.toString());
            }
            catch(NumberFormatException nfe){
                return false;
            }
            Intent playerService = getBroadcastIntent();
            // The buffer value travels under the "rec_mode" key, next to an "action" extra naming
            // the operation.
            playerService.putExtra("action", "set_net_buffer_lenght");
            playerService.putExtra("rec_mode", buffer);
            Activity activity = getActivity();
            activity.sendBroadcast(playerService);
        
        }
        else if(preference.getKey().equals("orientation_lock"))
            propertiesMS.setChangeOrientationLock(true);
        return true;
    }
    
    private Intent getBroadcastIntent(){
        // The intent carries only SERVICE_BROADCAST_ACTION; onPreferenceChange adds the extras.
        Intent service = new Intent(ConnectionParamsHolder.SERVICE_BROADCAST_ACTION);
        return service;
    }
}

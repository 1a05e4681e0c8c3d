/*
 * Contract for network work: checking connectivity, resolving a station's stream URL (which can
 * fail with NetworkException), fetching RBTContent by name, and refreshing the station list, with
 * the refresh calls taking Handler arguments.
 */
package com.ixdalio.radiocent.service;

import android.os.Handler;

import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.domain.RBTContent;
import com.ixdalio.radiocent.impl.exception.NetworkException;
import com.ixdalio.radiocent.impl.utils.INetworkObserver;

public interface INetworkManagementService extends INetworkObserver {
    RBTContent getRBTContent(String name);

    boolean internetIsAvailable();

    String getRadioUrl(IRadioStation stationRadio) throws NetworkException;

    void updateRadioList(Handler endTaskHandler);

    void realUpdateRadioList();

    boolean isUpdating();

    void setUpdateStationHandler(Handler updateStationHandler);

}

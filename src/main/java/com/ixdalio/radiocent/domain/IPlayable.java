/*
 * Something playable with a name and a bitrate that can be passed between components as a
 * Parcelable.
 */
package com.ixdalio.radiocent.domain;

import android.os.Parcelable;

public interface IPlayable extends INameable, Parcelable {

    String getBitrate();

    void setBitrate(String bitrate);
}

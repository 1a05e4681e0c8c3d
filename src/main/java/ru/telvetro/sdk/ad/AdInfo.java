/*
 * Holds an ad's display state (banner, text, link, type and playback timing, which AudioBannerAd
 * fills in whole seconds) plus the click, close and skip actions that subclasses implement.
 */
package ru.telvetro.sdk.ad;

import java.io.Serializable;

import ru.telvetro.sdk.DigitalBoxSdk;

abstract public class AdInfo implements Serializable {
    public boolean isSkippable;
    public String banner;
    public String text;
    public String link;
    public DigitalBoxSdk.AdType type;
    public int timeRemaining;
    public int timeBeforeSkip;
    public int duration;
    public int timePlayed;

    public abstract void registerClick();

    public abstract void registerClose();

    public abstract void registerSkip();
}

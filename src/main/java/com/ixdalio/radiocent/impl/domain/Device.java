package com.ixdalio.radiocent.impl.domain;

/**
 * The screen the app runs on: phone or tablet, orientation and size in pixels.
 */
public class Device {

    private final boolean phone;

    private boolean portrait;

    private int height;

    private int width;

    public Device(boolean phone) {
        this.phone = phone;
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public String toString() {
        return (phone ? "phone" : "tablet") + ", " + (portrait ? "portrait" : "landscape") + ", " + width + "x" + height;
    }
}

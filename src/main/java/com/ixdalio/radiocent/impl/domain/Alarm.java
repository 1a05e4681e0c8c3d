/*
 * Holds one alarm's settings as a mutable bean: the station to play, a label and description, the
 * time of day as hour and minute, whether it repeats and on which days, whether it is switched on,
 * and the volume. Its id comes from AbstractDomainObject through setId, which only the full
 * constructor calls here.
 */
package com.ixdalio.radiocent.impl.domain;

import com.ixdalio.radiocent.domain.IRadioStation;

import ru.obnolio.utilcommons.domain.AbstractDomainObject;

/**
 * An alarm as kept in the "alarms" table; equal by id, which stays null until it is saved.
 * The repeat model is seven "0"/"1" day flags joined by ";", Sunday first.
 */
public class Alarm extends AbstractDomainObject<Integer> {

    private static final long serialVersionUID = 1L;

    /**
     * isAllDays compares against this exact string, so a model with spaces or another separator
     * never counts as all days, even when every day is set.
     */
    private static final String ALL_DAYS = "1;1;1;1;1;1;1";

    private IRadioStation station;

    private String name;

    private String description;

    /**
     * Boxed, so an alarm made with the empty constructor returns null from getHour and getMinute
     * until a time is set. The setters take int, so they cannot set the value back to null.
     */
    private Integer hour;

    private Integer minute;

    private boolean repeat;

    /**
     * The default marks no day. The full constructor replaces it with whatever it is given,
     * including null.
     */
    private String repeatModel = "0;0;0;0;0;0;0";

    private boolean active;

    private int volume;

    public Alarm() {
    }

    /**
     * Fills every field in one call. The hour and minute ints are autoboxed into the Integer
     * fields.
     */
    public Alarm(int id, IRadioStation station, String name, String description, int hour, int minute,
                 boolean repeat, String repeatModel, boolean active, int volume) {
        setId(id);
        this.station = station;
        this.name = name;
        this.description = description;
        this.hour = hour;
        this.minute = minute;
        this.repeat = repeat;
        this.repeatModel = repeatModel;
        this.active = active;
        this.volume = volume;
    }

    public IRadioStation getStation() {
        return station;
    }

    public void setStation(IRadioStation station) {
        this.station = station;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public Integer getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public String getRepeatModel() {
        return repeatModel;
    }

    public void setRepeatModel(String repeatModel) {
        this.repeatModel = repeatModel;
    }

    /**
     * True when every one of the seven days is flagged.
     */
    public boolean isAllDays() {
        // A null model gives false here instead of throwing, because equals is called on the
        // constant.
        return ALL_DAYS.equals(repeatModel);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}

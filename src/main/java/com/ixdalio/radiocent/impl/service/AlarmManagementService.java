/*
 * Keeps one shared AlarmManagementService and passes each alarm lookup, listing, delete and save
 * straight to the AlarmDao built from the first context. saveAlarm chooses between creating and
 * updating the row.
 */
package com.ixdalio.radiocent.impl.service;

import android.content.Context;

import com.ixdalio.radiocent.impl.dao.AlarmDao;
import com.ixdalio.radiocent.impl.domain.Alarm;

import java.util.List;

public class AlarmManagementService {
    
    private static AlarmManagementService alarmMS;
    private AlarmDao alarmDao;
    
    private AlarmManagementService(Context context) {
        this.alarmDao = new AlarmDao(context);
    }
    
    /**
     * Once an instance is stored it is returned as is, and the passed context is ignored;
     * otherwise a new service is built from this context under the class lock and stored.
     */
    public static AlarmManagementService getInstance(Context context) {
        if(alarmMS != null) {
            return alarmMS;
        } 
        synchronized(AlarmManagementService.class) {
            alarmMS = new AlarmManagementService(context);
            return alarmMS;
        }
    }
    
    public void deleteAlarm(Alarm alarm) {
        alarmDao.delete(alarm);
    }
    
    public Alarm getAlarmByHourAndMinute(Integer hour, Integer minute) {
        return alarmDao.getByHourAndMinute(hour, minute);
    }
    
    public Alarm getAlarmById(Integer id) {
        return alarmDao.getById(id);
    }
    
    public List<Alarm> getAllAlarms() {
        return alarmDao.getAll();
    }
    
    public void saveAlarm(Alarm alarm) {
        // A null id means the alarm has not been stored yet, so it is created; any other id is
        // updated.
        if(alarm.getId() == null) {
            alarmDao.create(alarm);
        } else {
            alarmDao.update(alarm);
        }
    }
}

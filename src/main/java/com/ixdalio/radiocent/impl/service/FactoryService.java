/*
 * Holds one application-wide factory and builds each management service lazily, the first time its
 * getter is called, always with the context the factory was created with. getInstance(Context)
 * must run before the no-argument getInstance, which throws while no factory exists. Each getter
 * reads its field, then checks it again under a lock on the factory before creating the service,
 * so callers that race on the first call get the same object. getSongMS makes sure the properties
 * service exists before it builds the song service.
 */
package com.ixdalio.radiocent.impl.service;

import android.content.Context;
import android.os.Handler;

import com.ixdalio.radiocent.impl.exception.CreateFactoryException;
import com.ixdalio.radiocent.service.INetworkManagementService;
import com.ixdalio.radiocent.service.IRadioStationManagementService;
import com.ixdalio.radiocent.service.ISongManagementService;

public class FactoryService {
    
    private static FactoryService factory;
    private Context context;
    
    private FiltersManagementService filtersMS;
    private INetworkManagementService networkMS;
    private PropertiesManagementService propertiesMS;
    private IRadioStationManagementService radioStationMS;
    private ISongManagementService songMS;
    
    private FactoryService(Context context) {
        this.context = context;
    }
    
    /**
     * Cannot create the factory because no context is given here; it only returns one that an
     * earlier getInstance(Context) call stored.
     */
    public static FactoryService getInstance() throws CreateFactoryException {
        if(factory == null) {
            throw new CreateFactoryException("Context is NULL. FactoryService.getInstance()");
        }
        return factory;
    }
    
    /**
     * The class lock and the second check mean that a thread which loses the race returns the
     * factory the winner stored. The first context kept here is used for every service, and
     * contexts passed to later calls are ignored.
     */
    public static FactoryService getInstance(Context context) {
        if(factory != null) {
            return factory;
        } else {
            synchronized(FactoryService.class) {
                if(factory != null) {
                    return factory;
                } else {
                    factory = new FactoryService(context); 
                    return factory;
                }
            }
        }
    }
    
    public FiltersManagementService getFiltersMS() {
        if(filtersMS != null) {
            return filtersMS;
        } else {
            synchronized (this) {
                if(filtersMS != null) {
                    return filtersMS;
                }
                filtersMS = new FiltersManagementService(context);
                return filtersMS;
            }
        }
    }
    
    public INetworkManagementService getNetworkMS() {
        if(networkMS != null) {
            return networkMS;
        } else {
            synchronized(this) {
                if(networkMS != null) {
                    return networkMS;
                }
                networkMS = new NetworkManagementService(context);
                return networkMS;
            }
        }
    }
    
    public PropertiesManagementService getPropertiesMS() {
        if(propertiesMS != null) {
            return propertiesMS;
        } else {
            synchronized(this) {
                if(propertiesMS != null) {
                    return propertiesMS;
                }
                // Built with no volume change handler, the same as calling getPropertiesMS(null)
                // first.
                propertiesMS = new PropertiesManagementService(context, null);
                return propertiesMS;
            }
        }
    }
    
    /**
     * The handler is used only if this call creates the service. If any getter has already created
     * it, the existing instance is returned and the handler is not applied.
     */
    public PropertiesManagementService getPropertiesMS(Handler volumeControllChangeHandler) {
        if(propertiesMS != null) {
            return propertiesMS;
        } else {
            synchronized(this) {
                if(propertiesMS != null) {
                    return propertiesMS;
                }
                propertiesMS = new PropertiesManagementService(context, volumeControllChangeHandler);
                return propertiesMS;
            }
        }
    }
    
    public IRadioStationManagementService getRadioStationMS() {
        if(radioStationMS != null) {
            return radioStationMS;
        } else {
            synchronized(this) {
                if(radioStationMS != null) {
                    return radioStationMS;
                }
                radioStationMS = new RadioStationManagementService(context);
                return radioStationMS;
            }
        }
    }
    
    public ISongManagementService getSongMS() {
        if(songMS != null) {
            return songMS;
        } else {
            // When the properties service does not exist yet, it is created here with no volume
            // handler. The field check runs outside the lock, but getPropertiesMS takes the lock
            // itself.
            if(propertiesMS == null) {
                propertiesMS = getPropertiesMS(null);
            }
            synchronized(this) {
                if(songMS != null) {
                    return songMS;
                }
                songMS = new SongManagemenService(context, 0);
                return songMS;
            }
        }
    }
}

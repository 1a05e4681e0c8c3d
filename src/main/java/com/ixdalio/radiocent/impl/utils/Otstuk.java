/*
 * Thread that holds an id and two version strings and obtains the properties service when
 * constructed; its run body is empty, so starting it does nothing.
 */
package com.ixdalio.radiocent.impl.utils;

import com.ixdalio.radiocent.impl.exception.CreateFactoryException;
import com.ixdalio.radiocent.impl.exception.RadioCentException;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.service.IPropertiesManagementService;

public class Otstuk extends Thread {

    // fields
    
    private IPropertiesManagementService propertiesMS;
    
    private String id;
    private String programmVersion;
    private String otstukVersion;
    
    /**
     * Creates a new Otstuk thread with initial parameters
     * @param id
     * @param otstukVersion
     * @param programmVersion
     */
    public Otstuk(String id, String otstukVersion, String programmVersion) throws RadioCentException {
        
        this.id = id;
        this.programmVersion = programmVersion;
        this.otstukVersion = otstukVersion;
        
        // A factory creation failure is rethrown as RadioCentException carrying the factory
        // error's description, so the constructor itself can fail.
        try {
            propertiesMS = FactoryService.getInstance().getPropertiesMS(null);
        } catch (CreateFactoryException e) {
            
            throw new RadioCentException("Create Otstuk. " + e.getDescription());
        }
        
    }
    
    @Override
    public void run() {
    }
    
}

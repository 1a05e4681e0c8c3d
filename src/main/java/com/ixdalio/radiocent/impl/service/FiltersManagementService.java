/*
 * Gives one entry point for country and genre data. It owns one CountryDao and one GenreDao and
 * sends every read and bulk save to the matching DAO. The constructor is protected, so instances
 * are made within this package, as FactoryService does.
 */
package com.ixdalio.radiocent.impl.service;

import android.content.Context;

import com.ixdalio.radiocent.domain.IFilter;
import com.ixdalio.radiocent.impl.dao.CountryDao;
import com.ixdalio.radiocent.impl.dao.GenreDao;

import java.util.List;

public class FiltersManagementService {
    
    private CountryDao countryDao;
    private GenreDao genryDao;
    
    /**
     * Each DAO has setUp called right after it is built, before any query goes through it.
     */
    protected FiltersManagementService(Context context) { 
        countryDao = new CountryDao(context);
        countryDao.setUp();
        genryDao = new GenreDao(context);
        genryDao.setUp();
    }
    
    public List<IFilter> getCountries() {
        return countryDao.getAll();
    }
    
    public IFilter getCountryById(int id) {
        return countryDao.getById(id);
    }
    
    public IFilter getGenreById(int id) {
        return genryDao.getById(id);
    }
    
    public List<IFilter> getGenries() {
        return genryDao.getAll();
    }
    
    /**
     * Closes the genre connection, then the country one, and replaces both DAOs with new ones
     * built from the given context. The new DAOs are used as they are built here.
     */
    public void reconnectToBase(Context context) {
        genryDao.closeConnection();
        countryDao.closeConnection();
        genryDao = new GenreDao(context);
        countryDao = new CountryDao(context);
    }
    
    public void saveAllCountries(List<IFilter> countries) {
        countryDao.saveAll(countries);
    }
    
    public void saveAllGenries(List<IFilter> genries) {
        genryDao.saveAll(genries);
    }
}

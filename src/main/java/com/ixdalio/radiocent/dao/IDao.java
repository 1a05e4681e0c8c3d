/*
 * Generic persistence contract shared by the DAOs: create, update and delete, transaction control,
 * closing the connection and table setup for Serializable objects.
 */
package com.ixdalio.radiocent.dao;

import java.io.Serializable;
import java.util.List;

public interface IDao<I extends Serializable> {
	long update(I obj);
	
	long save(I obj);

	void delete(I obj);

	void deleteAll();

	void openTransaction();
	
	void closeSuccessTransaction();

	void rollbackTransaction();
	
	void closeConnection();
	
	List<I> getAll();
	
	void setUp();
}

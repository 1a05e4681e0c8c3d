/*
 * Integer-keyed IFilter entry holding a name and an optional count, with id and name set through
 * the constructors. toString joins id and name with a space, so id 7 named France gives 7 France.
 */
package com.ixdalio.radiocent.impl.domain;

import com.ixdalio.radiocent.domain.IFilter;

import ru.obnolio.utilcommons.domain.AbstractDomainObject;

public class Country extends AbstractDomainObject<Integer> implements IFilter {

    private static final long serialVersionUID = 1L;

    /**
     * Null unless passed to the three-argument constructor or set through setCount.
     */
    private Integer count;

    private String name;

    public Country() {
        super();
    }

    public Country(int id, String name) {
        super();
        this.name = name;
        setId(id);
    }

    public Country(int id, String name, Integer count) {
        super();
        this.name = name;
        setId(id);
        this.count = count;
    }

    @Override
    public Integer getCount() {
        return count;
    }

    @Override
    public synchronized void setCount(Integer count) {
        this.count = count;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
    }

    public String toString() {
        return String.valueOf(getId()) + " " + name;
    }

}

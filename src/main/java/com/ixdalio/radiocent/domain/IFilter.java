/*
 * A named filter entry with an Integer id that carries a count.
 */
package com.ixdalio.radiocent.domain;

public interface IFilter extends IDomainObject<Integer>, INameable {

    Integer getCount();

    void setCount(Integer count);
}

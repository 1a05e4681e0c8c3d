/*
 * Contract for objects that report the date they were created.
 */
package com.ixdalio.radiocent.domain;

import java.util.Date;

public interface IAuditable {

    Date getCreationDate();
}

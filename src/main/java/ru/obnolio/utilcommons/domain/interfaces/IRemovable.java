/*
 * Contract for objects carrying a removed flag that can be read and set.
 */
package ru.obnolio.utilcommons.domain.interfaces;

public interface IRemovable {
	 boolean isRemoved() ;
	 void setRemoved(boolean removed);
}

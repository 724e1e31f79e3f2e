/*
 * Adds no members to Container; it is the read-only base that ReadWriteContainer extends.
 */
package com.gallarel.api.data;

public interface ReadOnlyContainer extends Container {
}

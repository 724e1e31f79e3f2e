/*
 * Extends the read-only container with typed setters and a generic setAsActualType.
 * isElementChanged reports whether a named element has changed. Every method here declares
 * MFException, unlike the inherited typed getters.
 */
package com.gallarel.api.data;

import com.gallarel.api.MFException;

import java.sql.Timestamp;

public interface ReadWriteContainer extends ReadOnlyContainer {
   public void setString(String name, String value) throws MFException;
   public void setDate(String name, Timestamp value) throws MFException;
   public void setBoolean(String name, boolean value) throws MFException;
   public void setInt(String name, int value) throws MFException;
   public void setLong(String name, long value) throws MFException;
   public void setDouble(String name, double value) throws MFException;
   public void setAsActualType(String name, Object value) throws MFException;
   public boolean isElementChanged(String name) throws MFException;
}

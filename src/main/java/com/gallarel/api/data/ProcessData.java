/*
 * Writable named data of one process, identified by getPiid. It adds typed setters and change
 * tracking through isElementChanged to the Container readers. It declares the same setters as
 * ReadWriteContainer but is not a subtype of it.
 */
package com.gallarel.api.data;

import com.gallarel.api.MFException;

import java.sql.Timestamp;

public interface ProcessData extends Container {
   public void setString(String name, String value) throws MFException;
   public void setDate(String name, Timestamp value) throws MFException;
   public void setBoolean(String name, boolean value) throws MFException;
   public void setInt(String name, int value) throws MFException;
   public void setLong(String name, long value) throws MFException;
   public void setDouble(String name, double value) throws MFException;
   public void setAsActualType(String name, Object value) throws MFException;
   public String getPiid();
   public boolean isElementChanged(String name) throws MFException;
}

/*
 * Read access to a set of named values. Callers can list the names, read each value through a
 * typed getter, or read it as an object. Only getAsActualType and getType declare MFException.
 */
package com.gallarel.api.data;

import com.gallarel.api.MFException;

import java.sql.Timestamp;
import java.util.List;

public interface Container {
   public int getMemberSize();
   public List getMemberNames();
   public Object getAsActualType(String name) throws MFException;
   public boolean getBoolean(String name);
   public Timestamp getDate(String name);
   public double getDouble(String name);
   public int getInt(String name);
   public long getLong(String name);
   public String getString(String name);
   public int getType(String name) throws MFException;
}

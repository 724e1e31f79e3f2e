package com.gallarel.template.object.datafield;

/**
 * Empty marker interface for data field types.
 *
 *
 */
public interface Type
{
}

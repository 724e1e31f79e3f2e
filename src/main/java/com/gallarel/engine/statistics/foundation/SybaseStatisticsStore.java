/*
 * Sybase store that adds nothing, so all its behaviour is inherited from AbstractStatisticsStore.
 */
package com.gallarel.engine.statistics.foundation;

public class SybaseStatisticsStore extends AbstractStatisticsStore 
{
}

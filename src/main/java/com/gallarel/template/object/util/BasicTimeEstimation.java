/*
 * Stores three independent Duration values for an element: waiting, working and overall. Each one
 * is null until its setter runs, and nothing checks that they agree with one another.
 */
package com.gallarel.template.object.util;

import com.gallarel.api.template.process.Duration;
import com.gallarel.api.template.process.TimeEstimation;

import java.io.Serializable;

/**
 * Basic implementation of the TimeEstimation interface.
 */
public class BasicTimeEstimation
     implements TimeEstimation, Serializable
{
   /**
    * Creates an estimation with all three durations unset; fill them in through the setters.
    */
   public BasicTimeEstimation() {}
   
   public Duration getWaitingTime()
   {
      return waitingTime;
   }
   public void setWaitingTime(Duration d)
   {
      this.waitingTime = d;
   }
   
   public Duration getWorkingTime()
   {
      return workingTime;
   }
   public void setWorkingTime(Duration d)
   {
      this.workingTime = d;
   }
   
   public Duration getDuration()
   {
      return duration;
   }
   public void setDuration(Duration d)
   {
      this.duration = d;
   }
   
   
   
   private Duration waitingTime;
   private Duration workingTime;
   private Duration duration;
}

/*
 * Holds simulation data for a process element as a mutable bean: how it is instantiated, a cost
 * string and a time estimation. The instantiation type starts as ONCE, while cost and estimation
 * start null, so their getters return null until the setters run.
 */
package com.gallarel.template.object.util;

import com.gallarel.api.template.process.InstantiationType;
import com.gallarel.api.template.process.SimulationInformation;
import com.gallarel.api.template.process.TimeEstimation;

import java.io.Serializable;

/**
 * A basic SimulationInformation implementation.
 */
public class BasicSimulationInformation
   implements SimulationInformation, Serializable
{
   public InstantiationType getInstantiationType() {
      return instantiationType;
   }
   public void setInstantiationType(InstantiationType instantiationType)
   {
      this.instantiationType = instantiationType;
   }

   public String getCost() {
      return cost;
   }
   /**
    * Rejects a null cost, even though the field itself stays null until this is first called.
    */
   public void setCost(String cost)
   {
      if (cost == null)
         throw new IllegalArgumentException("Cost cannot be null");

      this.cost = cost;
   }
   
   public TimeEstimation getTimeEstimation() {
      return timeEstimation;
   }
   public void setTimeEstimation(BasicTimeEstimation estimation)
   {
      this.timeEstimation = estimation;
   }
   

   // instance variables
   private InstantiationType instantiationType = InstantiationType.ONCE;
   private String cost;
   private BasicTimeEstimation timeEstimation;
}

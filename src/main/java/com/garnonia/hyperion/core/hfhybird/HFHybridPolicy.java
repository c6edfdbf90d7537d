/*
 * Holds one lazily created, process-wide policy object. getInstance checks the volatile field,
 * then rechecks it under the class lock, so concurrent first calls build a single instance.
 */
package com.garnonia.hyperion.core.hfhybird;

public class HFHybridPolicy {


  private volatile static HFHybridPolicy  instance = null;

  private boolean enabled = false;

  public static HFHybridPolicy getInstance(){
    if(null == instance)
    {
      synchronized (HFHybridPolicy.class){
        if(null == instance)
        {
          instance = new HFHybridPolicy();
        }
      }
    }

    return instance;
  }

  // currently every module and domain is allowed
  public boolean isAllowed(String module, String domain){
    if(enabled){
      return true;
    }
    return true;
  }
}

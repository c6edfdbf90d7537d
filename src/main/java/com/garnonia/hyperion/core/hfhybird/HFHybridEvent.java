/*
 * Carries a native result back to a web view over the event bus in one of two shapes: a callback
 * function name, status text and parameter string, or an HFJsCallbackParam with an int status and
 * a return string. HFWebView reads the first shape when HFNativeFunManager.isCommonModule() is
 * true and the second otherwise. The getters of the shape not filled in return null or 0.
 */
package com.garnonia.hyperion.core.hfhybird;

public class HFHybridEvent  {

       private String jsCallbackFun = null;
       private String jsCallbackParam = null;
       private String statusString = null;

       /**
        * Leaves statusString null, which HFWebView's string concatenation writes as the text null.
        */
       public HFHybridEvent(String jsCallbackFun, String jsCallbackParam){
           this.jsCallbackFun = jsCallbackFun;
           this.jsCallbackParam = jsCallbackParam;
       }
       public HFHybridEvent(String jsCallbackFun, String statusString, String jsCallbackParam){
            this.jsCallbackFun = jsCallbackFun;
            this.statusString = statusString;
            this.jsCallbackParam = jsCallbackParam;
       }
       public HFHybridEvent(HFJsCallbackParam jsParam, int status, String returnJson){
           this.jsParam = jsParam;
           this.status = status;
           this.returnJson = returnJson;
       }

       public String getJsCallbackFun() {
              return jsCallbackFun;
       }
       public String getStatusString() {
              return statusString;
       }
       public String getJsCallbackParam() {
              return jsCallbackParam;
       }

        private HFJsCallbackParam jsParam;
        private int status;
        private String returnJson;

        public HFJsCallbackParam getJsParam() {
                return jsParam;
        }

        public int getStatus() {
                return status;
        }

        public String getReturnJson() {
                return returnJson;
        }
}

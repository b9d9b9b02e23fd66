/*
 * Extends Contact with a display name and a status text.
 */
package com.zalteria.sdk.android;

public class ContactProfile extends Contact{
   protected  String statusText;
   protected  String displayName;

   public void setDisplayName(String displayName) {
      
      // A null name becomes an empty string, while statusText keeps a null as given.
      if(displayName == null){
         this.displayName = "";
      }else {
         this.displayName = displayName;
      }
   }


   public void setStatusText(String statusText) {
      
      this.statusText = statusText;
   }

}

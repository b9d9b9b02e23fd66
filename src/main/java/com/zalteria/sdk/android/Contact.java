/*
 * Holds one identifier of a person, a number string tagged with its IdentifierType, along with an
 * id, an update time, a verified flag, a rank and a hidden flag, all written through plain setters
 * that do no checks.
 */
package com.zalteria.sdk.android;

public class Contact {
   /**
    * Each constant carries a fixed integer code: UNKNOWN 0, PHONE_NUMBER 1, EMAIL 2.
    */
   public enum IdentifierType {
      UNKNOWN(0),
      PHONE_NUMBER(1),
      EMAIL(2);
      
      private final int code;
      IdentifierType(int typeInt) {
         code = typeInt;
      }
   }
   protected long id;
   protected long updateTime;
   protected String number;
   /**
    * Starts as UNKNOWN, so a contact that never had setType called still has a non-null type.
    */
   protected IdentifierType type = IdentifierType.UNKNOWN;

   protected boolean verified;
   protected int rank;
   protected boolean hidden;

    public long getId() {
        return id;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setId(long id) {
        this.id = id;
    }
    public void setType(IdentifierType identifierType) {
        
        // A null argument is stored as given and replaces the UNKNOWN default.
        type = identifierType;
    }
    public void setNumber(String number) {
        
        this.number = number;
    }
    public void setVerified(boolean verified) {
        
        this.verified = verified;
    }
    
    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
    public void setHidden(boolean hidden) {
        
        
        this.hidden = hidden;
    }

    public String getNumber() {
        return number;
    }
    
    public boolean isVerified() {
        return verified;
    }
    public int getRank() { return rank; }
    
    public boolean isHidden() {
        return hidden;
    }
   
}

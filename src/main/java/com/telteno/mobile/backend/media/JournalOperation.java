/*
 * Maps the journal operation names used on the wire to constants.
 */
package com.telteno.mobile.backend.media;

public enum JournalOperation {
    Create("create"),
    Update("update"),
    Delete("delete"),
    Rename("rename"),
    None("none");

    private String wireName;

    JournalOperation(final String wireName_) {
        wireName = wireName_;
    }

   /**
    * Matches case-insensitively, so "DELETE" gives Delete. A null or unknown name throws
    * IllegalArgumentException.
    */
   static JournalOperation fromWireName(String name) {
       for (JournalOperation operation : JournalOperation.values()) {
           if (operation.wireName.equalsIgnoreCase(name)) {
               return operation;
           }
       }

       throw new IllegalArgumentException(
               "given value '" + name + "' is not an Operation");
   }
}

/*
 * Result callback for clearActivityStackTo: success, or the exception that stopped it.
 */
package com.elratra.emailsecure.activities;

public interface ClearActivityStackListener {

    void clearActivityStackSuccess();
    void clearActivityStackError(Exception e);
}

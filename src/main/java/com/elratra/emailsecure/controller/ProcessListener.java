/*
 * Callback for a process with no result: success, or the exception.
 */
package com.elratra.emailsecure.controller;

public interface ProcessListener {

    void success();

    void error(Exception e);

}

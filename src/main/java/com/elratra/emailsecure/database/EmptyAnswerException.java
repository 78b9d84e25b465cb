/*
 * Checked exception type with no fields or message of its own.
 */
package com.elratra.emailsecure.database;

public class EmptyAnswerException extends Exception {

}

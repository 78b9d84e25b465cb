/*
 * Enum of seven constants with no fields or methods.
 */
package com.elratra.emailsecure.model;

public enum EmailTemplates {
    GMAIL, ICLOUD, YAHOO, AOL, MAILCOM, YANDEX, MAILRU
}

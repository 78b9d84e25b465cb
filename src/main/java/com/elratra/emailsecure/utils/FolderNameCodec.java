/*
 * Declares an empty utility class with no fields or methods.
 */
package com.elratra.emailsecure.utils;

public class FolderNameCodec {
}

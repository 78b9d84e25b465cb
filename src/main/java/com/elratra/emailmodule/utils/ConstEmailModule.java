/*
 * Shared constants for the email module: protocol and security enums, a default download count,
 * and a helper that turns HTML into a short plain-text preview.
 */
package com.elratra.emailmodule.utils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ConstEmailModule {

    public enum ConnectionType{
        IMAP, POP3
    }
        
    public enum SecurityType{
        NO, START_TLS, SSL_TLS
    } 

    public static final int DEFAULT_DOWNLOAD_EMAIL_COUNT = 25;
    
    /**
     * Parses the HTML with Jsoup and keeps only the body's visible text; text over 100 characters
     * is cut to its first 100 plus "...", so 250 characters give 103, and empty text gives "".
     */
    public static String createShortMessageBody(String htmlMessageBody) {
        Document document = Jsoup.parse(htmlMessageBody);
        String htmlTextStr = document.body().text();

        String shortMessageBody = "";
        if(htmlTextStr != null && !htmlTextStr.isEmpty()){
            if(htmlTextStr.length() > 100){
                shortMessageBody = htmlTextStr.substring(0, 100)+"...";
            }
            else{
                shortMessageBody = htmlTextStr;
            }
        }
        return shortMessageBody;
    }
}

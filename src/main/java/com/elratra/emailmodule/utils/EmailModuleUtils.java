/*
 * Reads the body text and the attachment names out of a JavaMail message. getMimeType and
 * getTextFromMessage both search the part tree with findText, depth first, skipping every part
 * marked as an attachment. A mail with both a text/plain and a text/html alternative is therefore
 * reported as HTML. getAttachmentsFromMessage looks only at the top level of a multipart message
 * and fills in only each attachment's name.
 */
package com.elratra.emailmodule.utils;

import com.elratra.emailmodule.beans.Attachment;

import java.util.LinkedList;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;

public class EmailModuleUtils {

    /**
     * The two body kinds a caller can ask for; getMimeType picks HTML whenever any non-attachment
     * part anywhere in the tree is text/html.
     */
    public enum MimeType {
        TEXT, HTML
    }

    /**
     * HTML when the message has a text/html body part, otherwise TEXT.
     */
    public static MimeType getMimeType(Message message) throws Exception {
        return findText(message, "text/html") != null ? MimeType.HTML : MimeType.TEXT;
    }

    /**
     * The text/html body for HTML, the text/plain body for TEXT; "" when there is none.
     */
    public static String getTextFromMessage(Message message, MimeType mimeType) throws Exception {
        String text = findText(message, mimeType == MimeType.HTML ? "text/html" : "text/plain");
        return text == null ? "" : text;
    }

    /**
     * The parts with disposition "attachment" of a multipart message, as downloadAttachment finds them.
     */
    public static LinkedList<Attachment> getAttachmentsFromMessage(Message message) throws Exception {
        LinkedList<Attachment> attachmentList = new LinkedList<Attachment>();
        Object content = message.getContent();
        if (content instanceof Multipart) {
            Multipart multipart = (Multipart) content;
            for (int i = 0; i < multipart.getCount(); i++) {
                Part part = multipart.getBodyPart(i);
                // Only top-level parts are checked, so an attachment inside a nested multipart is
                // not listed; the test ignores case, and a part with no disposition fails it.
                if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
                    Attachment attachment = new Attachment();
                    attachment.setAttachmentName(part.getFileName());
                    attachmentList.add(attachment);
                }
            }
        }
        return attachmentList;
    }

    /**
     * Depth-first search for the first non-attachment part of the given MIME type; returns its
     * content as a String, or null when no part matches.
     */
    private static String findText(Part part, String type) throws Exception {
        if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()))
            return null;
        if (part.isMimeType(type))
            return (String) part.getContent();
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            // Example: a multipart/alternative holding text/plain then text/html, searched for
            // text/html, gets null from the first child and returns the second child's content.
            for (int i = 0; i < multipart.getCount(); i++) {
                String text = findText(multipart.getBodyPart(i), type);
                if (text != null)
                    return text;
            }
        }
        return null;
    }
}

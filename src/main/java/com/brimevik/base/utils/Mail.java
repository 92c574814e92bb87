/*
 * Builds and sends one email over SMTP on port 587, with STARTTLS and authentication, using the
 * user name and password given to the constructor. The setters and addAttachment fill the fields
 * and the shared multipart. send then derives the SMTP host from the user's domain and opens a
 * session whose authenticator returns those credentials. It puts the text body ahead of the
 * attachments and hands the message to Transport.
 */
package com.brimevik.base.utils;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a message with attachments over SMTP (JavaMail), signed in as the given user at the SMTP
 * server of the user's mail domain.
 */
public class Mail {
    private static final String PORT = "587";

    private final String mUser;
    private final String mPassword;
    /**
     * Starts empty, so send returns false until setTo supplies at least one address.
     */
    private String[] mTo = new String[0];
    private String mFrom;
    private String mSubject;
    private String mBody;
    /**
     * Collects one part per addAttachment call; send later inserts the text part in front of them.
     */
    private final Multipart mMultipart = new MimeMultipart();

    public Mail(String user, String password) {
        mUser = user;
        mPassword = password;
    }

    public void setTo(String[] to) {
        mTo = to;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public void setBody(String body) {
        mBody = body;
    }

    /**
     * The attachment's file name is the last part of the path, as FileDataSource reports it, e.g.
     * "/sdcard/p/photo.jpg" gives "photo.jpg".
     */
    public void addAttachment(String path) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        FileDataSource source = new FileDataSource(path);
        part.setDataHandler(new DataHandler(source));
        part.setFileName(source.getName());
        mMultipart.addBodyPart(part);
    }

    /** Sends the message; false when it has no recipient. */
    public boolean send() throws MessagingException {
        // Returns before any session is made or network is used.
        if (mTo.length == 0) {
            return false;
        }
        Properties properties = new Properties();
        properties.put("mail.smtp.host", "smtp." + mUser.substring(mUser.indexOf('@') + 1));
        properties.put("mail.smtp.port", PORT);
        properties.put("mail.smtp.auth", "true");
        properties.put("mail.smtp.starttls.enable", "true");
        // The server asks for credentials and gets mUser and mPassword from the constructor.
        Session session = Session.getInstance(properties, new javax.mail.Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(mUser, mPassword);
            }
        });

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(mFrom));
        InternetAddress[] recipients = new InternetAddress[mTo.length];
        for (int i = 0; i < mTo.length; i++) {
            recipients[i] = new InternetAddress(mTo[i]);
        }
        message.setRecipients(Message.RecipientType.TO, recipients);
        message.setSubject(mSubject);
        MimeBodyPart body = new MimeBodyPart();
        body.setText(mBody);
        // Index 0 places the text first, before any attachments already added.
        mMultipart.addBodyPart(body, 0);
        message.setContent(mMultipart);
        // Blocks until the server accepts the message; failures surface as MessagingException.
        Transport.send(message);
        return true;
    }
}

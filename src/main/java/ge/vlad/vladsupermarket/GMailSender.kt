package ge.vlad.vladsupermarket

import android.content.Context
import android.net.Uri

import java.util.Properties
import javax.activation.DataHandler
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.Multipart
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.util.ByteArrayDataSource

/**
 * Sends mail over SMTP, logged in as user. The server is Gmail's submission server with STARTTLS
 * unless the system properties mail.smtp.host and mail.smtp.port name another.
 */
class GMailSender(private val user: String, private val password: String) : Authenticator() {
    private val session: Session = Session.getInstance(Properties().apply {
        put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"))
        put("mail.smtp.port", System.getProperty("mail.smtp.port", "587"))
        put("mail.smtp.auth", "true")
        put("mail.smtp.starttls.enable", "true")
    }, this)

    override fun getPasswordAuthentication(): PasswordAuthentication {
        return PasswordAuthentication(user, password)
    }

    /**
     * A multipart holding the image at uri, to which the caller adds the text part.
     */
    fun addAttachment(context: Context, uri: Uri): Multipart {
        val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val type = context.contentResolver.getType(uri) ?: "application/octet-stream"
        val attachment = MimeBodyPart()
        attachment.dataHandler = DataHandler(ByteArrayDataSource(bytes, type))
        attachment.fileName = uri.lastPathSegment
        return MimeMultipart().apply { addBodyPart(attachment) }
    }

    /**
     * Sends the multipart, or the plain body when there is none, to the comma-separated
     * recipients; throws when sending fails.
     */
    fun sendMail(subject: String, body: String, multipart: Multipart?, sender: String, recipients: String) {
        val message = MimeMessage(session)
        message.setFrom(InternetAddress(sender))
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients))
        message.subject = subject
        if (multipart != null) {
            message.setContent(multipart)
        } else {
            message.setText(body)
        }
        Transport.send(message)
    }
}

/*
 * Sends one file to a peer over XMPP. It offers in-band bytestreams as the only stream method,
 * then writes into the stream the peer accepts. Both sendFile overloads reach startStream and
 * negotiateStream, which send the stream-initiation IQ through sendStreamInitiation. Along the way
 * the inherited status moves from initial through negotiating_transfer and negotiating_stream to
 * negotiated, and the resulting stream is stored in outputStream. The String overload blocks and
 * hands that stream to its caller. The File overload runs FileSendTask on a new thread, which
 * copies the file into the stream and moves the status on to in_progress and then complete.
 */
package com.sylerel.gamma.xmpp.filetransfer;

import com.sylerel.gamma.xmpp.packets.FileTransferInitiation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Iterator;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.filetransfer.StreamNegotiator;
import org.jivesoftware.smackx.si.packet.StreamInitiation;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jxmpp.jid.Jid;

/**
 * File transfer class using stream methods to negotiate the stream with the
 * remote user and transfer an outgoing file.
 */
public final class OutgoingTransfer extends OutgoingFileTransfer {

    /**
     * Own full JID, taken at construction and passed as the initiator when the outgoing bytestream
     * is opened.
     */
    private Jid initiator;
    private XMPPConnection connection;
    /**
     * Package-private so FileSendTask can assign and write it. The String sendFile overload
     * refuses to negotiate again once it is set.
     */
    OutputStream outputStream;
    private static int timeout = 60000;
    /**
     * Kept so the File overload can refuse a second send while the previous thread is still alive.
     */
    private Thread sendThread;

    public OutgoingTransfer(XMPPConnection connection, Jid peer, String streamID, FileTransferNegotiator negotiator) {
        super(connection.getUser(), peer, streamID, negotiator);
        this.initiator = connection.getUser();
        this.connection = connection;
    }

    /**
     * Shared entry to negotiation for the blocking sendFile and for FileSendTask; it returns null
     * when no negotiator could be obtained.
     */
    final OutputStream startStream(String fileName, long fileSize, String desc) throws SmackException, XMPPException, InterruptedException {
        return negotiateStream(fileName, fileSize, desc);
    }

    /**
     * Builds and sends a set-type stream-initiation IQ describing the file and waits for the
     * reply. It returns an in-band bytestream negotiator on a result reply, and null when sending
     * fails or no reply arrives.
     */
    private StreamNegotiator sendStreamInitiation(Jid to, String sessionID, String fileName, long size, String description) throws XMPPException.XMPPErrorException {
        FileTransferInitiation streamInitiation = new FileTransferInitiation();
        streamInitiation.setSessionID(sessionID);
        // guessContentTypeFromName returns null for names it does not recognise, so the offer may
        // carry no MIME type.
        streamInitiation.setMimeType(URLConnection.guessContentTypeFromName(fileName));
        streamInitiation.keys = null;
        StreamInitiation.File fileRequest = new StreamInitiation.File(fileName, size);
        fileRequest.setDesc(description);
        streamInitiation.setFile(fileRequest);
        // The feature form has one list_single field named stream-method whose only option is the
        // in-band bytestream namespace, so the peer can choose nothing else.
        DataForm form = new DataForm(DataForm.Type.form);
        FormField field = new FormField("stream-method");
        field.setType(FormField.Type.list_single);
        field.addOption(new FormField.Option("http://jabber.org/protocol/ibb"));
        form.addField(field);
        streamInitiation.setFeatureNegotiationForm(form);
        streamInitiation.setFrom(this.connection.getUser());
        streamInitiation.setTo(to);
        streamInitiation.setType(IQ.Type.set);
        Stanza response = null;
        try {
            // Blocks until the reply or the collector's timeout. Any exception here is printed and
            // leaves response null, which makes the method return null.
            response = this.connection.createStanzaCollectorAndSend(streamInitiation).nextResultOrThrow();
        } catch (Exception e) {
            e.printStackTrace();
        }
        StreamNegotiator streamNegotiator = null;
        if (response instanceof IQ) {
            IQ iqResponse = (IQ) response;
            if (iqResponse.getType().equals(IQ.Type.result)) {
                // Assumes the reply was parsed as a FileTransferInitiation; if it was not, the
                // cast throws and the exception escapes to negotiateStream's catch.
                streamInitiation = (FileTransferInitiation)response;
                try {
                    // If the reply carries no feature form, the exception is caught below and null
                    // is returned.
                    Iterator<FormField> it = streamInitiation.getFeatureNegotiationForm().getFields().iterator();
                    FormField offered;
                    // The scan stops at the stream-method field or at the end of the fields.
                    // Either way an IBB negotiator follows, since IBB was the only method offered.
                    do {
                        if (!it.hasNext()) {
                            break;
                        }
                        offered = it.next();
                    } while (!offered.getVariable().equals("stream-method"));
                    streamNegotiator = new IbbStreamNegotiator(this.connection);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } else {
                // An error-typed reply becomes an exception, which negotiateStream catches and
                // turns into the no_response error.
                throw new XMPPException.XMPPErrorException(iqResponse, iqResponse.getError());
            }
        }
        return streamNegotiator;
    }

    /**
     * Drives the status through negotiation and opens the outgoing stream. For example, a peer
     * that rejects the offer leaves the status at error with no_response, and the method returns
     * null.
     */
    private OutputStream negotiateStream(String fileName, long fileSize, String desc) throws SmackException, XMPPException, InterruptedException {
        updateStatus(FileTransfer.Status.initial, FileTransfer.Status.negotiating_transfer);
        StreamNegotiator streamNegotiator = null;
        try {
            // Any exception from the offer is swallowed here, so every failure to get a negotiator
            // ends in the same no_response branch.
            streamNegotiator = sendStreamInitiation(getPeer(), this.streamID, fileName, fileSize, desc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (streamNegotiator == null) {
            setStatus(FileTransfer.Status.error);
            setError(FileTransfer.Error.no_response);
            return null;
        }
        updateStatus(FileTransfer.Status.negotiating_transfer, FileTransfer.Status.negotiating_stream);
        // Opening the bytestream can throw, and that exception propagates to the caller of
        // startStream.
        this.outputStream = streamNegotiator.createOutgoingStream(this.streamID, this.initiator, getPeer());
        updateStatus(FileTransfer.Status.negotiating_stream, FileTransfer.Status.negotiated);
        return this.outputStream;
    }

    @Override
    public final void cancel() {
        // Only records the cancelled status, which makes later compare-and-set steps such as
        // negotiated to in_progress fail.
        setStatus(FileTransfer.Status.cancelled);
    }

    @Override
    public final long getBytesSent() {
        // Inherited byte counter, advanced as writeToStream copies data.
        return this.amountWritten;
    }

    @Override
    public final OutputStream getOutputStream() {
        // The stream is handed out only while the status is exactly negotiated; once FileSendTask
        // moves it to in_progress, this returns null.
        if (getStatus().equals(FileTransfer.Status.negotiated)) {
            return this.outputStream;
        }
        return null;
    }

    /**
     * Sends a file to the remote user. This method blocks while the stream is negotiated. If
     * stream negotiation is successful, the output stream is returned.
     *
     * @param fileName the name that will be associated with this file transfer.
     * @param fileSize the size of the file that will be sent.
     * @param description A description of the file.
     * @return the OutputStream that the file can be written to.
     */
    @Override
    public final synchronized OutputStream sendFile(String fileName, long fileSize, String description) {
        // One negotiation per object: a finished transfer or an already opened stream makes a
        // second call an error.
        if (isDone() || this.outputStream != null) {
            throw new IllegalStateException("The negotation process has already been attempted on this file transfer");
        }
        setFileInfo(fileName, fileSize);
        try {
            // Exceptions are printed rather than thrown, so a null return is the only sign of
            // failure to the caller.
            this.outputStream = startStream(fileName, fileSize, description);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.outputStream;
    }

    /**
     * Sends a file to the remote user in a new thread.
     *
     * @param file     the file to send.
     * @param description A description of the file.
     */
    @Override
    public final synchronized void sendFile(File file, String description) {
        // The && binds first, so the call is refused when a send thread is still running or when
        // the transfer is already done.
        if (this.sendThread != null && this.sendThread.isAlive() || isDone()) {
            throw new IllegalStateException("File transfer in progress or has already completed.");
        } else if (file == null || !file.exists() || !file.canRead()) {
            throw new IllegalArgumentException("Could not read file");
        }
        setFileInfo(file.getAbsolutePath(), file.getName(), file.length());
        // The thread is named after the stream ID so concurrent transfers can be told apart.
        this.sendThread = new Thread(new FileSendTask(this, file, description),
                "File Transfer " + this.streamID);
        this.sendThread.start();
    }

    @Override
    public final void setException(Exception e) {
        super.setException(e);
    }

    @Override
    public final void setOutputStream(OutputStream stream) {
        // Only the first stream assigned is kept; later calls are ignored while one is set.
        if (this.outputStream == null) {
            this.outputStream = stream;
        }
    }

    @Override
    public final void setStatus(FileTransfer.Status status) {
        getStatus();
        super.setStatus(status);
    }

    @Override
    public final boolean updateStatus(FileTransfer.Status oldStatus, FileTransfer.Status newStatus) {
        // Compare-and-set: the status changes only if it currently equals oldStatus, and the
        // return value says whether it did.
        return super.updateStatus(oldStatus, newStatus);
    }

    /**
     * The Runnable that sends a file.
     */
    static final class FileSendTask implements Runnable {

        /**
         * Holds the transfer to drive, the file to read and the description sent in the offer.
         */
        final OutgoingTransfer transfer;
        final File file;
        final String description;

        FileSendTask(OutgoingTransfer transfer, File file, String description) {
            this.transfer = transfer;
            this.file = file;
            this.description = description;
        }

        @Override
        public final void run() {
            try {
                // The stream is stored on the transfer so it can be written and closed below.
                // Exceptions are recorded on the transfer rather than thrown out of the thread.
                this.transfer.outputStream = this.transfer.startStream(this.file.getName(), this.file.length(), description);
            } catch (Exception e) {
                this.transfer.setException(e);
            }
            // A null stream means negotiation failed, and negotiateStream has already set the
            // error status in that case.
            if (this.transfer.outputStream != null) {
                // If the status is no longer negotiated, for example after cancel, nothing is sent
                // and the stream is left unwritten.
                if (this.transfer.updateStatus(FileTransfer.Status.negotiated, FileTransfer.Status.in_progress)) {
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(this.file);
                        try {
                            // Copies the whole file into the bytestream and counts the bytes into
                            // the total that getBytesSent reports.
                            this.transfer.writeToStream(fis, this.transfer.outputStream);
                        } catch (Exception e2) {
                            // the transfer ends in error, not complete
                            this.transfer.setStatus(FileTransfer.Status.error);
                            this.transfer.setError(FileTransfer.Error.stream);
                            this.transfer.setException(e2);
                        }
                    } catch (FileNotFoundException e) {
                        this.transfer.setStatus(FileTransfer.Status.error);
                        this.transfer.setError(FileTransfer.Error.bad_file);
                        this.transfer.setException(e);
                    } finally {
                        // Runs after success and after failure alike, so the bytestream is flushed
                        // and closed in every case. Close errors are ignored.
                        try {
                            if (fis != null) {
                                fis.close();
                            }
                            this.transfer.outputStream.flush();
                            this.transfer.outputStream.close();
                        } catch (IOException e3) {
                        }
                    }
                    // Succeeds only while the status is still in_progress, so a transfer that was
                    // set to error above stays in error.
                    this.transfer.updateStatus(FileTransfer.Status.in_progress, FileTransfer.Status.complete);
                }
            }
        }
    }
}

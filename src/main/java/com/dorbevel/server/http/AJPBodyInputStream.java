/*
 * Presents the body of a request arriving over an AJP connection as an InputStream, pulling it
 * chunk by chunk into one caller-supplied buffer. The read methods serve bytes from that buffer
 * and call refillReadBuffer when it runs dry. The first chunk is read without asking for it, and
 * each later one is requested first with the packet built in the static block. The read state is
 * kept per request, so resetState or setNewState must run before the instance is reused.
 */
package com.dorbevel.server.http;

import com.dorbevel.io.IOUtils;
import com.dorbevel.util.HTTPProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.j2ee.util.TraceLogger;

class AJPBodyInputStream extends InputStream {

    private final static int HDR_SIZE = 4;
    private final static int LEN_SIZE = 2;
    /**
     * Largest chunk payload one packet can carry; with a packet size of 8192 this is 8192 - 4 - 2
     * = 8186.
     */
    static final int MAX_READ_SIZE = HTTPProperties.getAjpPacketSize() - HDR_SIZE - LEN_SIZE;

    private InputStream  ajpIn;
    private OutputStream ajpOut;

    private DorbevelHttpServletRequest request;
    /**
     * Number of valid bytes in bodyBuff, with pos as the index of the next one to hand out.
     */
    private int blen = 0;
    private int pos  = 0;
    /**
     * Buffer from the caller, used in turn for the packet header, the chunk length and the
     * payload.
     */
    private byte[] bodyBuff = null;
    private boolean firstBuffer = true;
    /** Set once the web server has marked the end of the body; no chunk is asked for after it. */
    private boolean ended = false;
    private static Logger m_traceLogger = TraceLogger.getLogger(AJPBodyInputStream.class);

    AJPBodyInputStream(DorbevelHttpServletRequest req, InputStream ajpIn, OutputStream ajpOut, byte[] buffer) {

	if (AJPRequestHandler.AJP_IO_DEBUG) {
            m_traceLogger.log(Level.FINEST, "AJPBodyInputStream constructor");
	}
        this.ajpIn = ajpIn;
        this.ajpOut = ajpOut;
        this.request = req;
	this.bodyBuff = buffer;

        resetState();
    }

    void resetState() {
	if (AJPRequestHandler.AJP_IO_DEBUG)
            m_traceLogger.log(Level.FINEST, "AJPBodyInputStream.resetState()");

        this.pos = 0;
        this.blen = 0;
        this.firstBuffer = true;
        this.ended = false;
    }
    
    /**
     * Rebinds the instance, keeping its buffer, to another request and connection and clears the
     * read state.
     */
    void setNewState(DorbevelHttpServletRequest req, InputStream ajpIn, OutputStream ajpOut) {
	if (AJPRequestHandler.AJP_IO_DEBUG)
            m_traceLogger.log(Level.FINEST, "AJPBodyInputStream.setNewState(req, ajpIn, ajpOut)");

	this.ajpIn = ajpIn;
	this.ajpOut = ajpOut;
	this.request = req;

	resetState();
    }

    public int read() throws IOException {
 	if (AJPRequestHandler.AJP_IO_DEBUG)
            m_traceLogger.log(Level.FINEST, "AJP: read() ... blen:"+blen+"  Pos: "+pos);

        // Refills when nothing is left; returns -1 once the body has ended or the stream gives no
        // more data.
        if (blen <= 0 || pos >= blen) {
            if (refillReadBuffer() <= 0)
                return -1;
	}
        // Masks to 0..255 so a byte such as 0xFF is not returned as -1, the end marker.
        return bodyBuff[pos++] & 0xff;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] data, int off, int len) throws IOException {
  	if (AJPRequestHandler.AJP_IO_DEBUG)
            m_traceLogger.log(Level.FINEST, "AJP: READ(data[]   blen:"+blen+"  Pos: "+pos);

        if (blen <= 0) {
            if (refillReadBuffer() <= 0)
                return -1;
        }
        int avail = blen - pos;

 	if (AJPRequestHandler.AJP_IO_DEBUG)
            m_traceLogger.log(Level.FINEST, "AJP: Has "+avail+" bytes in the buffer");

        // Serves len bytes when they fit; otherwise copies what is left and recurses for the rest,
        // e.g. with 10 bytes left and len 25 it copies 10, refills, then asks for 15 more.
        if (avail >= len) {
            System.arraycopy(bodyBuff, pos, data, off, len);
            pos += len;
            return len;
        }

        // else ...
        System.arraycopy(bodyBuff, pos, data, off, avail);
        pos += avail;

        // Fetch the next chunk from the socket for the remainder; at the end of the body the bytes
        // copied so far are all there is.
        if (refillReadBuffer() <= 0)
            return avail > 0 ? avail : -1;
        return avail+read(data, off+avail, len-avail);
    }

    private int refillReadBuffer( ) throws IOException {
	if (AJPRequestHandler.AJP_IO_DEBUG)
            m_traceLogger.log(Level.FINEST, "AJP: RefillReadBuffer ... blen:"+blen+"  Pos: "+pos);

        if (ended)
            return -1;
        // Every chunk after the first must be requested, and the flush sends the request before
        // the read blocks on the reply.
        if (! firstBuffer) {
            ajpOut.write(bytesGetBodyChunk);
            ajpOut.flush();
        } else {
            firstBuffer = false;
        }
        // The 4-byte packet header is read into bodyBuff and then overwritten by the 2-byte
        // big-endian chunk length. For example, 0x01 0x2C is 300. A packet without payload, or a
        // chunk length of 0, ends the body.
        int rd = ajpIn.read(bodyBuff,0, HDR_SIZE);
        if (rd <= 0) {
            return rd;
        }
        IOUtils.readFully(ajpIn, bodyBuff, rd, HDR_SIZE - rd);
        int length = 0;
        if (bodyBuff[2] != 0 || bodyBuff[3] != 0) {
            IOUtils.readFully(ajpIn, bodyBuff, 0, LEN_SIZE);
            length = ((((int)bodyBuff[0]) &0x0ff)<<8) + (((int)bodyBuff[1])&0x0ff);
        }
        ended = length == 0;

        if (length > MAX_READ_SIZE) {
	    m_traceLogger.log(Level.FINEST, "AJP: Assert failed. Buffer too small..");
            throw new IOException("AJP: Buffer too small ...");
        }
        IOUtils.readFully(ajpIn, bodyBuff, 0, length);
	if (AJPRequestHandler.AJP_IO_DEBUG) {
            m_traceLogger.log(Level.FINEST, "AJP: Body Length: "+length+" Body is :");
            m_traceLogger.log(Level.FINEST, new String(bodyBuff, 0, length));
        }
        blen = length;
	pos = 0;
        return length;
    }


    private static byte bytesGetBodyChunk [] = null;

    // Packet asking the web server for the next body chunk of at most MAX_READ_SIZE bytes
    static {
        // Builds the request once: two marker bytes, a big-endian length of 3 for the three bytes
        // that follow, a type byte and MAX_READ_SIZE split high then low, so 8186 gives 0x1F 0xFA.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write((byte)'A');
            baos.write((byte)'B');
            baos.write((byte)0);
            baos.write((byte)3);
            baos.write((byte)6);
            baos.write((byte)(MAX_READ_SIZE >> 8));
            baos.write((byte)(MAX_READ_SIZE & 0x00ff));
            baos.flush();
        }
        catch(Exception e){}
        bytesGetBodyChunk = baos.toByteArray();
    }
}

/*
 * Outcome of a task: a result code plus either a live exception or, after deserialization, only
 * its message text. serialize writes the code name, then the exception message, as prefixed
 * strings, and deserialize reads them back in that order. A round trip keeps the code and the full
 * exception dump but not the Throwable itself.
 */
package com.garnolor.nme.core.exec;

import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.util.ExceptionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NmeTaskResult {
    private final NmeTaskResultCode resultCode;
    private final Throwable exception;
    private final String exceptionMessage;

    public NmeTaskResult(NmeTaskResultCode resultCode, Throwable exception) {
        this.resultCode = resultCode;
        this.exception = exception;
        this.exceptionMessage = null;
    }

    private NmeTaskResult(NmeTaskResultCode resultCode, String exceptionMessage) {
        this.resultCode = resultCode;
        this.exception = null;
        this.exceptionMessage = exceptionMessage;
    }

    public static NmeTaskResult deserialize(InputStream is) throws IOException {
        // valueOf throws IllegalArgumentException if the stored name is not a constant of
        // NmeTaskResultCode.
        NmeTaskResultCode c = NmeTaskResultCode.valueOf(Serialize.deserializePrefixString(is));
        String exceptionMessage = Serialize.deserializePrefixString(is);
        return new NmeTaskResult(c, exceptionMessage);
    }

    public static void serialize(OutputStream os, NmeTaskResult result) throws IOException {
        Serialize.serializePrefixString(result.getResultCode().name(), os);
        Serialize.serializePrefixString(result.getExceptionMessage(), os);
    }

    public NmeTaskResultCode getResultCode() {
        return resultCode;
    }

    public Throwable getException() {
        return exception;
    }
    
    /**
     * A live exception takes precedence and is expanded into a full dump on every call. Otherwise
     * the stored message is returned, which may be null.
     */
    public String getExceptionMessage() {
        if(exception != null) {
            return ExceptionUtil.collectFullExceptionDump(exception);
        } else {
            return exceptionMessage;
        }
    }

    /**
     * Returns true for live failures and deserialized failures alike, since either field can carry
     * the error.
     */
    public boolean hasException() {
        return exception != null || exceptionMessage != null;
    }

    @Override
    public String toString() {       
        return "NmeTaskResult [" + resultCode + "]";
    }

}

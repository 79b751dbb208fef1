/*
 * Tests that NmeTaskResult.serialize writes results one after another to a single stream and
 * deserialize reads them back in the same order. After the round trip the exception object itself
 * is not restored: getException is null, while hasException and the stored message still record
 * the failure. A result written without an exception comes back with no exception flag and a null
 * message.
 */
package com.garnolor.nme.core.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class NmeTaskResultTest {

    @Test
    void resultsAreWrittenAndReadBack() throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        NmeTaskResult.serialize(os, new NmeTaskResult(NmeTaskResultCode.FAILURE, new IllegalStateException("disk full")));
        // Both results go to the same stream back to back, so each deserialize call must consume
        // exactly one result.
        NmeTaskResult.serialize(os, new NmeTaskResult(NmeTaskResultCode.OK, null));

        InputStream is = new ByteArrayInputStream(os.toByteArray());
        NmeTaskResult failed = NmeTaskResult.deserialize(is);
        assertEquals(NmeTaskResultCode.FAILURE, failed.getResultCode());
        // The exception object is not restored; only the flag and its message text are.
        assertNull(failed.getException());
        assertTrue(failed.hasException());
        // the stored message is the full dump of the exception
        assertTrue(failed.getExceptionMessage().startsWith("java.lang.IllegalStateException: disk full"), failed.getExceptionMessage());

        NmeTaskResult ok = NmeTaskResult.deserialize(is);
        assertEquals(NmeTaskResultCode.OK, ok.getResultCode());
        assertFalse(ok.hasException());
        assertNull(ok.getExceptionMessage());
    }
}

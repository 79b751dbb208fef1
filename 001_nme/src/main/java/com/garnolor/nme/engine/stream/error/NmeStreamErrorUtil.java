/*
 * Formats a failed stream message and its exception into one plain-text report, which the error
 * consumers then write to a file or send on.
 */
package com.garnolor.nme.engine.stream.error;

import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.stream.INmeStreamMessageTransformerConfig;

public class NmeStreamErrorUtil {

    public static String createErrorMessage(INmeStreamMessageTransformerConfig.INmeStreamMessage message, Exception e) throws NmeException {

        StringBuilder sb = new StringBuilder();

        sb.append("------------ headers -----------\r\n");
        for (String headerName : message.getHeaderNames()) {
            sb.append(headerName).append(":").append(message.getHeader(headerName)).append("\r\n");
        }

        sb.append("------------ body -----------\r\n");
        sb.append(message.getText());

        // The leading CRLF ends the body line, because the body text is appended without a line
        // break of its own.
        sb.append("\r\n------------ exception -----------\r\n");
        sb.append(ExceptionUtil.collectFullExceptionDump(e));

        return sb.toString();
    }




}

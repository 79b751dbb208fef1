package com.garnolor.nme.engine.stream.error;

import com.garnolor.dqc.commons.util.ThreadSafeSimpleDateFormat;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.stream.INmeStreamErrorConsumerConfig;
import com.garnolor.nme.core.stream.INmeStreamMessageTransformerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Configuration for error consumer - log message and error to a file.<br>
 * Path to the file can contain SimpleDateFormat blocks surrounded by ${ }<br>
 * e.g. nme/error_log_${yyyy-MM-dd}.txt
 */
public class LogToFile implements INmeStreamErrorConsumerConfig {

    /**
     * Path pattern of the log file; it may contain ${...} blocks holding SimpleDateFormat
     * patterns. It is parsed only when create is called.
     */
    private String logFile;

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    @Override
    public INmeStreamErrorConsumer create(INmeConfigContext configCtx) {
        // The pattern is parsed on every call. An unclosed "${" fails here with
        // IllegalArgumentException, and a null logFile fails with NullPointerException when
        // indexOf is called on it.
        return new NmeStreamErrorLogToFile(configCtx, logFile);
    }

    /**
     * Log message and error to a file.
     */
    public static class NmeStreamErrorLogToFile implements INmeStreamErrorConsumer {

        private final INmeConfigContext configCtx;
        private final FileNamePattern fileNamePattern;


        public NmeStreamErrorLogToFile(INmeConfigContext configCtx, String logFile) {
            this.configCtx = configCtx;
            this.fileNamePattern =  new FileNamePattern(logFile);
        }

        @Override
        public void accept(INmeStreamMessageTransformerConfig.INmeStreamMessage message, Exception exception) throws NmeException {
            String messageText = NmeStreamErrorUtil.createErrorMessage(message, exception);

            // write message to log file
            logMessage(messageText);
        }


        private void logMessage(String text) throws NmeException {
            // The date is taken per message, so a ${yyyy-MM-dd} block switches to a new file when
            // the day changes: error_log_2021-11-11.txt, then error_log_2021-11-12.txt.
            String fileName = fileNamePattern.getFileName(new Date());

            // The context resolves the path, so a relative path depends on which context was
            // passed to create.
            File file = configCtx.resolveFile(fileName);

            // The stream opens in append mode with autoflush and UTF-8. It is opened and closed
            // for each message, so moving to a new file needs no state.
            try (
                PrintStream ps = new PrintStream(new FileOutputStream(file, true), true, "UTF-8");
            ) {
                ps.print(text);
            } catch (Exception e) {
                // Open and write failures are rethrown wrapped as NmeException, for example when
                // the target directory does not exist.
                throw new NmeException(e);
            }
        }
    }


    /**
     * This class parses file path given in constructor and is able to generate desired file path for given date.<br><br>
     * {@link FileNamePattern#FileNamePattern(String)} contains a path to the file f.e. nme/logs/error_log_${yyyy-MM-dd}.txt<br>
     * {@link FileNamePattern#getFileName(Date)} will return path for given date for previous example it can be nme/logs/error_log_2021-11-11.txt<br>
     * There can be more tokens of TokenDate in the input file path (f.e. ${yyyy-MM-dd}/error_log_${yyyy-MM-dd_HH_mm}.txt)<br>
     */
    private static class FileNamePattern {
        private List<Token> tokens = new ArrayList<>();

        /**
         * @param filePattern file path which can contain SimpleDateFormat blocks surrounded by ${ }<br>
         */
        public FileNamePattern(String filePattern) {
            // Splits the pattern into alternating constant and date tokens. For example,
            // "a_${yyyy}.txt" gives "a_", date "yyyy", ".txt".
            int pos = 0;
            while (true) {
                int p = filePattern.indexOf("${", pos);
                if (p < 0) {
                    // Trailing text is added only when it is non-empty. An empty pattern yields no
                    // tokens, so getFileName returns "".
                    if (pos < filePattern.length()) tokens.add(new TokenConstant(filePattern.substring(pos)));
                    break;
                }
                // The search starts after "${", so the first '}' closes the block and braces
                // cannot nest. "${}" yields an empty date pattern.
                int p2 = filePattern.indexOf('}', p + 2);
                if (p2 < 0) {
                    //no closing "}" found
                    throw new IllegalArgumentException("Invalid logFile pattern");
                }

                // When "${" sits at pos, this adds an empty constant, which contributes nothing to
                // the name.
                tokens.add(new TokenConstant(filePattern.substring(pos, p)));
                tokens.add(new TokenDate(filePattern.substring(p + 2, p2)));

                // Scanning resumes just after the closing '}'.
                pos = p2 + 1;
            }
        }


        /**
         * @param date file name is filed with current date
         * @return path given in {@link FileNamePattern#FileNamePattern(String)} - SimpleDateFormat blocks are replaced with values from given Date
         */
        public String getFileName(Date date) {
            StringBuilder sb = new StringBuilder();
            for (Token t : tokens) {
                sb.append(t.getString(date));
            }

            return sb.toString();
        }

        /**
         * Represents a part of a file path - can be a TokenConstant (represents constant string in original filePattern) or TokenDate (represents ${ } block which is SimpleDateFormat)
         */
        public interface Token {
            /**
             * @param date used to fill a value into TokenDate
             * @return returns this part of path represented by this Token
             */
            public String getString(Date date);
        }


        /**
         * Represents constant string in original filePattern in contrary to TokenDate
         */
        private class TokenConstant implements Token {

            private String token;

            public TokenConstant(String token) {
                this.token = token;
            }

            @Override
            public String getString(Date date) {
                return token;
            }
        }

        /**
         * Represents a block in original filePattern surrounded by ${ }
         */
        private class TokenDate implements Token {
            private final ThreadSafeSimpleDateFormat format;

            public TokenDate(String pattern) {
                this.format = new ThreadSafeSimpleDateFormat(pattern);
            }

            /**
             * Uses ThreadSafeSimpleDateFormat to turn given Date to string
             */
            @Override
            public String getString(Date date) {
                return format.format(date);
            }
        }
    }
}

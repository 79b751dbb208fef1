/*
 * Tests PlanTransformer, which turns batches of stream messages into entity records by running a
 * plan. The plan takes the message text and a seq column, upper-cases the text into name in an
 * assign step, and ends in an output step "person". The entity passed to the callback is "person",
 * the id of that output step. The configured header mapping copies each message's "seq" header
 * into the seq column. The transformer is started, given two batches, then stopped.
 */
package com.garnolor.nme.dqc.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.stream.INmeStreamMessageTransformerConfig;
import com.garnolor.nme.core.stream.NmeStreamMessageHeaderColumn;
import com.garnolor.nme.dqc.PlanTestSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

class PlanTransformerTest {

    @TempDir
    File dir;

    /**
     * The fake message returns the text from getText. getHeader is answered by the function, which
     * gives seq for the "seq" header and null for any other header.
     */
    private static INmeStreamMessageTransformerConfig.INmeStreamMessage message(String text, long seq) {
        return PlanTestSupport.fake(INmeStreamMessageTransformerConfig.INmeStreamMessage.class, "getText", text,
                "getHeader", (Function<Object[], Object>) args -> "seq".equals(args[0]) ? seq : null);
    }

    @Test
    void transformsEachBatchOfMessagesIntoEntityRecords() throws Exception {
        PlanTestSupport.write(dir, "stream.xml", "<plan><step id='in' kind='input'>"
                + "<column name='message'/><column name='seq' type='LONG'/></step>"
                + "<step id='calc' kind='assign' from='in'><assign column='name' expression='message.toUpperCase()'/></step>"
                + "<step id='person' kind='output' from='calc'/></plan>");
        PlanTransformer config = new PlanTransformer();
        config.setPlanFileName("stream.xml");
        NmeStreamMessageHeaderColumn header = new NmeStreamMessageHeaderColumn();
        header.setHeader("seq");
        header.setColumn("seq");
        // Maps the message header "seq" to the input column "seq".
        config.setHeaders(new NmeStreamMessageHeaderColumn[] {header});
        // The entity lookup returns a fake entity for every name.
        INmeStreamMessageTransformerConfig.INmeStreamMessageTransformer t = config.createTransformer(
                name -> Optional.of(PlanTestSupport.fake(INmeEntityBase.class)), new PlanTestSupport.Context(dir));
        List<String> got = new ArrayList<>();
        t.start();
        // The first batch also records whether seq arrives as a BigInteger. The expected "1true"
        // shows that the value declared as a LONG column reaches the callback as BigInteger.
        t.transform(Arrays.asList(message("ann", 1), message("bob", 2)), (String entity, Map<String, Object> values) ->
                got.add(entity + ":" + values.get("name") + ":" + values.get("seq") + (values.get("seq") instanceof BigInteger)));
        // The second batch goes through the same started transformer; messages are handled per
        // batch, and both batches run before stop.
        t.transform(Arrays.asList(message("cid", 3)), (String entity, Map<String, Object> values) -> got.add(entity + ":" + values.get("name")));
        t.stop();
        // The records come in message order across both batches.
        assertEquals(Arrays.asList("person:ANN:1true", "person:BOB:2true", "person:CID"), got);
    }
}

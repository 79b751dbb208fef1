// Stand-in for the host's metadata writer: writes a MetaData as an XML document, a <metadata>
// element with the layout as attributes and one <column> element per column.
package com.garnolor.dqc.commons.metadata;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.Writer;

public class MetaDataWriter {

    private final MetaData metaData;

    public MetaDataWriter(MetaData metaData) {
        this.metaData = metaData;
    }

    public void write(Writer writer) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("metadata");
        doc.appendChild(root);
        setAttr(root, "encoding", metaData.getEncoding());
        setAttr(root, "numberOfLinesInHeader", String.valueOf(metaData.getNumberOfLinesInHeader()));
        setAttr(root, "lineWithColumnNames", String.valueOf(metaData.getLineWithColumnNames()));
        setAttr(root, "recordSeparator", metaData.getRecordSeparator());
        setAttr(root, "fieldSeparator", metaData.getFieldSeparator());
        setAttr(root, "stringQualifier", metaData.getStringQualifier());
        setAttr(root, "stringQualifierEscapeSequence", metaData.getStringQualifierEscapeSequence());
        for (TextColumnMetaData c : metaData.getColumns()) {
            Element col = doc.createElement("column");
            setAttr(col, "name", c.getName());
            setAttr(col, "dataType", c.getDataType() == null ? null : c.getDataType().name());
            setAttr(col, "dateFormat", c.getDateFormat());
            root.appendChild(col);
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty(OutputKeys.ENCODING, metaData.getEncoding() == null ? "UTF-8" : metaData.getEncoding());
        t.transform(new DOMSource(doc), new StreamResult(writer));
        writer.flush();
    }

    private static void setAttr(Element e, String name, String value) {
        if (value != null) {
            e.setAttribute(name, value);
        }
    }
}

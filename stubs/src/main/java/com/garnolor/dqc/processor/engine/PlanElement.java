// Stand-in part of the plan engine: one element of a plan file. Attribute values have ${name} replaced by
// the plan parameter of that name (other ${...} stay); file attributes resolve as the engine's doc says.
package com.garnolor.dqc.processor.engine;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.resources.local.PathException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlanElement {

    private final Element element;
    private final File planDir;
    private final IFileSystem fs;
    private final Map<String, String> params;

    public PlanElement(Element element, File planDir, IFileSystem fs, Map<String, String> params) {
        this.element = element;
        this.planDir = planDir;
        this.fs = fs;
        this.params = params;
    }

    public Element getElement() {
        return element;
    }

    public String getName() {
        return element.getTagName();
    }

    /** The attribute with parameters replaced, or null when missing. */
    public String attr(String name) {
        return element.hasAttribute(name) ? substitute(element.getAttribute(name)) : null;
    }

    public String attr(String name, String def) {
        String v = attr(name);
        return v == null ? def : v;
    }

    public String required(String name) throws InvalidConfigException {
        String v = attr(name);
        if (v == null) {
            throw new InvalidConfigException("Element <" + getName() + "> of step '" + element.getAttribute("id") + "' lacks attribute '" + name + "'");
        }
        return v;
    }

    /** The text content, parameters replaced. */
    public String text() {
        return substitute(element.getTextContent().trim());
    }

    public List<PlanElement> children(String tag) {
        List<PlanElement> ret = new ArrayList<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) {
                ret.add(new PlanElement((Element) n, planDir, fs, params));
            }
        }
        return ret;
    }

    /**
     * The file the attribute names: ${var}... through the file system's path variables, an absolute path
     * as it is, a relative one against the plan file's folder.
     */
    public File file(String name) throws InvalidConfigException {
        return resolve(required(name));
    }

    public File resolve(String path) throws InvalidConfigException {
        if (path.startsWith("${") && fs != null) {
            try {
                return fs.getFile(path);
            } catch (PathException e) {
                throw new InvalidConfigException("Path '" + path + "' cannot be resolved: " + e.getMessage(), e);
            }
        }
        File f = new File(path);
        return f.isAbsolute() ? f : new File(planDir, path);
    }

    /** The format of the &lt;column name="" type=""/&gt; children (type: a DataTypeEnum name, STRING by default). */
    public StandardRecordFormat columns() throws InvalidConfigException {
        StandardRecordFormat fmt = new StandardRecordFormat();
        for (PlanElement c : children("column")) {
            fmt.addColumn(new ColumnInfo(type(c.attr("type", "STRING")), c.required("name"), AccessMode.RW));
        }
        return fmt;
    }

    public static RuntimeDataType type(String name) throws InvalidConfigException {
        try {
            return RuntimeDataType.valueOf(DataTypeEnum.valueOf(name.toUpperCase()));
        } catch (IllegalArgumentException e) {
            throw new InvalidConfigException("Unknown column type '" + name + "'");
        }
    }

    private String substitute(String value) {
        if (params == null || value.indexOf("${") < 0) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < value.length()) {
            int s = value.indexOf("${", i);
            int e = s < 0 ? -1 : value.indexOf('}', s);
            if (s < 0 || e < 0) {
                sb.append(value, i, value.length());
                break;
            }
            String key = value.substring(s + 2, e);
            sb.append(value, i, s).append(params.containsKey(key) ? params.get(key) : value.substring(s, e + 1));
            i = e + 1;
        }
        return sb.toString();
    }
}

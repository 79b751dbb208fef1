// Stand-in for the host's RuntimeConfigurationHelper: reads a runtime configuration file, XML of
// this form:
//   <runtimeConfiguration>
//     <dataSources>
//       <dataSource name="pg" url="jdbc:postgresql://127.0.0.1:5432/db" user="u" password="p"/>
//     </dataSources>
//   </runtimeConfiguration>
// The default configuration is the file named by the system property "runtime.configuration",
// else runtime.xml in the working directory; when neither exists it declares nothing.
package com.garnolor.dqc.processor.bin.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class RuntimeConfigurationHelper {

    private RuntimeConfigurationHelper() {
    }

    public static RuntimeConfiguration createConfiguration() throws Exception {
        String name = System.getProperty("runtime.configuration");
        File file = new File(name != null ? name : "runtime.xml");
        if (name == null && !file.isFile()) {
            return new RuntimeConfiguration(new DataSourceConfig[0]);
        }
        return createFrom(file);
    }

    public static RuntimeConfiguration createFrom(File file) throws Exception {
        if (!file.isFile()) {
            throw new FileNotFoundException("Runtime configuration " + file.getAbsolutePath() + " not found");
        }
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        List<DataSourceConfig> dataSources = new ArrayList<>();
        NodeList nodes = root.getElementsByTagName("dataSource");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element ds = (Element) nodes.item(i);
            dataSources.add(new DataSourceConfig(ds.getAttribute("name"), ds.getAttribute("url"),
                    attribute(ds, "user"), attribute(ds, "password")));
        }
        return new RuntimeConfiguration(dataSources.toArray(new DataSourceConfig[0]));
    }

    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}

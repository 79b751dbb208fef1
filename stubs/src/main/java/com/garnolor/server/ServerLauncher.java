// Stand-in for the host server's start: reads a server.xml (data sources, HTTP listeners and
// users, runtime properties, the plug-in startup class and the server components with their
// properties), builds the server configuration and its services, starts the data-connect servers it
// declares, runs the plug-in's startup class, then inits and starts each component in order. A component
// failing to start stops the server.
//
// server.xml:
//   <server>
//     <runtimeProperties><property name="..." value="..."/></runtimeProperties>
//     <dataSources><dataSource name="..." url="jdbc:..." user="..." password="..."/></dataSources>
//     <httpListeners><listener name="..." host="127.0.0.1" port="8089"/></httpListeners>
//     <users><user name="..." password="..." roles="a,b"/></users>
//     <jmsConnections><connection name="..." connectionFactory="ConnectionFactory" user="..." password="...">
//       <property name="java.naming.provider.url" value="vm://..."/>   (JNDI context properties)
//     </connection></jmsConnections>
//     <pluginStartupClass>fully.qualified.Name</pluginStartupClass>
//     <kafkaResources><resource name="..." bootstrapServers="host:port"/></kafkaResources>
//     <urlResources><resource name="..." url="http://..." username="..." password="..."/></urlResources>
//     <dataConnectServers>   (each a DataConnectServer on 127.0.0.1:port, named by a URL resource url="127.0.0.1:port")
//       <server port="8090" username="..." password="...">   (basic credentials required when given)
//         <entity type="INSTANCE" name="party" file="data/x.csv"/>   (rows: the CSV lines by header name;
//       </server>                                                   type MASTER with masterLayer="...")
//     </dataConnectServers>
//     <salesforceResources><resource name="..." credentialsType="LOGIN" username="..." password="..."
//         secretToken="..." eventSource="dir or URL of CometD change events"/></salesforceResources>
//     <components>
//       <component name="..." class="fully.qualified.Component">
//         <properties configFile="..."/>   (bound to the component bean like any config bean)
//       </component>
//     </components>
//   </server>
// Relative paths resolve against the folder of server.xml; ${server.home} in a data source URL is that folder.
package com.garnolor.server;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.plugin.IPluginStartupClass;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.runtime.RuntimeProperties;
import com.garnolor.dqc.commons.security.UserRegistry;
import com.garnolor.dqc.commons.sql.PooledDatabaseSupport;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.url.UrlResource;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.jms.IJmsProviderService;
import com.garnolor.dqc.jms.JmsProviderService;
import com.garnolor.dqc.jms.config.JmsConnectionResource;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.environment.contribution.IModifiableContributedSupportRegistry;
import com.garnolor.dqc.model.environment.contribution.UrlResourceSupport;
import com.garnolor.dqc.server.health.HealthStatusService;
import com.garnolor.dqc.server.health.spi.IHealthStatusProviderService;
import com.garnolor.dqc.streaming.config.KafkaConnectionResource;
import com.garnolor.dqc.streaming.config.KafkaSupport;
import com.garnolor.dqc.tasks.common.usersteps.io.CsvReaderStep;
import com.garnolor.extension.salesforce.dqc.api.SalesforceResource;
import com.garnolor.extension.salesforce.dqc.config.SalesforceSupport;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.services.BaseServerComponent;
import com.garnolor.dqc.server.services.refreshfs.IVersionedFileSystemService;
import com.garnolor.dqc.server.services.refreshfs.VersionedFileSystemService;
import com.garnolor.dqc.web.IHttpDispatcher;
import com.garnolor.dqc.web.console.IWebConsole;
import com.garnolor.dqc.web.console.WebConsole;
import com.garnolor.dqc.web.jetty.JettyHttpDispatcher;
import com.garnolor.nme.data.EntityType;
import com.garnolor.server.dataconnect.DataConnectServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServerLauncher {

    private final ILogger logger = new StdOutLogger("server");
    private final File home;
    private final Element root;
    private final ServerConfig serverConfig;
    private final PooledDatabaseSupport databaseSupport = new PooledDatabaseSupport(logger);
    private final UserRegistry users = new UserRegistry();
    private final JettyHttpDispatcher httpDispatcher = new JettyHttpDispatcher(users);
    private final JmsProviderService jmsProvider = new JmsProviderService(users);
    private final List<IServerComponentInstance> started = new ArrayList<>();
    private final Map<DataConnectServer, Integer> dataConnectServers = new LinkedHashMap<>();

    /**
     * Reads the server configuration and builds the server's services; nothing is started yet.
     */
    public ServerLauncher(File serverXml) throws Exception {
        home = serverXml.getAbsoluteFile().getParentFile();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        root = dbf.newDocumentBuilder().parse(serverXml).getDocumentElement();
        serverConfig = new ServerConfig(new LocalFileSystem(home));

        Map<String, String> props = new LinkedHashMap<>();
        for (Element p : children(child(root, "runtimeProperties"), "property")) {
            props.put(p.getAttribute("name"), p.getAttribute("value"));
        }
        RuntimeProperties.setServerProperties(props);

        for (Element ds : children(child(root, "dataSources"), "dataSource")) {
            String url = ds.getAttribute("url").replace("${server.home}", home.getPath());
            databaseSupport.registerDataSource(ds.getAttribute("name"), url, ds.getAttribute("user"), ds.getAttribute("password"));
        }
        for (Element l : children(child(root, "httpListeners"), "listener")) {
            httpDispatcher.addListener(l.getAttribute("name"), l.getAttribute("host"), Integer.parseInt(l.getAttribute("port")));
        }
        for (Element u : children(child(root, "users"), "user")) {
            users.addUser(u.getAttribute("name"), u.getAttribute("password"), u.getAttribute("roles").split("\\s*,\\s*"));
        }

        for (Element c : children(child(root, "jmsConnections"), "connection")) {
            Properties jndi = new Properties();
            jndi.setProperty("java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
            for (Element p : children(c, "property")) {
                jndi.setProperty(p.getAttribute("name"), p.getAttribute("value"));
            }
            jmsProvider.addConnection(new JmsConnectionResource(c.getAttribute("name"), c.getAttribute("connectionFactory"),
                    c.hasAttribute("user") ? c.getAttribute("user") : null, c.hasAttribute("password") ? c.getAttribute("password") : null, jndi));
        }

        ContributedSupportRegistry contributed = new ContributedSupportRegistry();
        serverConfig.getServiceRegistry().registerService(IJmsProviderService.class, jmsProvider);
        serverConfig.getServiceRegistry().registerService(IDatabaseSupport.class, databaseSupport);
        serverConfig.getServiceRegistry().registerService(UserRegistry.class, users);
        serverConfig.getServiceRegistry().registerService(IHttpDispatcher.class, httpDispatcher);
        httpDispatcher.setServerConfig(serverConfig);
        serverConfig.getServiceRegistry().registerService(IContributedSupportRegistry.class, contributed);
        serverConfig.getServiceRegistry().registerService(IModifiableContributedSupportRegistry.class, contributed);
        serverConfig.getServiceRegistry().registerService(IVersionedFileSystemService.class, new VersionedFileSystemService(serverConfig.getFileSystem()));

        // named resources (each element's attributes set the resource's properties) and the console
        KafkaSupport kafka = new KafkaSupport();
        for (Element r : children(child(root, "kafkaResources"), "resource")) {
            KafkaConnectionResource resource = new KafkaConnectionResource();
            BeanUtil.setUpBean(resource, r);
            kafka.addResource(resource);
        }
        UrlResourceSupport urls = new UrlResourceSupport();
        for (Element r : children(child(root, "urlResources"), "resource")) {
            UrlResource resource = new UrlResource();
            BeanUtil.setUpBean(resource, r);
            urls.addResource(resource);
        }
        SalesforceSupport salesforce = new SalesforceSupport();
        for (Element r : children(child(root, "salesforceResources"), "resource")) {
            SalesforceResource resource = new SalesforceResource();
            BeanUtil.setUpBean(resource, r);
            if (resource.getEventSource() != null && !new File(resource.getEventSource()).isAbsolute() && !resource.getEventSource().contains(":")) {
                resource.setEventSource(new File(home, resource.getEventSource()).getPath());
            }
            salesforce.addResource(resource);
        }
        for (Element s : children(child(root, "dataConnectServers"), "server")) {
            DataConnectServer dataConnect = new DataConnectServer();
            if (s.hasAttribute("username")) {
                dataConnect.requireBasic(s.getAttribute("username"), s.getAttribute("password"));
            }
            for (Element e : children(s, "entity")) {
                dataConnect.addRows(EntityType.valueOf(e.getAttribute("type")), e.hasAttribute("masterLayer") ? e.getAttribute("masterLayer") : null,
                        e.getAttribute("name"), csvRows(new File(home, e.getAttribute("file"))));
            }
            dataConnectServers.put(dataConnect, Integer.parseInt(s.getAttribute("port")));
        }
        contributed.addSupport(kafka);
        contributed.addSupport(urls);
        contributed.addSupport(salesforce);
        serverConfig.getServiceRegistry().registerService(IHealthStatusProviderService.class, new HealthStatusService());
        serverConfig.getServiceRegistry().registerService(IWebConsole.class,
                new WebConsole(httpDispatcher, PluginConfiguration.getInstance().getMessageResources(), "/console", true));
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public ILogger getLogger() {
        return logger;
    }

    /**
     * Starts the listeners, runs the plug-in's startup class, then inits and starts each
     * component in the order of server.xml.
     */
    public void start() throws Exception {
        startListeners();
        Element startup = child(root, "pluginStartupClass");
        if (startup != null) {
            IPluginStartupClass psc = (IPluginStartupClass) Class.forName(startup.getTextContent().trim()).getDeclaredConstructor().newInstance();
            psc.pluginStart(PluginConfiguration.getInstance());
        }
        for (Element c : children(child(root, "components"), "component")) {
            BaseServerComponent bean = (BaseServerComponent) Class.forName(c.getAttribute("class")).getDeclaredConstructor().newInstance();
            Element properties = child(c, "properties");
            if (properties != null) {
                BeanUtil.setUpBean(bean, properties);
            }
            String name = c.hasAttribute("name") ? c.getAttribute("name") : bean.getClass().getSimpleName();
            IServerComponentInstance instance = bean.init(serverConfig, logger.createSubLogger(name));
            logger.info("Starting component " + name);
            instance.start();
            started.add(instance);
            logger.info("Component " + name + " started");
        }
    }

    /**
     * Starts the HTTP listeners and the data-connect servers.
     */
    public void startListeners() throws Exception {
        httpDispatcher.start();
        for (Map.Entry<DataConnectServer, Integer> s : dataConnectServers.entrySet()) {
            logger.info("Data-connect server started on " + s.getKey().start(s.getValue()));
        }
    }

    /**
     * Stops the started components in reverse order, then the listeners.
     */
    public void stop() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).stop();
            } catch (Exception e) {
                logger.warn("Component failed to stop", e);
            }
        }
        started.clear();
        jmsProvider.shutdown();
        try {
            httpDispatcher.stop();
        } catch (Exception e) {
            logger.warn("HTTP listeners failed to stop", e);
        }
        dataConnectServers.keySet().forEach(DataConnectServer::stop);
    }

    /** The rows of a CSV file (a header line, fields split as the csvReader step splits them) by header name. */
    private static List<Map<String, Object>> csvRows(File csv) throws IOException {
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        List<String> header = CsvReaderStep.split(lines.get(0), ',');
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            List<String> fields = CsvReaderStep.split(line, ',');
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < header.size() && i < fields.size(); i++) {
                row.put(header.get(i), fields.get(i));
            }
            rows.add(row);
        }
        return rows;
    }

    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && name.equals(n.getNodeName())) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

    /**
     * Starts the server on the given server.xml and runs until it is stopped; a failed start is
     * reported and ends the program with status 1.
     */
    public static void main(String[] args) throws Exception {
        ServerLauncher server = new ServerLauncher(new File(args.length > 0 ? args[0] : "example/server.xml"));
        try {
            server.start();
        } catch (Exception e) {
            server.getLogger().fatal("Server start failed: " + e.getMessage());
            server.stop();
            System.exit(1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.getLogger().info("Server started");
        Thread.currentThread().join();
    }
}

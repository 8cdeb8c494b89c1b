/*
 * Polls a JMS topic over JMX once a minute and publishes per-subscriber message statistics as user
 * metrics for users that are currently connected. A scheduled task connects lazily, lists the
 * topic's durable subscriptions, fetches each subscription queue's message-counter table as HTML,
 * appends it to a daily, size-rolled stats file and parses the counter values from it. The
 * connection fields and isConnectionActive are shared by connect, closeConnector and the inner
 * counter class; a failure clears them so the next tick reconnects, and stop ends the task at its
 * next run.
 */
package com.aldavio.services.server;

import com.brirador.basketserver.IServerSideProtocolDriver;
import com.brirador.basketserver.ServerSideConnection;
import com.brirador.utils.Log;
import com.brirador.utils.jms.ClientData;
import com.brirador.utils.jms.JMSJNDIPropertiesUtil;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.library.util.AbstractService;
import com.aldavio.user.metrics.IUserMetricsSource;
import com.aldavio.user.metrics.UserMetrics;
import com.aldavio.user.metrics.UserMetricsColumn;
import com.aldavio.user.metrics.UserMetricsSource;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.hornetq.api.core.SimpleString;
import org.hornetq.api.core.management.ObjectNameBuilder;
import org.hornetq.api.core.management.QueueControl;
import org.hornetq.api.jms.management.TopicControl;

@Deprecated
public class JMSMetricsHandlerService extends AbstractService
{  
    /**
     * Reads the outer instance's connection fields and patterns, so it only yields data after
     * connect has set mbsc and topicControl.
     */
    private class JMSMessageCount
    {
        
        /**
         * Together with the extension these give file names like jms_stats_<day>.htm and rolled
         * copies jms_stats_<day>_N.htm.
         */
        private String dateFormatPattern = "yyyyMMdd";
        private String extension = ".htm";
        
        /**
         * Returns one ClientData per subscription whose table was written and parsed. A null
         * topicControl returns an empty list and marks the connection inactive for reconnection;
         * an exception in the outer try closes the connector and is rethrown, while an error
         * writing or parsing one subscription is logged and skipped.
         */
        public List<ClientData> getClientDatas() throws Exception
        {
            List<ClientData> clientDatas = Collections.synchronizedList(new ArrayList<ClientData>());
            Writer htmlWriter = null;
            try
            {
                if (topicControl != null)
                {
                    Object[] durableSubscriptions = topicControl.listDurableSubscriptions();
                    // Append mode, so each pass adds its tables after earlier ones in the chosen
                    // file.
                    htmlWriter = new BufferedWriter(new FileWriter(getFileName(), true));
        
                    for (int i = 0; i < durableSubscriptions.length; i++)
                    {
                        // Element 2 becomes the client ID below; element 0 names the subscription
                        // queue in getHtmlString.
                        Object[] subscription = (Object[]) (Object[]) durableSubscriptions[i];
    
                        // Outside the inner try, so a failure fetching one subscription aborts the
                        // whole pass via the outer catch.
                        String messageCounterAsHTML = getHtmlString(subscription);
                        try
                        {
                            if (messageCounterAsHTML != null)
                            {
                                ClientData clientData = writeRec(messageCounterAsHTML, htmlWriter);
                                if (clientData != null)
                                {
                                    String clientid = subscription[2].toString();
                                    clientData.setClientID(clientid);
                                    clientDatas.add(clientData);
                                }
                            }
    
                        }
                        catch (Throwable t)
                        {
                            Log.error(CLASS_NAME, "JMSMessageCount:getClientDatas", t);
                        }
    
                    }
                }
                else
                {
                    isConnectionActive = false;
                }
            }
            catch (Exception e)
            {
                closeConnector();
                throw e;
            }
            finally
            {
                // Closed in finally so the file is released even when the pass aborts; a close
                // error is only logged.
                if (htmlWriter != null)
                {
                    try
                    {
                        htmlWriter.close();
                    }
                    catch (Throwable t)
                    {
                        Log.error(CLASS_NAME, "JMSMessageCount:getClientDatas", t);
                    }
                }
            }
            return clientDatas;
        }
        
        /**
         * The core queue name combines the topic address jms.topic. plus topicName with the
         * subscription name, and the proxy on the current mbsc returns that queue's counter
         * history as HTML.
         */
        private String getHtmlString(Object[] subscription) throws Exception
        {
            ObjectName coreQueueName = ObjectNameBuilder.DEFAULT.getQueueObjectName(new SimpleString("jms.topic." + topicName), new SimpleString((String) subscription[0]));
            QueueControl coreQueueControl = MBeanServerInvocationHandler.newProxyInstance(mbsc, coreQueueName, QueueControl.class, false);
            return coreQueueControl.listMessageCounterAsHTML();
        }
        
        /**
         * Picks the file under <dataDir>/logs/jmscount, creating the folder if needed. The listing
         * is taken before today's base file may be created, so on a day's first call the new file
         * is used directly; otherwise the most recently modified file containing today's base name
         * wins, and it is rolled over when above the size limit.
         */
        private String getFileName()
        {
            String jms_stats_folder = PropertyFile.getInstance().getDataDir() + File.separator + "logs"
                    + File.separator + "jmscount";

            File folder = new File(jms_stats_folder);

            if (!folder.exists())
            {
                folder.mkdirs();
            }

            String firstFileForTheDay = "jms_stats_" + new SimpleDateFormat(dateFormatPattern).format(Calendar
                                            .getInstance().getTime());

            String[] files = folder.list();
            File latestFile = new File(folder, firstFileForTheDay + extension);

            // Old files are purged only when today's base file is missing, normally once a day.
            if (!latestFile.exists())
            {
                Log.info(CLASS_NAME, "JMSMessageCount:getFileName", "creating new file for the day : " + latestFile.getName());
                try
                {
                    latestFile.createNewFile();
                }
                catch (IOException e)
                {
                    Log.error(CLASS_NAME, "JMSMessageCount:getFileName", "could not create new file: " + latestFile.getAbsolutePath());
                }
                removeOldFiles(jms_stats_folder);
            }

            for (String filename : files)
            {
                File file = new File(folder, filename);

                if (file.getName().contains(firstFileForTheDay))
                {
                    // With >=, a later entry in the listing wins a tie in modification time.
                    if (file.lastModified() >= latestFile.lastModified())
                    {
                        latestFile = file;
                    }
                }
            }

            // Limit in megabytes; zero or below falls back to 1, i.e. 1 × 1024 × 1024 = 1,048,576
            // bytes.
            double maxFileLengthMB = PropertyFile.getInstance().getStatsSize();

            if (maxFileLengthMB <= 0)
            {
                maxFileLengthMB = 1; // default to 1MB
            }

            if (latestFile.length() > (maxFileLengthMB * 1024 * 1024))
            {
                latestFile = rolloverStatsFile(folder, latestFile.getName(), firstFileForTheDay);
            }

            return latestFile.getAbsolutePath();

        }
        
        /**
         * For jms_stats_<day>_3.htm the text between base name and .htm is _3; removing
         * underscores leaves 3, which is incremented to give jms_stats_<day>_4.htm. The unnumbered
         * base file has an empty number and rolls to _1, as does an unparsable number after
         * logging. The new file is returned even if creating it fails.
         */
        private File rolloverStatsFile(File statsFileFolder, String latestFileName, String firstFileForTheDay)
        {
            StringBuilder latestFileNumberBuffer = new StringBuilder(latestFileName);
            String latestFileNumber = latestFileNumberBuffer.substring(firstFileForTheDay.length(),
                                            (latestFileNumberBuffer.length() - extension.length()));

            if (latestFileNumber.contains("_"))
            {
                latestFileNumber = latestFileNumber.replace("_", "").trim();
            }

            int fileNumber = 0;
            if (!latestFileNumber.trim().equals(""))
            {
                try
                {
                    fileNumber = Integer.parseInt(latestFileNumber.toString());
                }
                catch (NumberFormatException nfe)
                {
                    Log.error(CLASS_NAME, "JMSMessageCount:getFileName", "could not get file number from : " + latestFileName);
                }
            }

            fileNumber++;

            StringBuilder newFileName = new StringBuilder(firstFileForTheDay);
            newFileName.append("_");
            newFileName.append(String.valueOf(fileNumber));
            newFileName.append(extension);

            File newFile = new File(statsFileFolder, newFileName.toString());
            try
            {
                newFile.createNewFile();
            }
            catch (IOException e)
            {
                Log.error(CLASS_NAME, "JMSMessageCount:getFileName", "could not create new file: " + newFile.getAbsolutePath());
            }
            return newFile;
        }
        
        /**
         * Deletes any file in the folder, whatever its name, last modified at least logDaysToLive
         * days ago; for 7 days the cutoff is 7 × 86,400,000 = 604,800,000 ms. A non-positive
         * duration disables deletion.
         */
        private void removeOldFiles(String folderName)
        {
            File logFileDir = new File(folderName);
            final long MAX_DURATION = (long) PropertyFile.getInstance().getLogDaysToLive()
                            * MILLISECONDS_PER_DAY;

            if (MAX_DURATION <= 0)
            {
                return;
            }
            final long CURRENT_TIME = System.currentTimeMillis();
            File[] expiredFiles = logFileDir.listFiles(new FileFilter()
            {
                public boolean accept(File f)
                {
                    return ((CURRENT_TIME - f.lastModified()) >= MAX_DURATION);
                }
            });

            for (int i = (expiredFiles.length - 1); i >= 0; i--)
            {
                boolean deleted = expiredFiles[i].delete();

                if (deleted)
                {
                    Log.info(CLASS_NAME, "JMSMessageCount:removeOldFiles", "Removing old stats file : "
                                    + expiredFiles[i].getName());
                }
            }
        }
        
        /**
         * The first <tr> is the header row, giving positions for Count, CountDelta, Depth,
         * DepthDelta and Last Add; each later row writes its cells by those positions, so the last
         * data row's values remain. A missing header keeps position 0, and when positions coincide
         * a cell goes only to the first in that order. Without DOTALL, rows or cells split across
         * lines are not matched.
         */
        private ClientData parseHTML(String htmlText) {
            ClientData clientData = new ClientData();
            int countIndex = 0;
            int countDeltaIndex = 0;
            int depthIndex = 0;
            int depthDeltaIndex = 0;
            int lastAddIndex = 0;
            
            Matcher rowMatcher = rowPattern.matcher(htmlText);
            boolean parsedHeaders = false;
            while (rowMatcher.find()) {
                if (parsedHeaders) {
                    Matcher matcher = dataPattern.matcher(rowMatcher.group(1));
                    int index=0;
                    while (matcher.find()) {
                        String data = matcher.group(1);
                        if (index == countIndex) {
                            clientData.setCount(data);
                        } else if (index == countDeltaIndex) {
                            clientData.setCountDelta(data);
                        } else if (index == depthIndex) {
                            clientData.setDepth(data);
                        } else if (index == depthDeltaIndex) {
                            clientData.setDepthDelta(data);
                        } else if (index == lastAddIndex) {
                            clientData.setLastAdd(data);
                        }
                        index++;
                    }
                } else {
                    Matcher matcher = headerPattern.matcher(rowMatcher.group(1));
                    int index=0;
                    while (matcher.find()) {
                        String header = matcher.group(1);
                        if ("Count".equals(header)) {
                            countIndex = index;
                        } else if ("CountDelta".equals(header)) {
                            countDeltaIndex = index;
                        } else if ("Depth".equals(header)) {
                            depthIndex = index;
                        } else if ("DepthDelta".equals(header)) {
                            depthDeltaIndex = index;
                        } else if ("Last Add".equals(header)) {
                            lastAddIndex = index;
                        }
                        index++;
                    }
                    parsedHeaders = true;
                }
            }
            return clientData;
        }


        /**
         * The formatted table is written before it is parsed, so parsed values match the stored
         * text; any failure is printed and returns null, which getClientDatas skips.
         */
        private ClientData writeRec(String messageCounterAsHTML, Writer htmlWriter)
        {
            ClientData clientData = null;
            try
            {
                String formattedHTML = formatMessageCounter(messageCounterAsHTML);
                htmlWriter.write(formattedHTML);
                clientData = parseHTML(formattedHTML);
                htmlWriter.flush();
            }
            catch (Throwable te)
            {
                te.printStackTrace();
            }
            return clientData;
        }

        /**
         * Only HTML starting exactly with the plain table tag is changed, and replace swaps every
         * occurrence of that tag for the bordered one.
         */
        private String formatMessageCounter(String messageCounterAsHTML)
        {
            if (messageCounterAsHTML.startsWith(tableHeader))
            {
                return messageCounterAsHTML.replace(tableHeader, formattedTableHeader);
            }
            else
            {
                return messageCounterAsHTML;
            }
        }

        
    }
    
    private static final String CLASS_NAME = JMSMetricsHandlerService.class.getName();
    private static final String SERVICE_NAME = "JMSMETRICS_HANDLER_SERVICE";
    /**
     * 86,400,000 ms, used by removeOldFiles to turn configured days into a duration.
     */
    private static long MILLISECONDS_PER_DAY = 24l * 60 * 60 * 1000;
    /**
     * One-minute interval for the polling task scheduled in start.
     */
    private static final long REFRESH_PERIOD = 60000;
    
    /**
     * Reluctant groups capture the inner text of each cell, header and row; see parseHTML.
     */
    private final Pattern dataPattern = Pattern.compile("<td[^>]*?>(.*?)</td>");
    private final Pattern headerPattern = Pattern.compile("<th[^>]*?>(.*?)</th>");

    private PropertyFile props;
    private final Pattern rowPattern = Pattern.compile("<tr[^>]*?>(.*?)</tr>");
    /**
     * Volatile because the polling thread reads these flags while stop and closeConnector may set
     * them from another thread.
     */
    private volatile boolean running = true;
    private volatile boolean isConnectionActive = false;
    /**
     * Set by connect and cleared together by closeConnector.
     */
    private ObjectName on;
    private JMXConnector connector;
    private MBeanServerConnection mbsc;
    private TopicControl topicControl;

    
    private final String JMX_URL_PREFIX = "service:jmx:remoting-jmx://";
	private final String JMX_URL_SUFFIX = ":9999";

    private final String topicName = "serverPublishTopic";

    private final String tableHeader = "<table class=\"hornetq-message-counter\">";
    private final String formattedTableHeader = "<table class=\"hornetq-message-counter\" width=\"100%\" border=\"1\" cellpadding=\"1\" cellspacing=\"1\">";

    public JMSMetricsHandlerService()
    {
        super(SERVICE_NAME, "JMS Metrics Handler Service", "Automatic");
    }
    
    /**
     * Ignores close errors, always clears the connection fields and marks the connection inactive,
     * so the next tick calls connect again.
     */
    public void closeConnector()
    {
        if (connector != null)
        {
            try
            {
                connector.close();
            }
            catch (Throwable e)
            {
                // ignore
            }
            finally
            {
                connector = null;
                mbsc = null;
                on = null;
                topicControl = null;
            }
        }
        isConnectionActive = false;
    }
	
	/**
	 * Registers user-metric columns, then schedules the polling task on its own single thread,
	 * first immediately and then every REFRESH_PERIOD.
	 */
	public void start() throws Exception
	{
        UserMetrics userMetrics = UserMetricsSource.getUserMetricsSource().getUserMetrics();
	    synchronized (userMetrics)
	    {
	        userMetrics.addColumn("User", "Users", String.class);
	        userMetrics.addColumn("IPs", "Users", String.class);
	        userMetrics.addColumn("Connected", "Users", String.class);
	    }
	    
	    props = PropertyFile.getInstance();
        
        // Custom User metrics
        final IUserMetricsSource userMetricsSource = UserMetricsSource.getUserMetricsSource();
        final JMSMessageCount jmsMessageCount = new JMSMessageCount();
        
        // These column names match the keys put into each user's metrics map below.
        ArrayList<UserMetricsColumn> columns = new ArrayList<UserMetricsColumn>();
        columns.add(new UserMetricsColumn("Count","JMS",String.class));
        columns.add(new UserMetricsColumn("Count Delta","JMS",String.class));
        columns.add(new UserMetricsColumn("Depth","JMS",String.class));
        columns.add(new UserMetricsColumn("Depth Delta","JMS",String.class));
        columns.add(new UserMetricsColumn("Last Add","JMS",String.class));
       
        userMetricsSource.addColumns(columns); 
        
        ScheduledExecutorService executerService = Executors.newSingleThreadScheduledExecutor();
        executerService.scheduleAtFixedRate(new Runnable(){
            public void run() {
                // stop only clears running; the executor is shut down from inside the task at its
                // next tick.
                if (!running) {
                    executerService.shutdown();
                    return;
                }
                Map<String,Serializable> metrics = new HashMap<String,Serializable>();
                try
                {
                    // A false result from connect skips this tick and an exception is caught
                    // below; either way the connection stays inactive and is retried a minute
                    // later.
                    if (!isConnectionActive)
                    {
                        if(!connect())
                        {
                            Log.notice("JMSMetricsHandlerService", "run()", "Unable to create topic control which is used to obtain metrics for all subscriptions");
                            return;
                        }
                        isConnectionActive = true;
                    }
                    List<ClientData> clientDatas = jmsMessageCount.getClientDatas();
                    if (clientDatas != null && clientDatas.size()>0)
                    {
                        List<String> connUserIDs = Collections.synchronizedList(new ArrayList<String>());
                        // Sized for all subscriptions but filled compactly at each user's position
                        // in connUserIDs, and copyOf trims the tail. With three subscriptions
                        // where only the second and third are connected, the maps land at 0 and 1
                        // and two entries reach update.
                        Map<String, Serializable>[] metricsArray = new Map[clientDatas.size()];
            
                        IServerSideProtocolDriver serverDriver = ServerSideConnection.getProtocolDriver();
                        Set<String> connectedUsers = null;
                        try
                        {
                            connectedUsers = serverDriver.getConnectedUsers();
                        }
                        catch (Exception e1)
                        {
                            // If connected users cannot be read, the set is empty and update
                            // receives empty arrays.
                            connectedUsers = new HashSet<String>();
                        }
                        for(int i = 0; i < clientDatas.size(); i++)
                        {
                            ClientData clientData = clientDatas.get(i);
                            String userID = clientData.getClientID();
                            
                            if (connectedUsers.contains(userID))
                            {                                        
                                connUserIDs.add(userID);
                                // Reassigned per user, so the error log below shows the last map
                                // built.
                                metrics = new HashMap<String,Serializable>();
                                metrics.put("Count", clientData.getCount());
                                metrics.put("Count Delta", clientData.getCountDelta());
                                metrics.put("Depth", clientData.getDepth());
                                metrics.put("Depth Delta", clientData.getDepthDelta());
                                metrics.put("Last Add", clientData.getLastAdd());
                                metricsArray[connUserIDs.size() - 1] = metrics;
                            }
                        }           
                        String[] userIDs =  connUserIDs.toArray(new String[connUserIDs.size()]);
                        userMetricsSource.update(userIDs, Arrays.copyOf(metricsArray, userIDs.length));
                    }
                    
                } catch (Throwable t)
                {
                    Log.error(CLASS_NAME, "start", "Unable to update user metrics: "
                                    + metrics.toString(), t);
                }   
            }
        }, 0, REFRESH_PERIOD, TimeUnit.MILLISECONDS);
	}

    /**
     * Host comes from java.naming.provider.url, default localhost. A failing connect propagates
     * before connector is set; a failure after connecting closes the connector before rethrowing.
     * Returns true only when the TopicControl proxy is non-null.
     */
    protected boolean connect() throws Exception
    {
        on = ObjectNameBuilder.DEFAULT.getJMSTopicObjectName(topicName);
        String namingProviderURL = props.getProperty("java.naming.provider.url", "localhost");
        String url = JMSJNDIPropertiesUtil.extractIpFromNamingProviderURL(namingProviderURL);
        String jmxURL = JMX_URL_PREFIX + url + JMX_URL_SUFFIX;

        connector = JMXConnectorFactory.connect(new JMXServiceURL(jmxURL), new HashMap<String, Object>());
        try
        {
            mbsc = connector.getMBeanServerConnection();

            topicControl = MBeanServerInvocationHandler.newProxyInstance(mbsc, on, TopicControl.class, false);
        }
        catch (Exception e)
        {
            closeConnector();
            throw e;
        }
        if (topicControl != null)
        {
            Log.notice("JMSMetricsHandlerService", "connect()", "Successfully established connection to application server.");
            return true;
        }
        return false;
    }
	
	/**
	 * The polling task ends at its next tick once it sees running cleared; the connector is closed
	 * right away.
	 */
	public void stop() throws Exception
	{
	    running = false;
	    closeConnector();
	}
}

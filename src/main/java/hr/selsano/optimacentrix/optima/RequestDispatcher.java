/*
 * Client for guest operations on the same XML-RPC service: check-in, check-out, adding and
 * deleting wake-up tasks for a number, and reading wake-up results. The constructor loads settings
 * and credentials and sets JVM-wide network properties. init() configures the stores and returns a
 * client, which the caller passes to each request method. Each method builds a positional argument
 * vector that starts with username, password and site name, and logs it without the first two. The
 * four action methods return true only for a Vector reply whose element 1 is a Vector starting
 * with "OK". getWakeUpInfo returns a list of number, status code and Date triples instead.
 */
package hr.selsano.optimacentrix.optima;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.secure.SecureXmlRpcClient;
import org.apache.xmlrpc.secure.SecurityTool;

/**
* Sends guest requests to the AOC server and fetches wake-up results from it
*/
public class RequestDispatcher  
{
///////////////////////////////////////////////////
//  Global objects
	int aocNumberLength = 4;    
	/**
	 * Milliseconds, set from aoc-before-request-wait-seconds times 1000; for example 10 gives
	 * 10000.
	 */
	int requestWaitTime = 10000;
    SecureXmlRpcClient client = null;
    Logger logger = null;
    /**
     * These three values are sent as the first three arguments of every request.
     */
    private String siteName = null;
    private String siteUsername = null;
    private String sitePassword = null;
    private String truststoreFile = null;//JavaKeyStore for SSL certificates of XMLRPC aoc-server
    private String truststorePassword = null;//JavaKeyStore password
    private String keystoreFile = null;//JavaKeyStore for SSL certificates of XMLRPC aoc-client
    private String keystorePassword = null;//JavaKeyStore password
    private String aocServerAddress = null;   //Optima
    private int aocServerPort = 9091;    
    
///////////////////////////////////////////////////
////Constructor  
	public RequestDispatcher(Properties properties, Logger parentLogger) throws Exception
	{  
        super();  
        logger = parentLogger; 
    	aocServerAddress = properties.getProperty("aoc-server-address"); 
    	aocServerPort = Integer.parseInt(properties.getProperty("aoc-server-port", "9091")); 
    	requestWaitTime = 1000 * Integer.parseInt(properties.getProperty("aoc-before-request-wait-seconds","10"));
    	truststoreFile = properties.getProperty("truststore-file");
    	truststorePassword  = properties.getProperty("truststore-password") ;
    	keystoreFile = properties.getProperty("keystore-file");
    	keystorePassword = properties.getProperty("keystore-password");
        siteName = properties.getProperty("site-name"); 
    	siteUsername = properties.getProperty("site-username"); 
    	sitePassword = properties.getProperty("site-passsword"); 
		// The default text "04" parses to 4. getWakeUpInfo uses this many trailing characters of
		// each returned number.
		aocNumberLength = Integer.parseInt(properties.getProperty("aoc-number-length","04"));		
    
    	// These System properties are JVM-wide and also set by CdrReceiver, so whichever
    	// constructor runs last decides the read timeout.
    	System.setProperty("java.protocol.handler.pkgs", "javax.net.ssl");
    	System.setProperty("java.net.useSystemProxies", "true");
    	System.setProperty("sun.net.client.defaultConnectTimeout","5000");
    	System.setProperty("sun.net.client.defaultReadTimeout",properties.getProperty("tcp-timeout","60000"));
	}
///////////////////////////////////////////////////////////
//FUNCTION init 
	public SecureXmlRpcClient init() throws Exception {
		
		// Replaces the process-wide default verifier for HttpsURLConnection, the same one
		// CdrReceiver also sets.
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier()
		{
		 public boolean verify(String urlHostname, SSLSession session)
		 {
			 // Asked only when the server's certificate does not name the host: refused
			 return false;
		 }
		});

    	// SecurityTool settings are static, so setup() must follow all four setters. The client is
    	// created only after setup() so it is made once the stores are configured.
    	SecurityTool.setTrustStore(truststoreFile);
    	SecurityTool.setTrustStorePassword(truststorePassword);
    	SecurityTool.setKeyStore(keystoreFile);
    	SecurityTool.setKeyStorePassword(keystorePassword);
    	SecurityTool.setup();
		    	      
    	 SecureXmlRpcClient client;
    	 client = new SecureXmlRpcClient(aocServerAddress, aocServerPort);
    	 XmlRpc.setKeepAlive(true);		  
    	 return client;		
	 }
	
///////////////////////////////////////////////////////////
//FUNCTION Check IN
     public boolean checkIn(SecureXmlRpcClient client, String broj)
     {              
        Vector res;
    	Vector xmlRpcArg; 
    	Vector brojevi;
    	// A new vector is built on each call. The layout is username, password, site name, a
    	// Vector holding one number, and a boolean.
    	xmlRpcArg = new Vector();
    	
    	brojevi = new Vector();
    	// The single number is wrapped in a Vector.
    	brojevi.addElement(broj);

        xmlRpcArg.addElement(siteUsername);							
  	    xmlRpcArg.addElement(sitePassword);
  	    xmlRpcArg.addElement(siteName);
  	    xmlRpcArg.addElement(brojevi);
    	xmlRpcArg.addElement(false);

        try
        {
            // username and password (first two arguments) are kept out of the log
            logger.fine("ot.hospitality.check.checkIn" + xmlRpcArg.subList(2, xmlRpcArg.size()).toString());
    	    Object object;
  	        object = client.execute("ot.hospitality.check.checkIn", xmlRpcArg);
  	        // A null reply is logged as a warning and reported as failure.
  	        if (object == null)   //Object not in valid form                                                                                                                                                                  
  	        {
  	        	logger.warning("ot.hospitality.check.checkIn" + xmlRpcArg.subList(2, xmlRpcArg.size()).toString() + " returned wrong value: null");	
  	        	return false; //error
  	        }

     		// A reply of any class other than Vector counts as failure.
     		if (object.getClass().getName().compareToIgnoreCase("java.util.Vector") != 0) // returned class not Vector
    		{
        		XmlRpcException excpt = (XmlRpcException) object;	
    			logger.warning("ot.hospitality.check.checkIn" + xmlRpcArg.subList(2, xmlRpcArg.size()).toString() + " returned wrong class: " +  object.getClass().getName());	
        	 	return false; //error
    		}
  	        else
  	        {
  	        	res = (Vector) object;
  	   		    // The count logged leaves out element 0 of the reply.
  	   		    logger.fine("Returned:" + (res.size() - 1));
  	        	for (int n = 0; n < res.size(); n++)
  	        	{
  	        		logger.finest(res.get(n).toString());
  	        	}
            	// At least two elements are needed, because element 1 must be a Vector whose first
            	// item is the return code string.
            	if (res.size() < 2) 
            	{
            		return false;
            	}
        		String retCode =  (String) ((Vector)res.get(1)).get(0);
        		// The code is compared ignoring case. A reply of [header, ["ok"]] returns true,
        		// while [header, ["ERR"]] returns false.
        		if (retCode.compareToIgnoreCase("OK" ) != 0)
            	{
            		return false;  //Wrong results from remote site
            	}	
            	else
            	{
            		return true;  //OK
            	}
           }  
        }
        catch ( XmlRpcException e )
        {
	        // Protocol and I/O errors are logged and turned into false; no exception reaches the
	        // caller.
	        logger.warning("Request Dispacther XmpRpc greška: " + e.getLocalizedMessage());
	        return false;
        }
        catch ( IOException ioe )
        {
	                logger.warning("Request Dispacther IO greška: " + ioe.getLocalizedMessage());
                    return false;
        }
          
     }
     
     
     
     ///////////////////////////////////////////////////////////
     //FUNCTION Check OUT
          public boolean checkOut(SecureXmlRpcClient client, String broj)
          {              
             Vector res;
         	Vector xmlRpcArg; 
         	Vector brojevi;
         	// Builds the same argument layout as checkIn and reads the reply the same way. Here
         	// the null and wrong-class cases log at FINE rather than WARNING.
         	xmlRpcArg = new Vector();
        	
         	brojevi = new Vector();
         	brojevi.addElement(broj);

             xmlRpcArg.addElement(siteUsername);							
       	    xmlRpcArg.addElement(sitePassword);
       	    xmlRpcArg.addElement(siteName);
       	    xmlRpcArg.addElement(brojevi);
         	xmlRpcArg.addElement(false);

             try
             {
                  // Starting the sublist at index 2 keeps username and password out of the log.
                  logger.fine("ot.hospitality.check.checkOut" + xmlRpcArg.subList(2, xmlRpcArg.size()).toString());
         	     Object object;
       		     object = client.execute("ot.hospitality.check.checkOut", xmlRpcArg);
       		     if (object == null)   //Object not in valid form                                                                                                                                                                  
       	  	     {
       	  	        logger.fine("ot.hospitality.check.checkOut" + xmlRpcArg.subList(2, xmlRpcArg.size()).toString() + " returned wrong value: null");	
       	  	        return false; //error
       	  	     }
          		 else if (object.getClass().getName().compareToIgnoreCase("java.util.Vector") != 0) // returned class not Vector
         		 {
             		 XmlRpcException excpt = (XmlRpcException) object;	
         			 logger.fine("ot.hospitality.check.checkOut" + xmlRpcArg.subList(2, xmlRpcArg.size()).toString() + " returned wrong class: " +  object.getClass().getName());	
             	 	 return false; //error
         		 }
       	         else
       	         {
       	  	         res = (Vector) object;
       	   		     logger.fine("Returned:" + (res.size() - 1));
       		         for (int n = 0; n < res.size(); n++)
       		         {
       			         logger.finest(res.get(n).toString());
       		         }
          	         // Fewer than two elements means there is no return code to check, so the call
          	         // counts as failure.
          	         if (res.size() < 2) 
          	         {
          		         return false;
          	         }
             		 String retCode =  (String) ((Vector)res.get(1)).get(0);
             		 // Only a code equal to OK, ignoring case, gives true.
             		 if (retCode.compareToIgnoreCase("OK" ) != 0)
          	         {
          		         return false;  //Wrong response from remote site
          	         }	
           		 	 else
          	         {
          		         return true;  //OK
          	         }
                }  
             }
             catch ( XmlRpcException e )
             {
         	        // Errors end in false, as in checkIn.
         	        logger.warning("Request Dispacther XmpRpc greška: " + e.getLocalizedMessage());
         	        return false;
             }
             catch ( IOException ioe )
             {
         	        logger.warning("Request Dispacther IO greška: " + ioe.getLocalizedMessage());
                    return false;
             }
        }
     
///////////////////////////////////////////////////////////
//FUNCTION addWakeUp
     public boolean addWakeUp(SecureXmlRpcClient client, String broj, Date datum, Date vrijeme, Long uid)
     {              
        Vector res;
    	Vector xmlRpcArg; 
    	Vector brojevi;
    	
        // Only the day of datum and only the time of day of vrijeme are used. Both are formatted
        // in the JVM default time zone.
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat timeFmt = new SimpleDateFormat("HHmmss");
		
    	String strDate = dateFmt.format(datum);
    	String strTime = timeFmt.format(vrijeme);
    	
		// A one-event iCalendar text whose DTSTAMP and DTSTART are both the wake-up moment,
		// written as yyyyMMdd, then T, then HHmmss. The UID comes from uid, so a null uid fails
		// here, before any request. Lines end with \n only.
		String strCalendar = "BEGIN:VCALENDAR\n" +
			"PRODID:-//Ben Fortuna//iCal4j 1.0//EN\n" +
			"VERSION:2.0\n" +
			"CALSCALE:GREGORIAN\n" +
			"BEGIN:VEVENT\n" +
			"DTSTAMP:" + strDate + "T" + strTime + "\n" +
			"DTSTART;VALUE=DATE-TIME:" + strDate + "T" + strTime + "\n" +
			"SUMMARY:Job 1\n" +
			"UID:" + uid.toString() + "\n" +
			"END:VEVENT\n" +
			"END:VCALENDAR";
			
    	xmlRpcArg = new Vector();
    	
    	brojevi = new Vector();
    	brojevi.addElement(broj);

        xmlRpcArg.addElement(siteUsername);							
  	    xmlRpcArg.addElement(sitePassword);
  	    xmlRpcArg.addElement(siteName);
  	    xmlRpcArg.addElement(brojevi);
    	// The calendar text sits between the number Vector and the flag, giving six arguments.
    	xmlRpcArg.addElement(strCalendar);
    	xmlRpcArg.addElement(false);

        try
        {
    	    logger.fine("ot.hospitality.wakeup.addTask" + xmlRpcArg.subList(2, xmlRpcArg.size()).toString());
  	        Object object = client.execute("ot.hospitality.wakeup.addTask", xmlRpcArg);
  	    	// A null reply, or a reply that is not a Vector, logs at FINE and returns false.
  	    	if (object == null)   //Object not in valid form                                                                                                                                                                  
  	        {
  	        	logger.fine("ot.hospitality.wakeup.addTask" + xmlRpcArg.subList(2, xmlRpcArg.size()).toString() + " returned wrong value: null");	
  	        	return false; //error
  	        }
     		else if (object.getClass().getName().compareToIgnoreCase("java.util.Vector") != 0) // returned class not Vector
    		{
        		XmlRpcException excpt = (XmlRpcException) object;	
    			logger.fine("ot.hospitality.wakeup.addTask" + xmlRpcArg.subList(2, xmlRpcArg.size()).toString() + " returned wrong class: " +  object.getClass().getName());	
        	 	return false; //error
    		}
  	        else
  	        {
  	        	res = (Vector) object;
  	   		    logger.fine("Returned:" + Integer.toString(res.size() - 1));
  	        	for (int n = 0; n < res.size(); n++)
  	        	{
  	        		logger.finest(res.get(n).toString());
  	        	}
            	// The return code is read from element 1, as in checkIn.
            	if (res.size() < 2) 
            	{
            		return false;
            	}
        		String retCode =  (String) ((Vector)res.get(1)).get(0);
        		if (retCode.compareToIgnoreCase("OK" ) != 0)
            	{
            		// Any code other than OK, ignoring case, means the task was not accepted.
            		return false;  //Wrong response from remote site
            	}	
           		else
            	{
           			return true;  //OK
            	}
           }  
        }
        catch ( XmlRpcException e )
        {
	        // Errors end in false rather than an exception.
	        logger.warning("Request Dispacther XmpRpc greška: " + e.getLocalizedMessage());
	        return false;
        }
        catch ( IOException ioe )
        {
	                logger.warning("Request Dispacther IO greška: " + ioe.getLocalizedMessage());
                    return false;
        }
          
     }
     
   ///////////////////////////////////////////////////////////
     //FUNCTION delWakeUp
          public boolean delWakeUp(SecureXmlRpcClient client, String broj)
          {              
             Vector res;
         	Vector xmlRpcArg; 
         	Vector brojevi;
         	// The argument list has the same six positions as addWakeUp.
         	xmlRpcArg = new Vector();
        	
         	brojevi = new Vector();
         	brojevi.addElement(broj);

             xmlRpcArg.addElement(siteUsername);							
       	    xmlRpcArg.addElement(sitePassword);
       	    xmlRpcArg.addElement(siteName);
       	    xmlRpcArg.addElement(brojevi);
       	    // An empty string fills the slot where addWakeUp sends the calendar text, so this call
       	    // carries no task details.
       	    xmlRpcArg.addElement("");
         	xmlRpcArg.addElement(false);

             try
             {
         	     logger.fine("ot.hospitality.wakeup.deleteTask" + xmlRpcArg.subList(2, xmlRpcArg.size()).toString());
       	         Object object = client.execute("ot.hospitality.wakeup.deleteTask", xmlRpcArg);
        	     // A null or non-Vector reply logs at FINE and returns false.
        	     if (object == null)   //Object not in valid form                                                                                                                                                                  
       	  	     {
       	  	           	logger.fine("ot.hospitality.wakeup.deleteTask" + xmlRpcArg.subList(2, xmlRpcArg.size()).toString() + " returned wrong value: null");	
       	  	            return false; //error
       	  	     }
          	     else if (object.getClass().getName().compareToIgnoreCase("java.util.Vector") != 0) // returned class not Vector
         		 {
             		 XmlRpcException excpt = (XmlRpcException) object;	
         			 logger.fine("ot.hospitality.wakeup.deleteTask" + xmlRpcArg.subList(2, xmlRpcArg.size()).toString() + " returned wrong class: " +  object.getClass().getName());	
             	 	 return false; //error
         		 }
       	         else
       	         {
       	  	         res = (Vector) object;
       	   		     logger.fine("Returned:" + Integer.toString(res.size() - 1));
       		         for (int n = 0; n < res.size(); n++)
       		         {
       			         logger.finest(res.get(n).toString());
       		         }
          	         if (res.size() < 2) 
          	         {
          		         return false;
          	         }
             		 // The return code is read from element 1 of the reply.
             		 String retCode =  (String) ((Vector)res.get(1)).get(0);
             		 if (retCode.compareToIgnoreCase("OK" ) != 0)
          	         {
          		         return false;  //Wrong response from remote site
          	         }	
           	         else
          	         {
          		         return true;  //OK
          	         }
                }  
             }
             catch ( XmlRpcException e )
             {
         	        // Errors end in false.
         	        logger.warning("Request Dispacther XmpRpc greška: " + e.getLocalizedMessage());
         	        return false;
             }
             catch ( IOException ioe )
             {
         	        logger.warning("Request Dispacther IO greška: " + ioe.getLocalizedMessage());
                    return false;
             }
        }
           
///////////////////////////////////////////////////////////
//FUNCTION getWakeUpInfo
    public Vector getWakeUpInfo(SecureXmlRpcClient client)	   
	{              
       Vector res;
    	Vector xmlRpcArg; 
    	Object object = null;
    	xmlRpcArg = new Vector();
        
        // Only the three credential arguments are sent.
        xmlRpcArg.addElement(siteUsername);							
  	    xmlRpcArg.addElement(sitePassword);
  	    xmlRpcArg.addElement(siteName);
  	    
    	
        // This list is returned on every path. An empty list stands for both failure and no
        // results.
        Vector dataList = new Vector();
        try
        {
    	    logger.fine("ot.hospitality.wakeup.getSiteTaskInfo" + xmlRpcArg.subList(2, xmlRpcArg.size()).toString());
  	        object = client.execute("ot.hospitality.wakeup.getSiteTaskInfo", xmlRpcArg);
            
  	          if (object == null)   //Object not in valid form                                                                                                                                                                  
  	          {
  	           	logger.fine("Returned: null");
  	            return dataList; //error
  	          }
     		else if (object.getClass().getName().compareToIgnoreCase("java.util.Vector") != 0) // returned class not Vector
    		{
        		XmlRpcException excpt = (XmlRpcException) object;	
    			logger.fine("getSiteTaskInfo returned object of class: " +  object.getClass().getName());	
        	 	return dataList; //error
    		}
  	        else
  	        {
  	            res = (Vector) object;
  	   		    logger.fine("Returned:" + Integer.toString(res.size() - 1));

  	   		    logger.fine("getSiteTaskInfo Step 4");
	        	// Logs the whole reply at INFO on every call.
	        	logger.info(res.toString());

  	   		    
  	            // Element 1 must hold the return code and element 3 the task list, so fewer than
  	            // four elements gives an empty result.
  	            if (res.size() < 4) 
            	{
            		logger.finest(object.toString());
            		return dataList;
            	}
        		
            	logger.fine("");
        		for (int n = 0; n < res.size(); n++)
        		{
        			logger.finest(res.get(n).toString());
        		}
        		
        		String retCode =  (String) ((Vector)res.get(1)).get(0);
                if (retCode.compareToIgnoreCase("OK" ) != 0)
            	{
            		return dataList;  //Error
            	}	
           		else
            	{
           		    // Each task is a Vector. Index 1 is a message, 2 a status, 3 a date string and
           		    // 4 the number.
           		    Vector tasks =  (Vector)res.get(3);
           		    if (tasks.size() < 1) return dataList;
           		    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
           		    
           		    //Obrada rezultata u X-RPC dataList      !!!DATA FORMAT!!!: Vector[0] phone, Vector[1] Wake-up result, Vector[2] Wake-up date
           		    for (int n = 0; n < tasks.size(); n++)
           		    {
           		    	// A task with fewer than five items is skipped.
           		    	if (((Vector) tasks.get(n)).size() < 5)
           		    		continue;
           		    	// The status is upper-cased first, so the comparisons below match in any
           		    	// letter case.
           		    	String status = ((Vector) tasks.get(n)).get(2).toString().toUpperCase();
           		    	
           		    	String statusCode;
           		    	
           		    	// INFO counts only when its message starts with CALL FAIL; matches() tests
           		    	// the whole string, so ".*" allows any rest. Such a task maps to 24 and
           		    	// any other INFO is skipped.
           		    	if (status.compareToIgnoreCase("INFO" ) == 0)
           		    	{
           		    	   	status = ((Vector) tasks.get(n)).get(1).toString().toUpperCase();
           		    	   	if (status.matches("CALL FAIL.*" ) == true)
           		    	   	   statusCode = "24";
           		    	   	else
           		    	   	   continue;
               		    }
                		else if (status.compareToIgnoreCase("ERROR" ) == 0)
                		{
                			// ERROR maps to 24, the same code as a failed call.
                			statusCode = "24";
                		}
           		    	else if (status.compareToIgnoreCase("NO ANSWER" ) == 0)
           		    	{
           		    		// NO ANSWER maps to 23.
           		    		statusCode = "23";
             		    }
           		    	else if (status.compareToIgnoreCase("USER BUSY" ) == 0)
           		    	{
           		    		// USER BUSY maps to 22.
           		    		statusCode = "22";
           		    	}
           		    	else if (status.compareToIgnoreCase("CALL SUCESS" ) == 0)
           		    	{
           		    		// Only the exact text CALL SUCESS maps to 25. Any status not listed
           		    		// here skips the task.
           		    		statusCode = "25";
           		    	}
           		    	else
           		    		continue;
           				Vector dataItem = new Vector();
           				String broj = (String) ((Vector) tasks.get(n)).get(4);
           				// Keeps the last aocNumberLength characters. With length 4, "12345"
           				// becomes "2345"; Math.max keeps a shorter number such as "12" whole.
           				dataItem.add(broj.substring(Math.max(0, broj.length() - aocNumberLength)));
           				dataItem.add(statusCode);           				  
           		        
           				String date = (String) ((Vector) tasks.get(n)).get(3);
           				try 
           				{
           				    // The date must match yyyy-MM-dd HH:mm:ss.S. The item is added only
           				    // after it parses, so a bad date drops that task with a warning while
           				    // the loop goes on.
           				    Date result =  f.parse(date);
           				    dataItem.add(result);
           				    dataList.add(dataItem);
           		    	}
           				catch (ParseException pe)
           				{
           					  logger.warning("Request Dispacther greška u fomratu datuma: " + pe.getLocalizedMessage());
           				}
           			}
            	} 
            	    		
           }  
        }
        catch ( XmlRpcException e )
        {
	        // These exceptions come only from execute, which runs before any item is added, so the
	        // list returned is empty.
	        logger.warning("Request Dispacther XmpRpc greška: " + e.getLocalizedMessage());
        }
        catch ( IOException ioe )
        {
	                logger.warning("Request Dispacther IO greška: " + ioe.getLocalizedMessage());
        }
        return dataList;
 
      }
   
  //end of class RequestDispatcher   
 }

package com.ibm.nosql.db2wire.server;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.nosql.json.resources.Messages;
import com.ibm.nosql.log.resource.MessageBundle;
import com.ibm.nosql.log.util.RasLiteDelegateImpl;
import com.ibm.nosql.utils.TraceHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

/**
 * RasLiteLogInitializer contains a reference to the trace initializer itself, the listener properties and the trace spec read from them,
 * and methods to perform the initialization and uninitialization of the RAS logging system
 */

public class RasLiteLogInitializer {

  private static final String DEFAULT_TRACESPEC = "*=info=enabled";
  private static final String FINEST_TRACESPEC = "*=all=enabled";
  private static final String NOSQL_DEBUGMSG_LOG_IMPL_CLASS = "Logging implementation used: ";
  private static final String NOSQL_DEBUGMSG_TRACE_FILE_LOC = "Trace file location is: ";
  
  // Trace spec in effect; shared by all instances
  private static String finalTraceSpec = null;



  private static final String CLASS_NAME = RasLiteLogInitializer.class.getName();
  private static final TraceComponent tc = Tr.register(CLASS_NAME, "NoSql", "com.ibm.nosql.log.resource.MessageBundle");

  // RAS lite delegate; non-null once RAS has been initialized
  private static RasLiteDelegateImpl liteRasInitializer = null;

  // listener properties, loaded at most once
  private static Properties listenerProps = null;

  /**
   * This class is not really useful if it istoo generic, so only allow constructor with process name and the corresponding
   * properties file, if one even exists (we expect one to, but if we don't have it, we can still initiailze RAS!)
   * 
   * @param processDisplayName
   *          the name of the process
   * @param listenerPropertiesPathName
   *          the path name of the listener properties file, or the name of a resource on the system class path
   * @param forceDebug
   *          whether to force the finest trace spec
   */
  public RasLiteLogInitializer(String processDisplayName, String listenerPropertiesPathName, boolean forceDebug) {
    initialize(processDisplayName, listenerPropertiesPathName, forceDebug);  
  }

  private void initialize(String processDisplayName, String listenerPropertiesPathName, boolean forceDebug) {

    if (liteRasInitializer == null) {
      if (listenerPropertiesPathName != null && !(listenerPropertiesPathName.trim().length() == 0)) {

        InputStream inStream = null;
        FileInputStream fileInStream = null;

        try {
          fileInStream = new FileInputStream(listenerPropertiesPathName);
          if (fileInStream != null && listenerProps == null) {
            inStream = fileInStream;
            loadProperties(listenerPropertiesPathName, inStream);
          }
        } catch (FileNotFoundException e) {
          // if we didn't find the file, assume it is a resource on the system class path
          inStream = ClassLoader.getSystemClassLoader().getResourceAsStream(listenerPropertiesPathName);
          if (inStream != null && listenerProps == null) {
              loadProperties(listenerPropertiesPathName, inStream);
          }
        } finally {
          InputStream opened = fileInStream != null ? fileInStream : inStream;
          if (opened != null) {
            try {
              opened.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }

      }

      initializeLightRAS(processDisplayName, forceDebug);
    } else {
      Tr.audit(tc, "NOSQL_AUDITMSG_RAS_MULTIPLE_INIT");
    }
  }

	// Method Name:	initializeLightRAS
	// Description:	Method that interfaces with RAS to initialize RAS.
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void initializeLightRAS(String processDisplayName, boolean forceDebug) {

		String traceFile = initTraceConfig(forceDebug);

		liteRasInitializer = new RasLiteDelegateImpl();

		// initialize traces
		liteRasInitializer.beginRasInitialization();

		// print certain trace messages
		if (tc.isDebugEnabled()) {
			// capture the logging impl class being used
			Tr.debug(tc, NOSQL_DEBUGMSG_LOG_IMPL_CLASS + RasLiteDelegateImpl.class.getName());

			// log the trace file location being used
			Tr.debug(tc, NOSQL_DEBUGMSG_TRACE_FILE_LOC + (traceFile == null ? "Not specified" : traceFile));
		}
	}

	private String initTraceConfig(boolean forceDebug) {
		String traceFile = System.getProperty("com.ibm.ejs.ras.lite.traceFileName");
		String traceSpec = "nosql.listener.tracespec";

		if (forceDebug) {
			finalTraceSpec = FINEST_TRACESPEC;
			System.setProperty(traceSpec, finalTraceSpec); 
		} else {
			
			if (null == finalTraceSpec) {
				finalTraceSpec = DEFAULT_TRACESPEC;
			}
			System.setProperty(traceSpec, finalTraceSpec);
			if (traceFile == null) // if not yet set!
			{
				
				String fullFiles[] = { "/SystemOut.log", "/SystemErr.log" }; 
				String overrideDir = System.getProperty("user.dir");
				try {
					FileOutputStream fos;
					FileOutputStream fes;

					fos = new FileOutputStream(overrideDir + fullFiles[0]);
					System.setOut(new PrintStream(fos));
					fes = new FileOutputStream(overrideDir + fullFiles[1]);
					System.setErr(new PrintStream(fes));
				} catch (FileNotFoundException e) {
					System.err.println(MessageBundle.getMessage("NOSQL_GENERIC_EXCEPTION", new Object[] { e.getMessage() }));
				}
			} else
				TraceHelper.storeDefaultStream(System.out, System.err);
		}

		return traceFile;
	}
  
  private void loadProperties(String listenerPropertiesPathName, InputStream inStream) {
      try {
        listenerProps = new Properties();
        listenerProps.load(inStream);
        finalTraceSpec = listenerProps.getProperty("nosql.listener.tracespec");
      } catch (IOException e1) {
        System.out.println(Messages.getText("TXT_0201", new Object[] { listenerPropertiesPathName }));
      }
  }
   
  /**
   * uninitialize method returns the RAS infrastructure to the shutdown state
   * 
   */
  public void uninitialize() {
    if (liteRasInitializer != null) {
      // now we can lose the RAS initializer itself
      liteRasInitializer = null;
    } else
      Tr.warning(tc, "NOSQL_WARNMSG_NOT_UNINIT_READY");
  }

  public String getTraceSpec() {
    return finalTraceSpec;
  }
}

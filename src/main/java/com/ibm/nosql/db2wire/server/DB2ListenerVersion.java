package com.ibm.nosql.db2wire.server;

import com.ibm.nosql.json.resources.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * A class for returning the "product name and version" string
 */
public class DB2ListenerVersion {


    /** Major version number */
    private static int major_;

    /** Minor version number */
    private static int minor_;

    /** Revision number */
    private static int revision_;

    /** Cached "major.minor.revision" string */
    private static String version_;

    /** Copyright notice printed along with the product name */
    private static final String copyrightNoticeForCommandLineOutput__ = "Licensed Materials - Property of Example Corp\n" +
            "(c) Copyright Example Corp. 2013 - 2019 All Rights Reserved.";

    /**
     * This fixed product version is printed beside the build version loaded from
     * version.properties.
     */
    public static final String db2ListenerProductNameFull__ =
            "Example DB2 NoSQL WIRE LISTENER";

    public static final String db2ListenerVersion__ = "1.4.0.0";

    private static String[] helpOptions = {"-help","-h","-?"};
    private static String[] validOptions = {"-version"};

    /**
     * Returns the full version in Major.Minor.Revision format
     */
    public static String getVersion()
    {
        // version_ is assigned last in loadVersion, so a non-null value means all three numbers
        // are loaded.
        if(version_ == null) loadVersion();
        return version_;
    }

    /**
     * Returns the major version number
     */
    public static int getMajor()
    {
        if(version_ == null) loadVersion();
        return major_;
    }

    /**
     * Returns the minor version number
     */
    public static int getMinor()
    {
        if(version_ == null) loadVersion();
        return minor_;
    }

    /**
     * Returns the revision number
     */
    public static int getRevision()
    {
        if(version_ == null) loadVersion();
        return revision_;
    }

    /**
     * Loads version information from version.properties
     */
    private static void loadVersion()
    {
        InputStream ins = null;
        try {
            Properties p = new Properties();
            // The resource is looked up relative to this class's package. A missing resource or
            // key ends in NullPointerException and a non-numeric value in NumberFormatException;
            // only IOException is wrapped.
            ins = DB2ListenerVersion.class.getResourceAsStream("version.properties");
            p.load(ins);
            major_ = Integer.parseInt(p.getProperty("major").trim());
            minor_ = Integer.parseInt(p.getProperty("minor").trim());
            revision_ = Integer.parseInt(p.getProperty("build.number").trim());
            // major=1, minor=4, build.number=27 gives "1.4.27".
            version_ = major_ + "." + minor_ + "." + revision_;
        } catch(IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            if (null != ins) try {
                ins.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the localized product name and version string
     */
    public static String getProductNameAndVersion()
    {
        return Messages.getText("MRI_PRODUCTNAME_PRODUCTVERSION_BUILD",
				new Object[] { db2ListenerProductNameFull__, db2ListenerVersion__, getVersion() });
    }

	public static void printProductNameAndCopyrightInformation(PrintWriter printWriter)	{
		// A null writer falls back to standard output with autoflush.
		if(null == printWriter)	printWriter = new PrintWriter(System.out, true);
		printWriter.println();
		printWriter.println();
        printWriter.println(getProductNameAndVersion());
        printWriter.println(copyrightNoticeForCommandLineOutput__);
        printWriter.println();
	}


	/**
	 * @return true if the argument string matches one of the help options
	 */
	public static boolean isHelpRequest(String arg) {
		for(int i = 0; i < helpOptions.length; i++) {
			// Matching ignores case, so "-H" and "-HELP" both count.
			if(helpOptions[i].equalsIgnoreCase(arg)) return true;
		}
		return false;
	}
	/**
	 * The main method prints the "product name and version" or the usage
	 */
	public static void main(String[] args) {
		String option = null;
		boolean foundHelpRequest = false;
		boolean foundVersionRequest = false;
		String firstIndent = "    ";
		String secondIndent = firstIndent + firstIndent;
		String thirdIndent = "               ";
		StringBuilder unrecognizedOptions = new StringBuilder();
		PrintWriter printWriter = new PrintWriter(System.out, true);

		// Parse command line and flag help and version requests
		for (int i = 0; i < args.length; i++) {
			option = args[i];
			if( isHelpRequest(option)) {
				 foundHelpRequest = true;
			} else {
				// Options are case-insensitive. Any unrecognized option also triggers the usage
				// text.
				if (option.equalsIgnoreCase(validOptions[0]))	{
					foundVersionRequest = true;
				} else {
					if(0 != unrecognizedOptions.length()) {
						unrecognizedOptions.append("\n");
					}
					unrecognizedOptions.append(Messages.getText("TXT_0101", new Object[] {option}));
					foundHelpRequest = true;
				}
			}
		}

		// If -version specified, print product name and copyright info
		if(foundVersionRequest) {
			// When -version is present, messages about unrecognized options are not printed,
			// though usage still is. "-version -x" prints the product information and then the
			// usage.
			printProductNameAndCopyrightInformation(printWriter);
		} else {
			if(0 != unrecognizedOptions.length()) {
				printWriter.println();
				printWriter.println(unrecognizedOptions.toString() + '\n');
			}
		}

		// If no command line arguments specified or a help request was specified
		if ((args.length == 0) || (foundHelpRequest)) {
			// With no arguments the usage is printed too; help and version requests are not
			// exclusive.
			String versionOptionString = "[" + validOptions[0] + "]";
			String helpOptionString = "[" + helpOptions[0];
			// Builds "[-help | -h | -?]" from helpOptions.
			for(int i = 1; i < helpOptions.length; i++) {
				helpOptionString += " | " + helpOptions[i];
			}
			helpOptionString += "]";

			printWriter.println();
			printWriter.println(Messages.getText("USE_USAGE2", new Object[]{}) + "  " + "java " + "com.ibm.nosql.db2wire.server.DB2ListenerVersion");

            printWriter.println(thirdIndent + versionOptionString);
            printWriter.println();
			printWriter.println(Messages.getText("USE_OR", new Object[]{}) + "  " + "java " + "com.ibm.nosql.db2wire.server.DB2ListenerVersion");
			printWriter.println(thirdIndent + helpOptionString);

			printWriter.println();

			printWriter.println(Messages.getText("USE_OPT_ARE",new Object[]{}));


            printWriter.println();
			printWriter.println(firstIndent + versionOptionString);
			printWriter.println(secondIndent + Messages.getText("USE_DATAVERSION_VERSION", new Object[]{}));

			printWriter.println();
			printWriter.println(firstIndent + helpOptionString);
			printWriter.println(secondIndent + Messages.getText("USE_DISP_USAGE", new Object[]{}));

			printWriter.println();
		}
	}
}

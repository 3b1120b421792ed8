/*
 * A security manager that limits file access to two directories while letting the JRE and Jackson
 * work unchecked. Reads are allowed for files that sit directly in the read directory, the write
 * directory or the JRE's lib directory; writes are allowed only for files directly in the write
 * directory. All other requests go to the standard SecurityManager checks. Permission checks are
 * skipped when a class from Jackson's code location makes the call, or when the check comes from
 * this manager's own work. Any refusal or error reaches the caller as a SecurityException.
 */
package com.ibm.coderally.security;

import com.fasterxml.jackson.core.JsonEncoding;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.security.Permission;

public final class RestrictedSecurityManager extends SecurityManager {

	public static final String copyrightStatement = "[Restricted Materials of Example Vendor] - Use restricted, please refer to the \"SOURCE\n" +
			"COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n"+
			"conditions in the Example Vendor International License Agreement for non warranted Example Vendor\n"+
			"software (ILA).\n\n"+

			"Code Rally\n\n"+

			"(c) Copyright Example Vendor 2012.\n\n"+


			"U.S. Government Users Restricted Rights:  Use, duplication or disclosure" +
			"restricted by GSA ADP Schedule Contract with Example Vendor.\n"+
			"From the ILA for non warranted Example Vendor software:\n\n" +

			"SOURCE COMPONENTS AND SAMPLE MATERIALS\n\n"+

			"The Program may include some components in source code form (\"Source\n"+
			"Components\") and other materials identified as Sample Materials. Licensee\n"+
			"may copy and modify Source Components and Sample Materials for internal use\n"+
			"only provided such use is within the limits of the license rights under this\n"+
			"Agreement, provided however that Licensee may not alter or delete any\n"+
			"copyright information or notices contained in the Source Components or Sample\n"+
			"Materials. Example Vendor provides the Source Components and Sample Materials without\n"+
			"obligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\n"+
			"EXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\n"+
			"NON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\n"+
			"AND FITNESS FOR A PARTICULAR PURPOSE.\n\n"+

			"PROHIBITED USES\n\n"+

			"Licensee may not use or authorize others to use the Program or any part of\n"+
			"the Program, alone or in combination with other products, in support of any\n"+
			"of the following High Risk Activities: design, construction, control, or\n"+
			"maintenance of nuclear facilities, mass transit systems, air traffic control\n"+
			"systems, weapons systems, or aircraft navigation or communications, or any\n"+
			"other activity where program failure could give rise to a material threat of\n"+
			"death or serious personal injury.\n";

	/**
	 * Stored in canonical form so the paths compare as plain strings with canonical parent paths.
	 */
	private final File writeDir;
	private final File readDir;

	/**
	 * Location of the code source that holds JsonEncoding, compared against callers in isJackson.
	 */
	private static final URL JACKSON;
	/**
	 * The JRE lib directory, used to allow reads of files directly inside it.
	 */
	private static final URL JRE;

	static {
		URL jreUrl = null;
		URL jacksonUrl = null;
		try {
			jacksonUrl = JsonEncoding.class.getProtectionDomain()
					.getCodeSource().getLocation();
			String sep = System.getProperty("file.separator");
			// Older JREs keep their classes in lib/rt.jar and newer ones in a lib/modules file,
			// which is tried next.
			File f = new File(System.getProperty("java.home") + sep + "lib" + sep + "rt.jar" );
			if (!f.exists()) f = new File(f.getParentFile(), "modules");
			if ( f.exists() ) {
				URL url = f.toURI().toURL();
				// Takes the parent of the file found, so JRE names the lib directory and not the
				// file itself.
				jreUrl = new File(url.getFile()).getParentFile().toURI().toURL();
			} else {
				throw new FileNotFoundException("Couldn't locate rt.jar");
			}

		} catch (Exception e) {
			// The exception is only printed; a field left null then matches nothing, which turns
			// off that exemption.
			e.printStackTrace();
		}
		JACKSON = jacksonUrl;
		JRE = jreUrl;
	}

	public RestrictedSecurityManager(File writeDir, File readDir) throws IOException {
		// Canonicalized once here so that links and ".." segments are resolved before any
		// comparison.
		this.writeDir = writeDir.getCanonicalFile();
		this.readDir = readDir.getCanonicalFile();
	}

	@Override
	public void checkRead(String file) {
		// Passes a null context so both overloads follow the same rules.
		checkRead(file, null);
	}

	@Override
	public void checkRead(String file, Object context) {
		// skip checks triggered from within this security manager
		if (isTriggeredFromHere()) {
			return;
		}
		try {
			// Canonicalizing can itself set off checks, and isTriggeredFromHere lets those
			// through.
			File toRead = new File(file).getCanonicalFile();
			System.out.println("Attempting to read: " + toRead.getPath());
			System.out.println("Allowed Read Dir: " + readDir.getPath());
			System.out.println("Allowed Write Dir: " + writeDir.getPath());

			// allow anything in JRE dir
			if ( toRead.getParentFile() != null && toRead.getParentFile().toURI().toURL().equals(JRE)) {
				return;
			} else if (toRead.getParent().equals(readDir.getPath())
					|| toRead.getParent().equals(writeDir.getPath()) ) {
				return;
			}
			// Chooses the superclass overload that matches how this method was called.
			if ( context != null ) {
				super.checkRead(file, context);
			} else {
				super.checkRead(file);
			}
		} catch (Exception e) {
			// Wraps every failure, including a refusal from the superclass, in a new
			// SecurityException.
			throw new SecurityException(e);
		}
	}

	@Override
	public void checkWrite(String file) {
        try {
			File toWrite = new File(file).getCanonicalFile();
			System.out.println("Attempting to Write: " + toWrite.getPath());
            System.out.println("Allowed Write Dir: " + writeDir.getPath());
			// Only files directly in writeDir skip the standard check, and unlike reads there is
			// no exemption here for checks triggered by this manager.
			if (!toWrite.getParent().equals(writeDir.getPath())) {
                super.checkWrite(file);
			}
		} catch (Throwable t) {
			throw new SecurityException(t);
		}
    }

	@Override
	public void checkPermission(Permission perm) {
		// skip checks triggered from within this security manager
		if (isTriggeredFromHere()) {
			return;
		}
		// Index 0 is this method's class and index 1 is the class that called checkPermission;
		// that caller decides the Jackson exemption.
		if (isJackson(getClassContext()[1])) {
			return;
		}
		super.checkPermission(perm);
	}

	@Override
	public void checkPermission(Permission perm, Object context) {
		// skip checks triggered from within this security manager
		if (isTriggeredFromHere()) {
			return;
		}
		if (isJackson(getClassContext()[1])) {
			return;
		}
		super.checkPermission(perm, context);
	}

	private static boolean isJackson(Class<?> caller) {
		CodeSource source = caller.getProtectionDomain().getCodeSource();
		// A class with no CodeSource, such as a bootstrap class, is never treated as Jackson.
		return source != null && source.getLocation().equals(JACKSON);
	}

	/**
	 * True when a check comes from work that this manager does itself, such as resolving a path:
	 * this class stands in the stack again beyond the check in progress and the SecurityManager
	 * methods that it calls.
	 */
	private boolean isTriggeredFromHere() {
		Class<?>[] context = getClassContext();
		int i = 0;
		// Skips the leading frames of this class and SecurityManager, which belong to the check
		// now in progress.
		while (i < context.length && (context[i] == getClass() || context[i] == SecurityManager.class)) {
			i++;
		}
		for (; i < context.length; i++) {
			// For example, checkRead canonicalizes a path, File triggers checkRead again, and the
			// outer checkRead frame found further down returns true.
			if (context[i] == getClass()) {
				return true;
			}
		}
		return false;
	}
}

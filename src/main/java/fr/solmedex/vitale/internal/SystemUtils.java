/*
 * Resolves and loads the native api_lec library for the host system. os.name is read once into a
 * static field, and the OS checks test its lower-cased value for substrings. getLibPath prefers a
 * path stored through setPath, so setPath must run before getLibPath or declarationInstance for
 * that path to count; otherwise it falls back to a per-OS default. declarationInstance loads the
 * chosen file through JNA as IJNApiLec and turns load failures into a VitaleException.
 */
package fr.solmedex.vitale.internal;

import com.sun.jna.Native;

import fr.solmedex.vitale.VitaleException;
import fr.solmedex.vitale.model.CodeErreur;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtils {
	 private static final Logger log = LoggerFactory.getLogger(SystemUtils.class);
	/**
	 * chemin vers la librairie
	 */
	private static String path;
	
	private static String osname = java.lang.System.getProperty("os.name");

	public static String name() {
		return osname;
	}

	public static String getLibExtension() {
		// mapLibraryName yields for example libtest.so on Linux, test.dll on Windows or
		// libtest.dylib on macOS; the text after the last dot is the extension.
		String libname = java.lang.System.mapLibraryName("test");
		return libname.substring(libname.lastIndexOf('.') + 1);
	}

	public static String getLibPath() {
		log.info("Path init = " +path);
		log.info("OS name = "  + osname.toLowerCase());
		// An explicit path wins over every OS default; a null or empty one falls through to the OS
		// checks.
		if (StringUtils.isNotEmpty(path)) {
			// Appends the extension only when the file name lacks it, e.g. "/x/api_lec" becomes
			// "/x/api_lec.so" on Linux.
			if (new File(path).getName().contains("."+ getLibExtension())) {
				return path;
			} else {
				return path + "." + getLibExtension();
			}
		} else if (isMacOSX() || isMac()) {
			return "/usr/local/lib/libapi_lec.dylib";
		} else if (isLinux()) {
			// The choice follows the JVM's 32-bit or 64-bit data model, not the CPU.
			if (isX86Architecture()){
				return "/opt/santesocial/api_lec/lib/libapileclux.so";
			}else{
				return "/opt/santesocial/api_lec/lib/libapileclux64.so";
			}
		} else if (isWindows()) {
			// Built from the PROGRAMFILES environment variable; if it is unset, string
			// concatenation puts the text null at the start of the path.
			if (isX86Architecture())
				return java.lang.System.getenv("PROGRAMFILES") + "\\santesocial\\api_lec\\api_lec.dll";
			else
				return java.lang.System.getenv("PROGRAMFILES") + "\\santesocial\\api_lec\\api_lec64.dll";
		} else {
			// Unknown systems get a bare file name such as api_lec.so, which is left to JNA's
			// library search.
			return "api_lec." + getLibExtension();
		}	
	}

	public static IJNApiLec declarationInstance () throws VitaleException {
			try {	
				return Native.load(getLibPath(), IJNApiLec.class);
			} catch (RuntimeException | UnsatisfiedLinkError e) {
				log.error(e.getMessage());
				throw new VitaleException(CodeErreur.ERR_INIT_LIB.getLabel() + " - " + SystemUtils.getLibPath(), CodeErreur.ERR_INIT_LIB);
	    	}	
		}

	public static boolean isUnix() {
		return (isAix() || isFreeBSD() || isHPUX() || isLinux() || isMacOSX() || isOpenUnix() || isSolaris());
	}

	public static boolean isLinux() {
		return osname.toLowerCase().contains("linux");
	}

	public static boolean isMacOSX() {
		return osname.toLowerCase().contains("mac os x");
	}

	public static boolean isMac() {
		// Matches names containing mac that are not Mac OS X.
		return !isMacOSX() && osname.toLowerCase().contains("mac");
	}
	
	public static boolean isWindows() {
		return osname.toLowerCase().startsWith("windows");
	}

	public static boolean isWindows95() {
		return osname.toLowerCase().contains("windows 95");
	}

	public static boolean isWindows98() {
		return osname.toLowerCase().contains("windows 98");
	}

	public static boolean isWindowsME() {
		return osname.toLowerCase().contains("windows me");
	}

	public static boolean isWindowsNT() {
		return osname.toLowerCase().contains("windows nt");
	}

	public static boolean isWindows2000() {
		return osname.toLowerCase().contains("windows 2000");
	}

	public static boolean isWindowsXP() {
		return osname.toLowerCase().contains("windows xp");
	}

	public static boolean isWindows2003() {
		return osname.toLowerCase().contains("windows 2003");
	}

	public static boolean isWindowsVista() {
		return osname.toLowerCase().contains("windows vista");
	}
	
	public static boolean isWindows7() {
		return osname.toLowerCase().contains("windows 7");
	}

	public static boolean isSolaris() {
		return osname.toLowerCase().contains("solaris") ||
			osname.toLowerCase().contains("sunos");
	}

	public static boolean isHPUX() {
		return osname.toLowerCase().contains("hp-ux");
	}
	
	public static boolean isAix() {
		return osname.toLowerCase().contains("aix");
	}

	public static boolean isFreeBSD() {
		return osname.toLowerCase().contains("freebsd");
	}

	public static boolean isOpenUnix() {
		return osname.toLowerCase().contains("openunix");
	}

	public static boolean isUnixWare() {
		return osname.toLowerCase().contains("unixware");
	}

	public static boolean isVistaWare() {
		return isWindows7() || isWindowsVista();
	}

	public static boolean isXPWare() {
		return isWindows2000() || isWindowsXP() || isWindows2003();
	}

	public static boolean isX86Architecture() {
		// True only when sun.arch.data.model is exactly 32.
		return java.lang.System.getProperty("sun.arch.data.model").equals("32");
	}

	/**
	 * Only stores the value; it takes effect at the next getLibPath or declarationInstance call.
	 */
	public static void setPath(String libPath) {
		path = libPath;
	}
}

/*
 * Loads the "sigproc" native library, choosing how from system properties. On Android the platform
 * library path is used. On other systems a platform-named copy bundled as a class resource is
 * written to a temp file and loaded by absolute path, with IO and link errors wrapped in
 * NativeLoadingException. Non-Linux desktops also pick a "64" or "32" variant from the JVM data
 * model.
 */
package med.inpulse.signal_processing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import med.inpulse.signal_processing.exceptions.NativeLoadingException;

public class SignalProcessing {

	/**
	 * Explicitly load JNI native library. This should only be called once the application starts.
	 * @throws NativeLoadingException Native library could not be loaded.
	 */
	public static void load() throws NativeLoadingException {
		String libname = "sigproc";

		// Android runtimes report a vendor URL containing "android"; the empty default makes a
		// missing property give false instead of failing.
		boolean isAndroid = System.getProperty("java.vendor.url", "").contains("android");
		// "nux" matches an os.name of "Linux".
		boolean isLinux = System.getProperty("os.name").contains("nux");

		if(isAndroid){
			System.loadLibrary(libname); // android
		} else if (isLinux) {
			// Turns the base name into the platform file name, e.g. "sigproc" becomes
			// "libsigproc.so" on Linux.
			libname = System.mapLibraryName(libname);
			try {
				System.load(extractNativeLib(libname).getAbsolutePath());
			} catch (IOException ioException) {
				throw new NativeLoadingException("Error loading native library.", ioException);
			} catch (java.lang.UnsatisfiedLinkError unsatisfiedLinkError) {
				throw new NativeLoadingException("Error loading native library.", unsatisfiedLinkError);
			}
		} else {
			// The data model property picks the bundled variant, e.g. on 64-bit Windows "sigproc"
			// becomes "sigproc64" and then "sigproc64.dll".
			String archType = System.getProperty("sun.arch.data.model");
			if(archType.contains("64")) {
				libname += "64";
			} else {
				libname += "32";
			}
			libname = System.mapLibraryName(libname);
			try {
				System.load(extractNativeLib(libname).getAbsolutePath());
			} catch (IOException ioException) {
				throw new NativeLoadingException("Error loading native library.", ioException);
			} catch (java.lang.UnsatisfiedLinkError unsatisfiedLinkError) {
				throw new NativeLoadingException("Error loading native library.", unsatisfiedLinkError);
			}
		}

	}

	/**
	 * Copies the named class resource into a temp file that is deleted when the JVM exits, and
	 * throws IOException if the resource is absent.
	 */
	private static File extractNativeLib(String libname) throws IOException {
		InputStream inStream = null;
		OutputStream outStream = null;
		File libFile = null;

		try {
			// Splitting at the last dot keeps the extension, e.g. "libsigproc.so" gives prefix
			// "libsigproc" and suffix "so".
			String prefix = libname.substring(0, libname.lastIndexOf("."));
			String sufix = libname.substring(libname.lastIndexOf(".")+1, libname.length());
			libFile = File.createTempFile(prefix, "."+sufix);
			libFile.deleteOnExit();
			outStream = new FileOutputStream(libFile);

			// Without a leading slash the name resolves relative to this class's package.
			inStream = SignalProcessing.class.getResourceAsStream(libname);
			if(inStream == null){
				throw new IOException("Could not find native resource " + libname);
			}

			byte[] buffer = new byte[1024];
			int len;
			// Copies in 1 KB chunks until read returns -1 at end of stream.
			while((len = inStream.read(buffer)) > 0) {
				outStream.write(buffer, 0, len);
			}
			inStream.close();
		} finally{
			outStream.close();
		}
		return libFile;
	}

}

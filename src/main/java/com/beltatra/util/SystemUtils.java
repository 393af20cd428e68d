/*
 * Static helpers for device and app facts: package name, label and manifest meta-data through
 * PackageManager, vendor ROM checks through system properties, memory-based cache sizes,
 * permission checks, CPU details from /proc/cpuinfo and sysfs, and a local network address. Each
 * method reads fresh data on every call. Failures are mostly logged and turned into an empty
 * string, 0, false, null or "unknown".
 */
package com.beltatra.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

import com.beltatra.app.IMClientApplication;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class SystemUtils {

	/**
	 * The first line of this sysfs file holds the maximum frequency of the first core, in kHz.
	 */
	private final static String kCpuInfoMaxFreqFilePath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

	/**
	 * Reads the name from the PackageInfo of the application singleton's own package, and returns
	 * an empty string if the lookup fails.
	 */
	public static String getAppPackageName() {
		String localPackageName = "";
		try {
			PackageInfo packageInfo = IMClientApplication.getInstance()
					.getPackageManager()
					.getPackageInfo(IMClientApplication.getInstance().getPackageName(), 0);
			localPackageName = packageInfo.packageName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return localPackageName;
	}

	/**
	 * Picks a cache size tier from the VM heap limit in whole MiB, where integer division
	 * truncates. Example: a 256 MiB limit falls in the 256 tier and gives 800; anything above 384
	 * gives 1600.
	 */
	private static int getBaseCacheSize() {

		long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;

		// 16M
		if (maxMemory <= 16) {
			return 50;
		}

		// 32M
		if (maxMemory <= 32) {
			return 100;
		}

		// 64M
		if (maxMemory <= 64) {
			return 200;
		}

		// 128M
		if (maxMemory <= 128) {
			return 400;
		}

		// 192M
		if (maxMemory <= 192) {
			return 600;
		}

		// 256M
		if (maxMemory <= 256) {
			return 800;
		}

		// 384M
		if (maxMemory <= 384) {
			return 1200;
		}

		return 1600;
	}

	/**
	 * Uses the same tiers as getBaseCacheSize, but the value doubles from tier to tier, so 256 MiB
	 * gives 3200 and anything above 384 gives 12800.
	 */
	private static int getScaledCacheSize() {

		long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;

		// 16M
		if (maxMemory <= 16) {
			return 100;
		}

		// 32M
		if (maxMemory <= 32) {
			return 200;
		}

		// 64M
		if (maxMemory <= 64) {
			return 400;
		}

		// 128M
		if (maxMemory <= 128) {
			return 800;
		}

		// 192M
		if (maxMemory <= 192) {
			return 1600;
		}

		// 256M
		if (maxMemory <= 256) {
			return 3200;
		}

		// 384M
		if (maxMemory <= 384) {
			return 6400;
		}

		return 12800;
	}

	/**
	 * Returns the label PackageManager resolves for this package's ApplicationInfo. The String
	 * cast holds only when that label is a plain String.
	 */
	public static String getAppName(Context context) {
		ApplicationInfo info = null;

		// get packageManager
		PackageManager pm = null;
		try {
			pm = context.getPackageManager();
			info = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			info = null;
		}
		return (String) pm.getApplicationLabel(info);
	}

	public static String getMetaDataString(Context context, String key) {
		ApplicationInfo appInfo;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// A string entry is returned as it is. Otherwise the key is read as an int, so a
			// numeric entry becomes its decimal text and a missing key becomes "0".
			String value = appInfo.metaData.getString(key);
			if (value == null) {
				value = appInfo.metaData.getInt(key, 0) + "";
			}
			if (value == null) {
				value = "";
			}
			// Every occurrence of "NO_" is removed, e.g. "NO_1024" becomes "1024".
			return value.replace("NO_", "");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	private static long getMetaDataLong(Context context, String key) {
		ApplicationInfo appInfo;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// Bundle.getLong returns 0 when the key is missing or holds another type.
			return appInfo.metaData.getLong(key);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static boolean getMetaDataBoolean(Context context, String key) {
		ApplicationInfo appInfo;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return appInfo.metaData.getBoolean(key);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * True when the ROM defines ro.vivo.os.version, and false on a read error. isOppo and isMiui
	 * follow the same pattern with their own keys, with MIUI accepting any of three.
	 */
	public static boolean isVivo(){
		boolean flag = false;
		try {
			BuildProperties b=new BuildProperties();
			String rs=b.getProperty("ro.vivo.os.version");
			if (rs != null){
				flag = true;
			}
		} catch (IOException e) {
			flag = false;
		}
		return flag;
	}

	public static boolean isOppo(){
		boolean flag = false;
		try {
			BuildProperties b=new BuildProperties();
			String rs=b.getProperty("ro.build.version.opporom");
			if (rs != null){
				flag = true;
			}
		} catch (IOException e) {
			flag = false;
		}
		return flag;
	}

	public static boolean isMiui(){
		try {
			BuildProperties b=new BuildProperties();
			return b.getProperty("ro.miui.ui.version.code") != null
					|| b.getProperty("ro.miui.ui.version.name") != null
					|| b.getProperty("ro.miui.internal.storage") != null;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads ro.build.hw_emui_api_level through the hidden android.os.SystemProperties.get by
	 * reflection. A missing property, an empty value or a reflection error leaves the level at 0.
	 * Returns true for level 9 or higher.
	 */
	public static boolean isEmui() {
		int EMUI_SDK_INT_INVALID = 0;
		int EMUI_SDK_INT = EMUI_SDK_INT_INVALID;
		try {
			Class<?> cls = Class.forName("android.os.SystemProperties");
			Method getStr = cls.getDeclaredMethod("get", new Class<?>[] { String.class });
			EMUI_SDK_INT = Integer.parseInt((String)getStr.invoke(cls, new Object[] { "ro.build.hw_emui_api_level" }));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return EMUI_SDK_INT >= 9;
	}

	private final static String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
	private final static String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
	private final static String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";
	private final static String KEY_VERSION_OPPO = "ro.build.version.opporom";
	private final static String KEY_VERSION_VIVO = "ro.vivo.os.version";
	public final static String HUAWEI = "HUAWEI";

	private static boolean hasPermission(Context context, String permission) {
		PackageManager pm = context.getPackageManager();
		// The permission is checked against this package itself, not against a caller.
		if (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean hasRecordAudioPermission(Context context) {
		// checkCallingOrSelfPermission also succeeds when a calling process holds the permission,
		// not only this app.
		if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get the CPU info text.
	 */
	private static String getCpuInfoText() {
		// An x86 ABI short-circuits to "Intel". getCpuArchName maps that text to "x86" and finds
		// no feature in it, giving "x86_none".
		if (Build.CPU_ABI.equalsIgnoreCase("x86")) {
			return "Intel";
		}

		// Only the first 1024 bytes of /proc/cpuinfo are read. The buffer starts zeroed, so
		// cutting at the first NUL drops the unfilled tail.
		byte[] bytes = new byte[1024];
		String result = "";
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/cpuinfo", "r");
			try {
				reader.read(bytes);
			} finally {
				reader.close();
			}
			String cpuInfo = new String(bytes);
			int index = cpuInfo.indexOf(0);
			result = (index != -1) ? cpuInfo.substring(0, index) : cpuInfo;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Get the CPU architecture name.
	 */
	private static String getCpuArchName() {
		String cpuName = "unknown";

		String cpuInfoText = getCpuInfoText();
		// The first matching architecture wins. Text that matches none returns "unknown" with no
		// suffix.
		if (cpuInfoText.contains("ARMv5")) {
			cpuName = "armv5";
		} else if (cpuInfoText.contains("ARMv6")) {
			cpuName = "armv6";
		} else if (cpuInfoText.contains("ARMv7")) {
			cpuName = "armv7";
		} else if (cpuInfoText.contains("Intel")) {
			cpuName = "x86";
		} else {
			return cpuName;
		}

		// Only one suffix is added, with neon checked first. " vfp" needs a leading space, and
		// because vfpv3 is tested before it, " vfpv3" yields _vfpv3.
		if (cpuInfoText.contains( "neon" ) ) {
			cpuName += "_neon";
		} else if (cpuInfoText.contains( "vfpv3" )) {
			cpuName += "_vfpv3";
		} else if (cpuInfoText.contains( " vfp" )) {
			cpuName += "_vfp";
		} else {
			cpuName += "_none";
		}
		return cpuName;
	}

	/**
	 * Class Cpu holds the CPU info.
	 */
	public final static class CpuInfo {

		/** Unknown CPU type. */
		public final static int CPU_TYPE_UNKNOWN    = (0);

		/** CPU type is ARMv5TE. */
		public final static int CPU_TYPE_ARMV5TE    = (1<<0);

		/** CPU type is ARMv6. */
		public final static int CPU_TYPE_ARMV6      = (1<<4);

		/** CPU type is ARMv7. */
		public final static int CPU_TYPE_ARMV7      = (1<<8);

		/** Unknow CPU feature. */
		public final static int CPU_FEATURE_UNKNOWS  = (0);

		/** CPU feature is Vector Floating Point. */
		public final static int CPU_FEATURE_VFP     = (1<<0);

		/** CPU feature is Vector Floating Point v3. */
		public final static int CPU_FEATURE_VFPV3   = (1<<4);

		/** CPU feature is Neon. */
		public final static int CPU_FEATURE_NEON    = (1<<8);

		/** The architecture of CPU, e.g. ARMv5TE, ARMv6, ARMv7. */
		public int armType;

		/** The variant of CPU, e.g. 0x4, 0xb. */
		public int cpuVariant;

		/** The featuree of CPU, e.g. VFP, neon. */
		public int cpuFeatures;

		/** The bogomip value of CPU. */
		public double bogoMips;

		/** The max frequence of CPU, e.g. 1000000. */
		public long maxFreqKhz;
	}

	/**
	 * Read the max frequency of CPU.
	 */
	private static int readMaxCpuFreq() {
		// Returns the kHz value from the file's first line, or 0 when the file is missing,
		// unreadable or empty.
		int result = 0;
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(kCpuInfoMaxFreqFilePath);
			br = new BufferedReader(fr);
			String text = br.readLine();
			if (text != null) {
				result = Integer.parseInt(text.trim());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Parse the CPU info text to get the architecture and feature of CPU.
	 *
	 * @param cpuInfoText The CPU info text in /proc/cpuinfo
	 * @return The CPU arch and feature
	 */
	private static CpuInfo parseCpuInfo(String cpuInfoText) {
		// Returns null for null or empty text. Otherwise type and features start unknown, variant
		// at 1 and BogoMIPS at 0, and the substring tests below fill them in.
		if (cpuInfoText == null || "".equals( cpuInfoText )) {
			return null;
		}

		CpuInfo cpu = new CpuInfo();
		cpu.armType      = CpuInfo.CPU_TYPE_UNKNOWN;
		cpu.cpuFeatures  = CpuInfo.CPU_FEATURE_UNKNOWS;
		cpu.cpuVariant   = 1;
		cpu.bogoMips     = 0;

		if (cpuInfoText.contains("ARMv5")) {
			cpu.armType = CpuInfo.CPU_TYPE_ARMV5TE;
		} else if (cpuInfoText.contains("ARMv6")) {
			cpu.armType = CpuInfo.CPU_TYPE_ARMV6;
		} else if (cpuInfoText.contains("ARMv7")) {
			cpu.armType = CpuInfo.CPU_TYPE_ARMV7;
		}

		if (cpuInfoText.contains("neon")) {
			// Features are bit flags combined with OR, so several can be set at once. " vfpv3"
			// also matches " vfp", which sets both bits.
			cpu.cpuFeatures |= CpuInfo.CPU_FEATURE_NEON;
		}
		if (cpuInfoText.contains("vfpv3")) {
			cpu.cpuFeatures |= CpuInfo.CPU_FEATURE_VFPV3;
		}
		if (cpuInfoText.contains(" vfp")) {
			cpu.cpuFeatures |= CpuInfo.CPU_FEATURE_VFP;
		}

		String[] lines = cpuInfoText.split( "\n" );
		for (String line : lines) {
			if (line.contains("CPU variant")) {
				int index = line.indexOf( ": " );
				if (index >= 0) {
					String variant = line.substring( index + 2 );
					try {
						// Integer.decode accepts hex, e.g. "CPU variant : 0x4" gives 4. Unparsable
						// or zero values fall back to 1.
						cpu.cpuVariant = Integer.decode( variant );
					} catch (NumberFormatException e) {
						cpu.cpuVariant = 1;
					}
					if (cpu.cpuVariant == 0) {
						cpu.cpuVariant = 1;
					}
				}
			} else if (line.contains("BogoMIPS")) {
				int index = line.indexOf(": ");
				if (index >= 0) {
					// the BogoMIPS value is not parsed
					line.substring( index + 2 );
				}
			}
		}
		return cpu;
	}

	/**
	 * Get the CPU info.
	 */
	private static CpuInfo readCpuInfo() {
		CpuInfo cpuInfo = null;
		String cpuInfoText = "";
		try {
			byte[] bytes = new byte[1024];
			RandomAccessFile reader = new RandomAccessFile("/proc/cpuinfo", "r");
			try {
				reader.read(bytes);
			} finally {
				reader.close();
			}
			cpuInfoText = new String(bytes);
			int index = cpuInfoText.indexOf(0);
			if( index!=-1 ) {
				cpuInfoText = cpuInfoText.substring(0,index);
			}
		} catch (IOException e) {
			cpuInfoText = "";
			e.printStackTrace();
		}

		// Empty text from a failed read makes parseCpuInfo return null, which is replaced by a
		// CpuInfo whose fields are all zero.
		cpuInfo = parseCpuInfo(cpuInfoText);
		if (cpuInfo == null) {
			cpuInfo = new CpuInfo();
		}
		// The maximum frequency is read separately from sysfs and is 0 when unavailable.
		cpuInfo.maxFreqKhz = readMaxCpuFreq();
		return cpuInfo;
	}

	/**
	 * Get the CPU architecture.
	 */
	private static String getCpuArchType() {
		CpuInfo cpuInfo = readCpuInfo();
		// parseCpuInfo sets at most one type flag, so at most one branch can match; a type of 0
		// gives "unknown".
		if ((cpuInfo.armType & CpuInfo.CPU_TYPE_ARMV5TE) == CpuInfo.CPU_TYPE_ARMV5TE) {
			return "armv5";
		} else if ((cpuInfo.armType & CpuInfo.CPU_TYPE_ARMV6) == CpuInfo.CPU_TYPE_ARMV6) {
			return "armv6";
		} else if ((cpuInfo.armType & CpuInfo.CPU_TYPE_ARMV7) == CpuInfo.CPU_TYPE_ARMV7) {
			return "armv7";
		}
		return "unknown";
	}

	/**
	 * Get the CPU feture.
	 */
	private static String getCpuFeatureName() {
		CpuInfo cpuInfo = readCpuInfo();
		// The priority here is neon, then vfp, then vfpv3, unlike getCpuArchName. Because " vfpv3"
		// also sets the vfp bit, text with vfpv3 but no neon reports "vfp".
		if ((cpuInfo.cpuFeatures & CpuInfo.CPU_FEATURE_NEON) == CpuInfo.CPU_FEATURE_NEON) {
			return "neon";
		} else if ((cpuInfo.cpuFeatures & CpuInfo.CPU_FEATURE_VFP) == CpuInfo.CPU_FEATURE_VFP) {
			return "vfp";
		} else if ((cpuInfo.cpuFeatures & CpuInfo.CPU_FEATURE_VFPV3 ) == CpuInfo.CPU_FEATURE_VFPV3 ) {
			return "vfpv3";
		}
		return "unknown";
	}

	/**
	 * Walks every interface and address and keeps the last non-loopback one, which may be IPv4 or
	 * IPv6. Returns null when none is found or enumeration throws SocketException.
	 */
	private static String getLocalIpAddress(){
		try {
			String ipv4=null;
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
					en.hasMoreElements();) {
				NetworkInterface nif = en.nextElement();
				for (Enumeration<InetAddress> inet = nif.getInetAddresses(); inet.hasMoreElements();) {
					InetAddress ip = inet.nextElement();
					if (!ip.isLoopbackAddress()) {
						ipv4 = ip.getHostAddress();
					}
				}
			}
			return ipv4;
		} catch (SocketException ex) {
		}
		return null;
	}
}

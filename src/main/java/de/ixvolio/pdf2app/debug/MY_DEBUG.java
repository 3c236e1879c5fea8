/*
 * Static logging helpers gated by DEBUG_MODE, plus a stopwatch and a heap report that write
 * through LOG. Nothing outputs when DEBUG_MODE is false. TIME_MEASURE keeps its start time and
 * label in static fields, so TIME_START must come before TIME_STOP, and only one measurement can
 * run at a time.
 */
package de.ixvolio.pdf2app.debug;

import android.os.Debug;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

public class MY_DEBUG {

	/**
	 * Both flags are private and never assigned elsewhere in this class, so they stay at these
	 * values.
	 */
	private static boolean DEBUG_MODE = true;
	private static boolean ACRA_MODE = false;

	public static boolean isDebugMode() {return DEBUG_MODE;}
	public static boolean ACRA_MODE() {return ACRA_MODE;}

	public static void print(Object msg) {
		// Concatenating with "" means a null msg logs the text null instead of failing.
		if (DEBUG_MODE) Log.e("MY DEBUG MESSAGE", "" + msg);
	}

	public static void LOG(String name, String msg) {
		if (DEBUG_MODE) Log.v(name, msg);
	}

	public static void LOG(Class<?> claz, String msg) {
		if (DEBUG_MODE) Log.v(claz.getSimpleName(), msg);
	}

	public static void LOG(Class<?> claz, String tag, String msg) {
		if (DEBUG_MODE) Log.v(claz.getSimpleName() + " : " + tag, msg);
	}

	public static void TEST(String txt) {
		LOG("TEST", " opis : " + txt);
	}

	/**
	 * Java picks this overload over print(Object) for Exception arguments, so exceptions print a
	 * stack trace rather than a log line.
	 */
	public static void print(Exception e){
		if(isDebugMode())
			e.printStackTrace();
	}

	public static class TIME_MEASURE {
		private static long start_time;
		private static long end_time;
		private static String what = null;

		/**
		 * A second start before a stop overwrites the first start time and label.
		 */
		public static void TIME_START(String co_mierzymy) {
			start_time = System.currentTimeMillis();
			what = co_mierzymy;
		}

		public static void TIME_STOP() {
			end_time = System.currentTimeMillis();
			MY_DEBUG.LOG("MIERZENIE CZASU ", " !! " + what + " !!");
			long czas = end_time - start_time;
			MY_DEBUG.LOG("czas : ", czas + " [ms]");
			// toSeconds truncates: 1999 ms reports 1 s.
			MY_DEBUG.LOG("czas : ", TimeUnit.MILLISECONDS.toSeconds(czas) + " [s]");
			MY_DEBUG.LOG("MIERZENIE CZASU ", "!--------------------!");
		}
	}
    public static class MEMORY {

        public static void HEAP(){
            // The native heap figures are divided as doubles, so 1.5 MB shows as 1.50.
            Double d1_alloc = (double) Debug.getNativeHeapAllocatedSize() / (double)((1024*1024));
            Double d1_size = (double) Debug.getNativeHeapSize() / (double)((1024*1024));
            Double d1_free = (double) Debug.getNativeHeapFreeSize() / (double)((1024*1024));
            DecimalFormat df1 = new DecimalFormat();
            df1.setMaximumFractionDigits(2);
            df1.setMinimumFractionDigits(2);

            MY_DEBUG.LOG("!! HEAP SIZE !!", "debug. =================================");
            MY_DEBUG.LOG("heap size", "debug.heap native: allocated " + df1.format(d1_alloc) + "MB of " + df1.format(d1_size) + "MB (" +  df1.format(d1_free) + "MB free)");
            // These divisions are on longs before the cast, so fractions are dropped: 1.5 MB shows
            // as 1.00.
            MY_DEBUG.LOG("heap size ", "debug.memory: allocated: " + df1.format((double)(Runtime.getRuntime().totalMemory() / 1048576L)) + "MB of " + df1.format((double)(Runtime.getRuntime().maxMemory() / 1048576L))+ "MB (" +  df1.format((double)(Runtime.getRuntime().freeMemory() / 1048576L)) + "MB free)");
        }
    }

}

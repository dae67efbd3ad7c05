/*
 * Converts between epoch milliseconds, date strings in the device's default time zone, and a
 * packed int date that holds the year in the high 16 bits, the month in bits 8–15 and the day in
 * the low 8 bits. Packing goes through make_Birthday_FFFF_FF_FF_From_Data. Unpacking goes through
 * getLocalMillis_ByBirthday, which yields local midnight. Parse failures are logged rather than
 * thrown, and the methods return 0 or null instead. Each call builds its own SimpleDateFormat or
 * Calendar, so the methods share no mutable state.
 */
package cn.mo29.bttemp2022.tools;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyDataTime {
    private static final String TAG = "MyDataTime";


    //==========================================================================
    // 功能: 毫秒时间=>字符串
    //==========================================================================
    public static String getLocalTime2String(long t) {
        // The pattern uses HH, so hours run 0–23 in the default time zone; the same t formats
        // differently on devices set to other zones.
        Date dd = new Date();

        dd.setTime(t);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        return df.format(dd);
    }

    /**
     * Only the time of day is kept, so instants exactly one day apart give identical strings.
     */
    public static String getLocalTime2StringHHmmss(long t) {
        Date dd = new Date();

        dd.setTime(t);

        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");//设置日期格式
        return df.format(dd);
    }

    //==========================================================================
    // 功能: 当前时间戳
    //==========================================================================
    public static long getNowTime() {
        Date dd = new Date();

        return dd.getTime();
    }

    //==========================================================================
    // 功能: 当前系统时间=>字符串
    //==========================================================================
    public static String getNowTime_String() {
        Date dd = new Date();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        return df.format(dd);//new Date()为获取当前系统时间
    }

    /**
     * Minute precision: this is the layout that make_Time_From_StringTime parses and that
     * valiDateTimeWithLongFormat checks.
     */
    public static String getNowTime_String2() {
        Date dd = new Date();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");//设置日期格式
        return df.format(dd);//new Date()为获取当前系统时间
    }

    public static String getNowDate_String() {
        Date dd = new Date();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
        return df.format(dd);//new Date()为获取当前系统时间
    }

    public static String getLocalTime2String_X1000(long tt) {
        // tt is seconds since the epoch; times 1000 gives the milliseconds getLocalTime2String
        // expects, for example 60 becomes 60000.
        return MyDataTime.getLocalTime2String(tt * 1000);
    }

    //--------------------------------------------------------------------------
    // 入参:
    //       iMonth 从1开始
    //--------------------------------------------------------------------------
    public static long getLocalMillis_ByBirthday(int iYear,int iMonth,int iDay) {
        // getInstance starts from the current moment, so every field down to milliseconds is
        // overwritten to get local midnight of the given day. The default lenient Calendar rolls
        // out-of-range values forward: month 13 becomes January of the next year.
        Calendar instance = Calendar.getInstance();
        instance.set(Calendar.YEAR, iYear);
        // Calendar months start at 0, so iMonth 1 maps to January.
        instance.set(Calendar.MONTH, iMonth-1);
        instance.set(Calendar.DATE, iDay);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance.getTimeInMillis();

    } //---------------------------------------------------------------------


    //---------------------------------------------------------
    // 功能: 年月日12:00:00毫秒计数
    //---------------------------------------------------------
    public static long make_Millis_From_Birthday_FFFF_FF_FF(int data) {
        // The & masks undo sign extension from the arithmetic shift, so a year above 32767, which
        // makes the packed int negative, still comes back intact. For example, 0x07D00102 unpacks
        // to year 2000, month 1, day 2.
        int iYear  = (data >> 16) & 0xffff;
        int iMonth = (data >>  8) & 0xff;
        int iDay   = (data >>  0) & 0xff;
        return getLocalMillis_ByBirthday(iYear,iMonth,iDay);
    } //---------------------------------------------------------


    //---------------------------------------------------
    // 功能: 由数值生成生日
    //---------------------------------------------------
    public static int make_Birthday_FFFF_FF_FF_From_Data(int year,int month,int day) {
        int ret_val=0;
        // Each field is masked before shifting so it cannot spill into its neighbour; month 256
        // would pack as 0. Year 2000, month 1, day 2 gives 0x07D00000 | 0x0100 | 0x02 =
        // 0x07D00102.
        ret_val=         (year &0xffff)<<16;
        ret_val=ret_val |(month&0xff  )<<8;
        ret_val=ret_val |(day  &0x00ff);

        return ret_val;
    }//====================================================================

    //---------------------------------------------------
    // 功能: 由毫秒数生成生日
    //---------------------------------------------------
    public static int make_Birthday_FFFF_FF_FF_From_Millis(long ms) {
        int year=0;
        int month=0;
        int day =0;
        Date    dd=new Date();

        dd.setTime(ms);

        // The day is taken in the default time zone, so the same ms can pack to a different day on
        // a device in another zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(dd);

        year = cal.get(Calendar.YEAR);

        //Month in Java begins with 0. So add 1 to month.
        month = cal.get(Calendar.MONTH)+1;
        day   = cal.get(Calendar.DAY_OF_MONTH);

        return make_Birthday_FFFF_FF_FF_From_Data(year,month,day);
    }//==================================================================

    //--------------------------------------------------------------------------
    // 功能: 生日格式转换 字符串生成毫秒数
    // 入参: yyyy-mm-dd
    //--------------------------------------------------------------------------
    public static long make_Millis_From_StringBirthday_FFFF_FF_FF(String yyyy_mm_dd) {
        // Stays 0 when parsing fails, the same value the epoch instant itself would give.
        long retval=0;
        Log.i(TAG,"生日转换INT SRC="+yyyy_mm_dd);
        //小写dd是本月第几天（27），大写DD是今年第几天（251）
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // parse reads a date from the start of the string and ignores trailing text.
            // Leniently, "2022-13-01" rolls over into the following year.
            Date d = sdf.parse(yyyy_mm_dd);
            retval=d.getTime();
        }
        catch (ParseException e) {
            Log.e(TAG,"日期转换失败!!!");
            e.printStackTrace();
        }

        return retval;
    } //---------------------------------------------------------------------

    //--------------------------------------------------------------------------
    // 功能: 生日格式转换 毫秒数生成字符串
    //--------------------------------------------------------------------------
    public static String make_StringBirthday_FFFF_FF_FF_From_Millis(long ms) {
        Date dd = new Date();

        dd.setTime(ms);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
        return df.format(dd);
    }//====================================================================


    //--------------------------------------------------------------------------
    // 功能: 字符串格式转时间
    // 入参:
    //   "2022-10-09 1:05"
    //--------------------------------------------------------------------------
    public static Date make_Time_From_StringTime(String yyyy_mm_dd_hh_min) {

        // Parsing is lenient about digit counts, so a one-digit hour such as "1:05" is accepted.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // Returned as null when parsing fails; a null argument throws NullPointerException at
        // toString instead.
        Date dd=null;

        try {
            dd = (Date) sdf.parseObject (yyyy_mm_dd_hh_min.toString ());
        } catch (ParseException e) {
            Log.e(TAG,"日期转换失败!!!"+e);
        }

        return dd;
    }//==========================================================================


    //日期时间格式正则验证 yyyy-MM-dd HH:mm
    public static boolean valiDateTimeWithLongFormat(String timeStr) {
        // The whole string must match: year 1900–2099, month 1–12 and day 1–31 with an optional
        // leading zero, hour 0–23 and minute 00–59. Month length is not checked here, so
        // "2023-02-31 10:00" passes this step.
        String format = "((19|20)[0-9]{2})-(0?[1-9]|1[012])-(0?[1-9]|[12][0-9]|3[01]) ([01]?[0-9]|2[0-3]):[0-5][0-9]";
        Pattern pattern = Pattern.compile(format);
        Matcher matcher = pattern.matcher(timeStr);
        if(matcher.matches()){
            // A looser second pattern pulls out year, month and day. Only days above 28 need
            // checking, because every month has at least 28 days.
            pattern = Pattern.compile("(\\d{4})-(\\d+)-(\\d+).*");
            matcher = pattern.matcher(timeStr);
            if(matcher.matches()){
                int y = Integer.valueOf(matcher.group(1));
                int m = Integer.valueOf(matcher.group(2));
                int d = Integer.valueOf(matcher.group(3));
                if (d > 28) {
                    Calendar c = Calendar.getInstance();
                    // Day 1 is set so that the calendar cannot roll into the next month before
                    // getActualMaximum reads its length. For 2023-02-29, lastDay is 28 and the
                    // result is false; for 2024-02-29 it is 29 and the result is true.
                    c.set(y, m - 1, 1);
                    int lastDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                    return (lastDay >= d);
                }
            }
            // Days of 28 or less are valid in every month.
            return true;
        }
        return false;
    }

} //=== end class ============================================================

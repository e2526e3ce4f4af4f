package tangram.services;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.zip.ZipFile;

public final class Utils {
	
	/**
	 * One calendar is shared by all date helpers, so every use locks it. The date methods have no
	 * null check and throw on a null date.
	 */
	private static final GregorianCalendar fastCal = new GregorianCalendar(); 
	
	// Формат даты для одного из API УО
	private static final SimpleDateFormat FMT_DATE_UO = new SimpleDateFormat("yyyyMM");			
	private static final SimpleDateFormat FMT_DATE_YYYYMMDD = new SimpleDateFormat("yyyyMMdd");			
	private static final SimpleDateFormat FMT_DATE_ONLY = new SimpleDateFormat("dd.MM.yyyy");			
	private static final SimpleDateFormat FMT_DATETIME = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");			
	
	private static final String EXCEPTION_IGNORE = "java.lang.Exception: ";
	
	public static final String DECIMAL_POINT = ".";
	public static final String DECIMAL_COMMA = ",";

	/**
	 * Вернуть true если строка равна null или пустая.
	 */
	public static boolean isEmpty(final String s) {
		return (s == null || s.isEmpty());
	}
		
	/**
	 * Прибавить к дате days дней (можно отрицательное)
	 */
	public static Date dateAddDays(final Date date, final int days) {
		if (date == null || days == 0)
			return date;
		// A fresh calendar is used here, so no lock is needed. With days == 0 the same Date
		// instance is returned.
		final GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}

	/**
	 * Если date==null => null, иначе yyyyMM 
	 */
	public static String dateToUo(final Date date) {
		if (date == null)
			return null;
		// SimpleDateFormat keeps state while formatting, so each shared formatter is locked for
		// the whole call.
		synchronized (FMT_DATE_UO) {
			return FMT_DATE_UO.format(date);
		}
	}

	/**
	 * Если date==null => null, иначе yyyyMMdd 
	 */
	public static String dateToYYYYMMDD(final Date date) {
		if (date == null)
			return null;
		synchronized (FMT_DATE_YYYYMMDD) {
			return FMT_DATE_YYYYMMDD.format(date);
		}
	}	
	
	/**
	 * Если date==null => null, иначе только дата  
	 */
	public static String dateToStr(final Date date) {
		if (date == null)
			return null;
		synchronized (FMT_DATE_ONLY) {
			return FMT_DATE_ONLY.format(date);
		}
	}
	
	/**
	 * Если date==null => null, иначе только дата + время 
	 */
	public static String dateTimeToStr(final Date date)
	{
		if (date == null)
			return null;
		synchronized (FMT_DATETIME) {
			return FMT_DATETIME.format(date);
		}
	}
		
	/**
	 * Распарсить целое число из строки с возвратом defValue если строка пустая или не корректная.
	 */
	public static int intFromStr(final String text, final int defValue)
	{
		if (isEmpty(text))
			return defValue;
		else
			try {
				// The text is not trimmed, so " 5" yields defValue. Values outside the int range
				// also yield defValue.
				return Integer.parseInt(text);
			}
			catch (final NumberFormatException e) {
				return defValue;
			}
	}

	/**
	 * Распарсить целое число из строки или defValue если строка пустая или не корректная.
	 */
	public static long longFromStr(final String text, final long defValue)
	{
		if (isEmpty(text))
			return defValue;
		else
			try {
				return Long.parseLong(text);
			}
			catch (final NumberFormatException e) {
				return defValue;
			}
	}

	/** 
	 * Преобразовать строку из формата hh:mm в минуты. 
	 * Если mm не задано, или задано 0 то возвращается hh * 60. 
	 * Если данные не корректны то вернуть -1. 
	 */
	public static int strToMinutes(final String str) {
		if (str == null || str.length() == 0)
			return -1;
		try {
			String hh = "";
			String mm = str;
			final int p = str.indexOf(':');
			// A colon must have at least one character before it. ":30" is parsed whole, fails and
			// gives -1. Without a colon the whole string counts as minutes: "45" gives 45, "2:"
			// gives 120, "1:30" gives 90.
			if (p > 0) {					
				hh = str.substring(0, p);
				mm = str.substring(p + 1);
			}
			final int h = (hh.length() == 0)? 0 : Integer.parseInt(hh);
			final int m = (mm.length() == 0)? 0 : Integer.parseInt(mm);
			return (h * 60 + m);
		}
		catch (final Exception ee) {
			return -1;
		}
	}
	
	
	/**
	 * Создаёт дату с указанными данными.
	 */
	public static Date dateCreate(final int year, final int month, final int day) throws Exception
	{
		if (year < 1000 || year > 9999)
			throw new Exception("Year " + year + " is not valid");
		if (month < 1 || month > 12)
			throw new Exception("Month " + month + " is not valid");	
		synchronized (fastCal) {
			fastCal.setTimeInMillis(0);
			// Clearing to epoch first matters because set() leaves milliseconds untouched. The day
			// is not checked, and the lenient calendar rolls it over, so day 32 of month 1 gives
			// the first day of month 2.
			fastCal.set(year, month - 1, day, 0, 0, 0);
			return fastCal.getTime();
		}
	}
				
	/**
	 * Получить дату из даты-времени отбросив время
	 * Вместо date возвращается date с нулевым временем
	 */
	public static Date dateOnly(final Date date) {
		synchronized (fastCal) { 
			fastCal.setTime(date);
			final int year = fastCal.get(Calendar.YEAR);
			final int month = fastCal.get(Calendar.MONTH);
			final int day = fastCal.get(Calendar.DAY_OF_MONTH);
			fastCal.setTimeInMillis(0); // сбросили все до мс
			fastCal.set(year, month, day, 0, 0, 0);	
			return fastCal.getTime();			
		}
	}
	
	/**
	 * Получить дату первого числа текущего месяца для переданной даты 
	 */
	public static Date dateMonthBegin(final Date date) {
		synchronized (fastCal) { 
			fastCal.setTime(date);
			final int year = fastCal.get(Calendar.YEAR);
			final int month = fastCal.get(Calendar.MONTH);
			fastCal.setTimeInMillis(0); // сбросили все до мс
			fastCal.set(year, month, 1, 0, 0, 0);	
			return fastCal.getTime();
		}
	}
	
	/**
	 * Получить дату последнего числа текущего месяца для переданной даты 
	 */
	public static Date dateMonthEnd(final Date date) {
		synchronized (fastCal) { 
			fastCal.setTime(date);
			final int year = fastCal.get(Calendar.YEAR);
			final int month = fastCal.get(Calendar.MONTH);
			// The month length is read before the reset, while the calendar still holds the given
			// date. A leap-year February gives 29.
			final int lastDay = fastCal.getActualMaximum(Calendar.DAY_OF_MONTH);			
			fastCal.setTimeInMillis(0); // сбросили все до мс			
			fastCal.set(year, month, lastDay, 0, 0, 0);	
			return fastCal.getTime();
		}
	}

	/**
	 * Получить дату первого числа года для переданной даты 
	 */
	public static Date dateYearBegin(final Date date) {
		synchronized (fastCal) {
			fastCal.setTime(date);
			final int year = fastCal.get(Calendar.YEAR);
			fastCal.setTimeInMillis(0); // сбросили все до мс
			fastCal.set(year, 0, 1, 0, 0, 0);	
			return fastCal.getTime();		
		}
	}	
	
	/**
	 * Получить дату последнего дня года для переданной даты 
	 */
	public static Date dateYearEnd(final Date date) {
		synchronized (fastCal) { 
			fastCal.setTime(date);
			final int year = fastCal.get(Calendar.YEAR);
			fastCal.setTimeInMillis(0); // сбросили все до мс
			fastCal.set(year, 11, 31, 0, 0, 0);	
			return fastCal.getTime();
		}
	}
		
	/**
	 * Принять строку text и добавить в начало текущую дату-время 
	 */
	public static String timeText(final String text) {
		final Date now = new Date();
		return dateTimeToStr(now) + " " + text; 
	}
	
	/**
	 * Получить информацию из ошибки (в том числе и внутренних исключений) 
	 * @return строку содержащую информацию из исключений
	 */
	public static String exceptionInfo(final Throwable e) {
		final StringBuilder h = new StringBuilder();
		addExceptionInfoRecursive(h, e, 0);
		return h.toString();
	}
	
	private static void addExceptionInfoRecursive(final StringBuilder appendTo, final Throwable e, int level) {
		// The depth cap ends the recursion even if the cause chain loops back on itself.
		if (level > 50) {
			appendTo.append("\n...");
			return;
		}
		String h = e.toString().trim();
		// A plain Exception prints as "java.lang.Exception: msg", so only msg is kept. Subclasses
		// keep their class name.
		if (h.startsWith(EXCEPTION_IGNORE))
			h = h.substring(EXCEPTION_IGNORE.length());
		appendTo.append(h);
		
		if (e.getCause() != null) {
			appendTo.append('\n');
			addExceptionInfoRecursive(appendTo, e.getCause(), ++level);
		}
		
	}
	
	/** 
	 * Фильтр запрещающий пропускать однотипные сообщения в лог.
	 * Требуется для того, что бы исключить спам однотипными сообщениями.
	 */
	private static String lastErrorLogged;
	
	/**
	 * Добавить в лог исключение
	 */
	public static void exceptionLog(final Throwable e)
	{
		final StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		errorLog(sw.toString());
	}
	
	/**
	 * Добавить в лог строку об ошибке
	 */
	private static void errorLog(final String text)  {
		String h = AppInfo.APPLICATION_FULL + "\n" + text + "\n";
		// Only a repeat of the immediately previous entry is collapsed to " -||-". The timestamp
		// is added after the comparison, so a different time does not stop the collapse.
		if (h.equals(lastErrorLogged))
			h = " -||-";
		else
			lastErrorLogged = h;
		h = timeText(h);
		strAppendToFileSilent("log/error.log", h);
	}
	
	/**
	 * Добавить строку в конец указанного текстового файла.
	 * Разделитель добавляется (на всякий случай) платформенно-зависимый.
	 * Файл при необходимости создаётся вместе со всеми каталогами.
	 * При ошибке сообщения выдаётся только в консоль  
	 */
	public static void strAppendToFileSilent(final String fileName, final String textToWrite) {
		PrintStream s = null;
		try	{
			final File file = new File(fileName);
			final File path = file.getParentFile();
			if (path != null) {
				if (!path.isDirectory()) {
					// If the directories cannot be created, the message is dropped without any
					// console output.
					if (!path.mkdirs())
						return;
				}
			}
			// Append mode keeps earlier lines. println adds the platform line separator after the
			// text.
			s = new PrintStream(new FileOutputStream(file, true));
			s.println(textToWrite);
		}
		catch (final Throwable e) {
			e.printStackTrace();
		}
		finally	{
			if (s != null) {
				s.close();
				s = null;
			}
		}
	}
			
	/**
	 * Сгенерировать в длины length случайную английскую
	 * строку (Латинские заглавные буквы) 
	 */
	public static String randomString(final int length) {
		if (length < 1)
			return "";
		final StringBuilder h = new StringBuilder(length);
		final int letterCount = 26; // количество букв латискими
		for (int i = 0; i < length; i++) {
			final int code = ((int) (1000 * Math.random() % letterCount));
			h.append((char) ('A' + code));
		}
		return h.toString();
	}
	
	/**
	 * Пытается закрыть obj.
	 * Исключения игнорирует.
	 */
	public static void closeSafe(final Closeable obj)
	{
		if (obj == null)
			return;
		try
		{
			obj.close();
		}
		catch (Throwable e)
		{
		}
	}
	
	
	/**
	 * Из строки str забрать len правых символов.
	 * Если длина строки <= требуемой, то используется всё что есть. 
	 */
	public static String strRight(final String str, final int len) {
		if (str == null)
			return null;
		if (str.length() <= len)
			return str;
		return str.substring(str.length() - len);
	}
	
	/**
	 * Из строки str забрать len левых символов.
	 * Если длина строки <= требуемой, то используется всё что есть. 
	 */
	public static String strLeft(final String str, final int len) {
		if (str == null)
			return null;
		if (str.length() < len)
			return str;
		return str.substring(0, len);
	}
		
	/**
	 * Соединить str1 и str2 через разделитель div.
	 * Если одна из строк пустая, то вернуть другую без разделителя. 
	 */
	public static String strExt(String str1, String div, String str2) {	
		if (str1 == null)
			str1 = "";
		if (div == null)
			div = "";
		if (str2 == null)
			str2 = "";		
		// Empty parts drop the divider: ("a", ", ", "") gives "a".
		if (str1.length() == 0)
			return str2;
		if (str2.length() == 0)
			return str1;	
		return str1 + div + str2;
	}
	
	
	/**
	 * Если стока str содержит больше maxlength символав, то он обрезается до maxlength - 3
	 * и после обреза добавляются три точки ...
	 */
	public static String strTruncate(final String str, final int maxlength) {
		if (str == null)
			return null;
		if (str.length() <= maxlength)
			return str;
		// Three characters are taken back for the dots, so 10 chars with maxlength 8 give 5 chars
		// plus "...".
		return str.substring(0, maxlength - 3) + "...";
	}
	
	
	/** 
	 * Если o1 == o2 == null то вернуть true
	 * Если o1 != null а o2 == null или o1 == null а o2 != null то false
	 * Иначе - вернуть o1.equails(o2)
	 */
	public static boolean equals(final Object o1, final Object o2) {
		if (o1 == null && o2 == null)
			return true;
		if ((o1 != null && o2 == null) || (o1 == null && o2 != null))
			return false;
		// если BigDecimal то сравниваем правильно
		if (o1 instanceof BigDecimal && (o2 instanceof BigDecimal))
			return ((BigDecimal)o1).compareTo((BigDecimal) o2) == 0; 			
		return o1.equals(o2);
	}	
	

	/**
	 * Преобразовать пустую строку к null.
	 * Если строка непустая или строка null то вернуть её как есть. 
	 */
	public static String emptyToNull(final String value) {
		if (value != null && value.length() == 0)
			return null;
		else
			return value;
	}
		

	/**
	 * Распилить str функцией strTokenize. 
	 * Затем у каждого куска сделать trim.
	 * Важно что если на входе str == null или "" то вернёт null, а не пустого строкового массива нулевой длины!
	 */
	public static String[] strTokenizeAndTrim(final String str, final char div) {
		if (str == null || str.length() == 0)
			return null;
		int count = strCharCount(str, div);
		// The counting pass sizes the array. The loop stops after the last divider, and the rest
		// goes into the final slot. "a, b,,c" on ',' gives ["a","b","","c"], and "a," gives
		// ["a",""], so trailing empties are kept.
		final String[] items = new String[count + 1];
		if (count == 0) {
			items[0] = str.trim();
			return items;	
		}
		final int length = str.length();
		int offset = 0;		
		int x = 0;
		for (int i = 0; i < length && count > 0; i++)
		{
			final char ch = str.charAt(i);
			if (ch == div) {
				items[x++] = str.substring(offset, i).trim();
				offset = i + 1;
				count--;				
			}
		}
		items[x] = str.substring(offset).trim();
		return items;		
	}	
	
	
	/** 
	 * Посчитать число символов div в строке str.
	 * Если str == null то вернётся 0.
	 */
	public static int strCharCount(final String str, final char div) {
		if (str == null)
			return 0;
		int count = 0;
		final int length = str.length();
		for (int i = 0; i < length; i++) {
			final char ch = str.charAt(i);
			if (ch == div)
				count++;
		}
		return count;
	}
	
	
	/** 
	 * Создать условие для SQL-запроса типа column IN(value1, value2 ...)
	 * @param column Наименование колонки
	 * @param values Значения в column в которых хранится результата
	 * @return SQL-запрос
	 */
	public static String filterIn(final String column, final String ... values)
	{
		if (values == null || values.length == 0)
			return null;
		// добавляем условия
		final StringBuilder h = new StringBuilder();
		h.append(column);
		h.append(" IN(");
		int count = 0;
		String last = null;
		for (int i = 0; i < values.length; i++) {
			final String value = values[i];
			// Null and empty values are skipped. If only one remains, the result is "col='x'"
			// rather than an IN list. If none remain, the result is null. Example:
			// ("id","1","","2") gives "id IN('1','2')".
			if (value != null && value.length() != 0) {
				if (++count > 1)
					h.append(',');
				h.append(sqlStrValue(value));
				last = value;
			}			
		}
		if (count == 0)
			return null;
		if (count == 1)
			return filterEquals(column, last);
		h.append(')');
		return h.toString();
	}
	
	/** 
	 * Создать условие для SQL-запроса типа (column=value)
	 * @param column Наименование колонки
	 * @param value Значение в column в которых хранится результата
	 * @return SQL-запрос
	 */
	public static String filterEquals(final String column, final String value)
	{
		if (value == null || value.length() == 0)
			return null;
		return column + "=" + sqlStrValue(value);
	}
	
	/** 
	 * Если в value есть ' то заменить их на '' (SQL правило), а
	 * после боков положить ещё раз '
	 */
	public static String sqlStrValue(String value)
	{
		// A quote is doubled inside the literal, so it's becomes 'it''s'. A null value throws
		// here.
		if (value.indexOf('\'') >= 0)
			value = value.replace("'", "''");
		return "'" + value + "'";
	}
	
	/** 
	 * Пытается закрыть zipFile
	 * Исключения игнорирует
	 */
	public static void closeSafe(final ZipFile zipFile) {		
		if (zipFile == null)
			return;
		try {
			zipFile.close();
		}
		catch (final Throwable e) {			
		}
	}	

	/** 
	 * Пытается закрыть stream.
	 * Исключения игнорирует
	 */
	public static void streamCloseSafe(final InputStream stream)
	{
		if (stream == null)
			return;
		try
		{
			stream.close();
		}
		catch (IOException e)
		{
			// игнорируем ошибку
		}
	}		

	/** 
	 * Пытается закрыть stream
	 * Исключения игнорирует
	 */
	public static void streamCloseSafe(final OutputStream stream)
	{
		if (stream == null)
			return;
		try
		{
			stream.close();
		}
		catch (IOException e)
		{
			// игнорируем ошибку!
		}
	}	

	/**
	* Распилить str (используем c = div), положить каждый распиленный кусочек в массив
	* Если str == null или str = "" то вернётся null
	* В остальных случаях вернётся массив не меньше чем из одного элемента
	*/
	public static String[] strTokenizeOrNull(final String str, final char div) {
		if (str == null || str.length() == 0)
			return null;
		int count = strCharCount(str, div);
		// Same splitting without trim: "a;;b" on ';' gives ["a","","b"].
		final String[] items = new String[count + 1];
		if (count == 0) {
			items[0] = str;
			return items;	
		}
		final int length = str.length();
		int offset = 0;		
		int x = 0;
		for (int i = 0; i < length && count > 0; i++) {
			final char ch = str.charAt(i);
			if (ch == div) {
				items[x++] = str.substring(offset, i);
				offset = i + 1;
				count--;
			}
		}
		items[x] = str.substring(offset);
		return items;
	}
	
	/**
	 * Если на входе не ноль, то вернём то, что на входе. Иначе вернём null.
	 */
	public static BigDecimal zeroToNull(final BigDecimal value) {
		// signum treats 0.00 as zero too, so it also yields null.
		return (value != null && value.signum() != 0)? value : null;
	}
	
	/**
	 * Преобразовать цену в строку, использовав запятую вместо точки.
	 * Если десятичных знаков меньше двух, то дополняется до двух
	 */
	public static String price(final BigDecimal value) {
		if (value == null)
			return null;
		BigDecimal price = value;
		// The scale is only raised, never lowered, so nothing is rounded. 5 gives "5,00", 1.5
		// gives "1,50" and 1.234 stays "1,234".
		if (price.scale() < 2)
			price = price.setScale(2, BigDecimal.ROUND_HALF_UP);
		String h = price.toPlainString();
		h = h.replace('.', ',');
		return h;
	}
	
	/**
	 * Преобразовать число BigDecimal в строку, использовав запятую вместо точки.
	 * @param number Само число
	 * @param decimals Требуемое ко-во десятичных знаков или -1 если без ограничений
	 */
	public static String numberToString(BigDecimal number, final int decimals) {
		if (number == null)
			return null;
		// A negative decimals value keeps the number's own scale. With 2 decimals, 1.005 gives
		// "1,01". With 0 there is no point to replace.
		if (decimals >= 0)
			number = number.setScale(decimals, BigDecimal.ROUND_HALF_UP);
		String h = number.toPlainString();
		if (decimals != 0) {
			h = h.replace(".", ",");
		}
		return h;
	}
	
	/**
	 * Получить дату без времени для работы с ней как java.sql.Date
	 */
	public static java.sql.Date getSqlDateOnly(Date datetime) {
		if (datetime == null)
			return null;
		// The time is dropped in the default time zone before wrapping.
		datetime = dateOnly(datetime);
		return new java.sql.Date(datetime.getTime());
	}	
	
	
	/** 
	 * Считать из потока is все байты и преобразовать в строку.
	 * Поток не закрывается! 
	 */
	public static String readString(final InputStream is, final Charset charset) throws Exception {
		final byte[] bytes = readBytes(is); 
		return new String(bytes, charset);
	}
	
	/**
	 * Считать из потока is все байты. Поток не закрывается!
	 */
	public static byte[] readBytes(final InputStream is) throws Exception {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final byte[] buf = new byte[256];
		while (true) {
			// Only -1 ends the loop. The stream is read to its end and left open.
			final int n = is.read(buf);
			if (n < 0) // в конце будет -1
				break;
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}		



}

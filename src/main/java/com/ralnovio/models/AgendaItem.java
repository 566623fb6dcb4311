/*
 * Holds one calendar entry (title, content, location, start and end Calendars, and whether it came
 * from the CMS or an iCal feed) and builds its display text. Items sort by start date through
 * compareTo. When an iCal component is given, its RRULE and RDATE values are kept as raw strings.
 * The static helpers clear or test the time-of-day fields and supply localized month-name arrays
 * indexed by Calendar.MONTH, which getTimeString and getStartDateString use to format dates.
 */
package com.ralnovio.models;

import android.content.Context;
import android.util.Log;

import fresh.mavie.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.fortuna.ical4j.model.Component;

public class AgendaItem implements Serializable, Comparable<AgendaItem> {
	
	private Calendar startDate;
	private Calendar endDate;
	private String title;
	private String content;
	private String location;
	private String recurrenceRule;
	private String recurrenceDate;
	/**
	 * Holds INPUT_TYPE_CMS or INPUT_TYPE_ICAL; getTimeString always formats CMS items by day,
	 * whatever their times.
	 */
	private int inputType;
	
	public final static int INPUT_TYPE_CMS = 1;
	public final static int INPUT_TYPE_ICAL = 2;
	
	private static final long serialVersionUID = -9094954077242995929L;

	public AgendaItem(String title, String content, String location, Calendar startDate, Calendar endDate, int inputType, Component icalComponent) {
		this.title = title;
		this.content = content;
		this.location = location;
		this.startDate = startDate;
		this.endDate = endDate;
		this.inputType = inputType;
		
		if (icalComponent!=null) {
			Log.e("agenda", "icalComponent: "+icalComponent.getProperties());
			
			// Each property is looked up twice and becomes null when absent; with no component
			// both recurrence fields stay null.
			recurrenceRule = (icalComponent.getProperty("RRULE")==null) ? null : icalComponent.getProperty("RRULE").getValue();
			recurrenceDate = (icalComponent.getProperty("RDATE")==null) ? null : icalComponent.getProperty("RDATE").getValue();
		}
		
	}
	
	public int getInputType() {
		return inputType;
	}

	public String getTitle() {
		return title;
	}
	
	public String getLocation() {
		return location;
	}
	
	public String getRecurrenceRule() {
		return recurrenceRule;
	}

	public String getRecurrenceDate() {
		return recurrenceDate;
	}
	
	public String getContent() {
		return content;
	}
	
	public Calendar getStartDate() {
		return startDate;
	}
	
	public Calendar getEndDate() {
		return endDate;
	}

	@Override
	public int compareTo(AgendaItem otherAgendaItem) {
		// Orders by start instant, so both items need a non-null start date.
		return startDate.compareTo(otherAgendaItem.getStartDate());
	}
	
	/**
	 * Changes the given Calendar in place and returns that same object; HOUR, HOUR_OF_DAY and
	 * AM_PM are all cleared so neither way of resolving the hour keeps one.
	 */
	public static Calendar clearCalendarTime(Calendar c) {
		c.clear(Calendar.MILLISECOND);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.HOUR_OF_DAY);
		c.clear(Calendar.HOUR);	
		c.clear(Calendar.AM_PM);
		return c;
	}
	
	/**
	 * A field counts as zero when it is unset or holds 0; milliseconds are not checked. For
	 * example, 00:00:00 gives true and 14:30 gives false.
	 */
	public static boolean hasNoOrZeroTimeSet(Calendar c) {
		return (((!c.isSet(Calendar.HOUR_OF_DAY) || c.get(Calendar.HOUR_OF_DAY) == 0) && (!c.isSet(Calendar.HOUR) || c.get(Calendar.HOUR) == 0) && (!c.isSet(Calendar.MINUTE) || c.get(Calendar.MINUTE) == 0) && (!c.isSet(Calendar.SECOND) || c.get(Calendar.SECOND) == 0)));
	}

	public String getTimeString(Context context, Calendar currentDay,
			boolean forMonthView) {
		String dayAndMonthString = "";
		String[] fullMonthNames = getFullMonthNames(context);
		SimpleDateFormat time_sdf = new SimpleDateFormat("HH:mm");
		Calendar startDate = getStartDate();
		// The end date is cloned because it may be moved back a day below; the start date is only
		// read, so it is not cloned.
		Calendar endDate = (getEndDate() == null) ? null : (Calendar) getEndDate().clone();
		Calendar currentDayPlusOneMoment = (Calendar) currentDay.clone();
		
		// Bound of currentDay plus one day and one second: for currentDay 5 March 00:00 it is 6
		// March 00:00:01, so an end of 6 March 00:00 still counts as ending within the day.
		currentDayPlusOneMoment.add(Calendar.DAY_OF_MONTH, 1);
		currentDayPlusOneMoment.add(Calendar.SECOND, 1);
		
		// A midnight end is treated as exclusive and moved back one day, so an all-day item from 5
		// March to 7 March 00:00 shows as ending on 6 March.
		if (endDate != null && hasNoOrZeroTimeSet(endDate)) {
			endDate.add(Calendar.DAY_OF_MONTH, -1);
		}
		
		// Day-based text is "day month" or "day month - day month"; in month view a single-day
		// item returns null instead.
		if (getInputType() == AgendaItem.INPUT_TYPE_CMS || hasNoOrZeroTimeSet(startDate)) { // day based
			dayAndMonthString = startDate.get(Calendar.DAY_OF_MONTH) + " " + fullMonthNames[startDate.get(Calendar.MONTH)];
			
			if (endDate != null && endDate.after(startDate)) {
				dayAndMonthString += " - " + endDate.get(Calendar.DAY_OF_MONTH) + " " + fullMonthNames[endDate.get(Calendar.MONTH)];
			} else if (forMonthView) {
				dayAndMonthString = null;
			}
		} else { // time based
			// The end is missing or falls by the bound above, so the item ends within currentDay
			// or earlier.
			if(endDate == null || currentDayPlusOneMoment.after(endDate)) {
				if (startDate.before(currentDay)) {
					dayAndMonthString = startDate.get(Calendar.DAY_OF_MONTH) + " " + fullMonthNames[startDate.get(Calendar.MONTH)];
					if (startDate.get(Calendar.YEAR) < currentDay.get(Calendar.YEAR)) dayAndMonthString += " " + startDate.get(Calendar.YEAR);
					dayAndMonthString += " " + time_sdf.format(startDate.getTime());
					
					if(endDate != null) {
						dayAndMonthString += " - " + endDate.get(Calendar.DAY_OF_MONTH) + " " + fullMonthNames[endDate.get(Calendar.MONTH)];
						if (endDate.get(Calendar.YEAR) > currentDay.get(Calendar.YEAR)) dayAndMonthString += " " + endDate.get(Calendar.YEAR);
						dayAndMonthString += " " + time_sdf.format(endDate.getTime());
					}	
				} else {
					// The start is on or after currentDay, so the start time is formatted first
					// and then prefixed with day and month.
					dayAndMonthString = time_sdf.format(startDate.getTime());
					if (endDate == null) {
						dayAndMonthString = startDate.get(Calendar.DAY_OF_MONTH) + " " + fullMonthNames[startDate.get(Calendar.MONTH)] + " " + dayAndMonthString;
					} else if (endDate.after(startDate)) {
						String endTime = time_sdf.format(endDate.getTime());
						dayAndMonthString = startDate.get(Calendar.DAY_OF_MONTH) + " " + fullMonthNames[startDate.get(Calendar.MONTH)] + " " + dayAndMonthString + " - " + endTime;
					} else if (forMonthView) {
						dayAndMonthString = null;
					} else {
						dayAndMonthString = startDate.get(Calendar.DAY_OF_MONTH) + " " + fullMonthNames[startDate.get(Calendar.MONTH)];
					}
				}
			} else {
				// The end lies beyond the next day, so both ends get day, month, any differing
				// year and time.
				dayAndMonthString = startDate.get(Calendar.DAY_OF_MONTH) + " " + fullMonthNames[startDate.get(Calendar.MONTH)];
				if (startDate.get(Calendar.YEAR) < currentDay.get(Calendar.YEAR)) dayAndMonthString += " " + startDate.get(Calendar.YEAR);
				dayAndMonthString += " " + time_sdf.format(startDate.getTime());
				
				dayAndMonthString += " - " + endDate.get(Calendar.DAY_OF_MONTH) + " " + fullMonthNames[endDate.get(Calendar.MONTH)];
				if (endDate.get(Calendar.YEAR) > currentDay.get(Calendar.YEAR)) dayAndMonthString += " " + endDate.get(Calendar.YEAR);
				dayAndMonthString += " " + time_sdf.format(endDate.getTime());				
			}
		}
		return dayAndMonthString;
	}
	
	/**
	 * Short month name below the day number, joined by a newline.
	 */
	public String getStartDateString(Context context) {
		String[] months = getMonthNames(context);
		return startDate.get(Calendar.DAY_OF_MONTH) + "\n" + months[startDate.get(Calendar.MONTH)];
	}
	
	/**
	 * Index 0 is January, matching Calendar.MONTH, so the result can be indexed by
	 * get(Calendar.MONTH) directly; each call builds a new array from string resources.
	 */
	public static String[] getMonthNames(Context context) {
		return new String[] { 
            context.getString(R.string.month_jan),
            context.getString(R.string.month_feb),
            context.getString(R.string.month_maa),
            context.getString(R.string.month_apr),
            context.getString(R.string.month_mei),
            context.getString(R.string.month_jun),
            context.getString(R.string.month_jul),
            context.getString(R.string.month_aug),
            context.getString(R.string.month_sep),
            context.getString(R.string.month_okt),
            context.getString(R.string.month_nov),
            context.getString(R.string.month_dec) };
	}
	
	public static String[] getFullMonthNames(Context context) {
		return new String[] { 
            context.getString(R.string.month_full_jan),
            context.getString(R.string.month_full_feb),
            context.getString(R.string.month_full_maa),
            context.getString(R.string.month_full_apr),
            context.getString(R.string.month_full_mei),
            context.getString(R.string.month_full_jun),
            context.getString(R.string.month_full_jul),
            context.getString(R.string.month_full_aug),
            context.getString(R.string.month_full_sep),
            context.getString(R.string.month_full_okt),
            context.getString(R.string.month_full_nov),
            context.getString(R.string.month_full_dec) };
	}
	
}

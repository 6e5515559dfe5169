/*
 * Keeps a sliding window of four consecutive days of PostBeans: the day before yesterday,
 * yesterday, the current day and the next day. Each day is fetched from the application, or a
 * blank PostBean is created for that date when the application returns null. prepare() fills the
 * window from a date. prevDay() and nextDay() shift it by one day and fetch only the newly exposed
 * end. The shared calendar is reused as scratch space for every date computation.
 */
package net.syrevia.secretdiarylib.model;

import java.util.Calendar;
import java.util.Date;

import net.syrevia.secretdiarylib.SecretDiaryApplication;

/**
 * This class contains the PostBeans to show setting 
 * the current post, previous one, etc.
 *
 */
public class Posts {

	private SecretDiaryApplication application;
	private PostBean currentPostBean;
	private PostBean nextPostBean;
	private PostBean prevPostBean;
	private PostBean befPrevPostBean;
	private Calendar calendar;
	
	public Posts(SecretDiaryApplication application, Date date) {
		this.application = application;
		prepare(date);
	}

	public PostBean getBefPrevPostBean() {
		return befPrevPostBean;
	}

	public PostBean getPrevPostBean() {
		return prevPostBean;
	}

	public PostBean getCurrentPostBean() {
		return currentPostBean;
	}

	public PostBean getNextPostBean() {
		return nextPostBean;
	}

	/**
	 * Each slot moves one step later, and only the new earliest day is looked up, one day before
	 * the old befPrevPostBean's date. The Posts must have been prepared first, so that
	 * befPrevPostBean is non-null.
	 */
	public void prevDay() {
		nextPostBean = currentPostBean;
		currentPostBean = prevPostBean;
		prevPostBean = befPrevPostBean;
		calendar.setTime(befPrevPostBean.getDate());
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		befPrevPostBean = application.getPost(calendar.getTime());
		if (befPrevPostBean == null)
			befPrevPostBean = new PostBean(calendar.getTime());
	}

	/**
	 * This mirrors prevDay(): the new next day is one day after the old nextPostBean's date.
	 */
	public void nextDay() {
		befPrevPostBean = prevPostBean;
		prevPostBean = currentPostBean;
		currentPostBean = nextPostBean;
		calendar.setTime(nextPostBean.getDate());
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		nextPostBean = application.getPost(calendar.getTime());
		if (nextPostBean == null)
			nextPostBean = new PostBean(calendar.getTime());
	}
	
	/**
	 * Swaps in a blank bean for the same date. The neighbouring days are left as they are.
	 */
	public void clearCurrent() {
		Date date = currentPostBean.getDate();
		currentPostBean = new PostBean(date);
	}

	public void setDate(Date date) {
		prepare(date);
	}
	
	/**
	 * The time is truncated to midnight so that every lookup uses a whole-day date. The calendar
	 * then walks +1, -2 and -1 days. For a start on the 10th, current is the 10th, next the 11th,
	 * prev the 9th and befPrev the 8th.
	 */
	public void prepare(Date date) {
		calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		currentPostBean = application.getPost(calendar.getTime());
		if (currentPostBean == null)
			currentPostBean = new PostBean(calendar.getTime());
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		nextPostBean = application.getPost(calendar.getTime());
		if (nextPostBean == null)
			nextPostBean = new PostBean(calendar.getTime());
		calendar.add(Calendar.DAY_OF_YEAR, -2);
		prevPostBean = application.getPost(calendar.getTime());
		if (prevPostBean == null)
			prevPostBean = new PostBean(calendar.getTime());
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		befPrevPostBean = application.getPost(calendar.getTime());
		if (befPrevPostBean == null)
			befPrevPostBean = new PostBean(calendar.getTime());
	}
	
}

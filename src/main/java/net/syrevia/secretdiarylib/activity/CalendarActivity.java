/*
 * Lets the user pick a date for a post and returns it to the caller as a timestamp string under
 * PostEditorActivity.SELECTED_POST_DATE. The work is split among three inner classes: the model
 * reads the current assistant and the posts from the application, the view binds the wheels and
 * buttons, and the controller turns clicks into results. The view also loads an assistant-specific
 * background through Picasso, with this activity as the target. A checkbox switches between year,
 * month and day wheels and a wheel of existing post dates.
 */
package net.syrevia.secretdiarylib.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.pixind.medialib.util.BitmapUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.adapter.DateArrayAdapter;
import net.syrevia.secretdiarylib.adapter.DateNumericAdapter;
import net.syrevia.secretdiarylib.data.StaticData;
import net.syrevia.secretdiarylib.model.AssistantBean;
import net.syrevia.secretdiarylib.model.PostBean;

/**
 * Post editor calendar activity
 */
public class CalendarActivity extends BaseLockApplicationActivity implements
		Target {

	private CalendarController controller;

	private CalendarModel model;

	private CalendarView view;

	private SecretDiaryApplication application;

	private View rootView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar);

		rootView = findViewById(R.id.calendar_layout);

		application = (SecretDiaryApplication) getApplication();
		// The model must exist before the view, because the CalendarView constructor reads
		// model.assistant; the controller is only reached later, from click listeners.
		model = new CalendarModel();
		controller = new CalendarController();
		view = new CalendarView();
	}

	@Override
	protected void onDestroy() {
		BitmapUtils.getInstance().unbindDrawables(rootView);
		super.onDestroy();
	}

	@Override
	public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
		BitmapDrawable bmDrawable = new BitmapDrawable(getResources(), bitmap);
		// The loaded bitmap becomes the root background; a failed load or the placeholder stage
		// leaves the background as it was.
		rootView.setBackground(bmDrawable);
	}

	@Override
	public void onBitmapFailed(final Drawable errorDrawable) {
	}

	@Override
	public void onPrepareLoad(final Drawable placeHolderDrawable) {
	}

	/**
	 * Calendar activity controller
	 */
	class CalendarController {

		void cancelClicked() {
			finish();
		}

		void acceptClicked() {

			String selectedDate;

			// Checked means an existing post date from the posts wheel is chosen instead of a date
			// built from the three wheels.
			if (view.dataCheckbox.isChecked()) {

				DateArrayAdapter adapter = (DateArrayAdapter) view.postsWheel
						.getViewAdapter();

				// The selected item's text is the dd/MM/yyyy string built by
				// getFormattedPostDates, which is converted with the default locale.
				String dateString = adapter.getItemText(
						view.postsWheel.getCurrentItem()).toString();

				selectedDate = StaticData.getDateTimeStamp(dateString,
						Locale.getDefault());
			} else {
				Calendar calendar = Calendar.getInstance();
				// Year index 0 is the current year, month indices match Calendar's zero-based
				// months, and day index 0 is day 1; for example, indices 1, 0 and 14 give the 15th
				// of January of next year.
				calendar.set(Calendar.YEAR,
						calendar.get(Calendar.YEAR)
								+ view.yearWheel.getCurrentItem());
				calendar.set(Calendar.MONTH, view.monthWheel.getCurrentItem());
				calendar.set(Calendar.DATE, view.dayWheel.getCurrentItem() + 1);

				selectedDate = StaticData.getDateTimeStamp(
						calendar.getTime(), Locale.getDefault());
			}
			final Intent resIntent = new Intent();
			resIntent.putExtra(PostEditorActivity.SELECTED_POST_DATE,
					selectedDate);

			// Only the accept path sets a result; cancel just finishes, so the caller then
			// receives RESULT_CANCELED.
			setResult(RESULT_OK, resIntent);
			finish();
		}

		void checkChanged(final boolean checked) {
			if (checked) {
				view.postsWheel.setVisibility(View.VISIBLE);
				view.wheelLayout.setVisibility(View.GONE);
			} else {
				view.wheelLayout.setVisibility(View.VISIBLE);
				view.postsWheel.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Calendar activity model
	 */
	class CalendarModel {
		/**
		 * Pattern used for the text shown on the posts wheel, which acceptClicked later reads
		 * back.
		 */
		private DateFormat format = new SimpleDateFormat("dd/MM/yyyy");

		private AssistantBean assistant;

		CalendarModel() {
			assistant = application.getCurrentAssistant();
		}

		String[] getPostDates() {
			Map<String, PostBean> postsMap = application.getPosts();
			String[] dates = new String[postsMap.size()];
			int i = 0;
			Iterator<Entry<String, PostBean>> iter = postsMap.entrySet()
					.iterator();
			while (iter.hasNext()) {
				dates[i++] = iter.next().getKey();
			}
			return dates;
		}

		/**
		 * Each post's own date is formatted, in the map's iteration order, so wheel positions
		 * follow that order.
		 */
		String[] getFormattedPostDates() {
			Map<String, PostBean> postsMap = application.getPosts();
			String[] dates = new String[postsMap.size()];
			int i = 0;
			Iterator<Entry<String, PostBean>> iter = postsMap.entrySet()
					.iterator();
			while (iter.hasNext()) {
				dates[i++] = format.format(iter.next().getValue().getDate());
			}
			return dates;
		}
	}

	/**
	 * Calendar activity view with all the wheels
	 */
	class CalendarView {
		WheelView yearWheel;

		WheelView monthWheel;

		WheelView dayWheel;

		WheelView postsWheel;

		CheckBox dataCheckbox;

		LinearLayout wheelLayout;

		/**
		 * Captured once when the view is built, it supplies today's month, year and day for the
		 * wheels' starting positions.
		 */
		Calendar calendar = Calendar.getInstance();

		CalendarView() {
			configureTheme();
			configureActionButtons();
		}

		void configureTheme() {
			// The background drawable is looked up by the name "diary_" plus the assistant id;
			// getIdentifier returns 0 when no drawable has that name.
			int resourceId = getResources().getIdentifier(
					String.format("diary_%s", model.assistant.getId()),
					"drawable", getApplicationContext().getPackageName());
			Picasso.with(CalendarActivity.this).load(resourceId)
					.into(CalendarActivity.this);
		}

		void configureActionButtons() {
			Button acceptButton = (Button) findViewById(R.id.button_accept);
			acceptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					controller.acceptClicked();
				}
			});
			Button cancelButton = (Button) findViewById(R.id.button_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					controller.cancelClicked();
				}
			});
			dataCheckbox = (CheckBox) findViewById(R.id.calendar_checkBox);
			dataCheckbox.setTypeface(((SecretDiaryApplication) getApplicationContext())
					.getFont1());
			dataCheckbox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								final CompoundButton buttonView,
								final boolean isChecked) {
							controller.checkChanged(isChecked);
						}
					});

			monthWheel = (WheelView) findViewById(R.id.wheel_month);
			yearWheel = (WheelView) findViewById(R.id.wheel_year);
			dayWheel = (WheelView) findViewById(R.id.wheel_day);

			wheelLayout = (LinearLayout) findViewById(R.id.wheel_layout);

			// One listener serves both the year and month wheels, so changing either recomputes
			// how many days the day wheel offers.
			OnWheelChangedListener listener = new OnWheelChangedListener() {
				@Override
				public void onChanged(final WheelView wheel, final int oldValue,
						final int newValue) {
					updateDays(yearWheel, monthWheel, dayWheel);
				}
			};

			int curMonth = calendar.get(Calendar.MONTH);
			monthWheel.setViewAdapter(new DateArrayAdapter(application,
					StaticData.getMonthsArray(Locale.getDefault()), curMonth));
			monthWheel.setCurrentItem(curMonth);
			monthWheel.addChangingListener(listener);

			int curYear = calendar.get(Calendar.YEAR);
			// The year wheel covers the current year through ten years ahead, and index 0 is the
			// current year.
			yearWheel.setViewAdapter(new DateNumericAdapter(application,
					curYear, curYear + 10, 0));

			yearWheel.setCurrentItem(0);
			yearWheel.addChangingListener(listener);

			// The day wheel's adapter is built before today is selected, since the item must exist
			// within the adapter's range.
			updateDays(yearWheel, monthWheel, dayWheel);
			dayWheel.setCurrentItem(calendar.get(Calendar.DATE) - 1);

			postsWheel = (WheelView) findViewById(R.id.wheel_posts);
			postsWheel.setViewAdapter(new DateArrayAdapter(application, model
					.getFormattedPostDates(), 0));
		}

		/**
		 * Updates day wheel. Sets max days according to selected month and year
		 */
		void updateDays(final WheelView year, final WheelView month,
				final WheelView day) {
			// A fresh Calendar is used on each call, so the wheel offsets are applied to the
			// current date.
			Calendar calendar = Calendar.getInstance();
			int today = calendar.get(Calendar.DATE);
			// Start from the first day so a shorter month does not roll over
			calendar.set(Calendar.DATE, 1);
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)
					+ year.getCurrentItem());
			calendar.set(Calendar.MONTH, month.getCurrentItem());

			int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			day.setViewAdapter(new DateNumericAdapter(application, 1, maxDays,
					today - 1));
			// The selected day is clamped to the new month's length; for example, index 30 (day
			// 31) with a 30-day month gives min(30, 31) = 30, which is index 29.
			int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
			day.setCurrentItem(curDay - 1, true);
		}
	}

}

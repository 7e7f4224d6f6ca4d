/*
 * Static factory helpers that build AndroidX AlertDialogs and platform date and time picker
 * dialogs. The create methods only build and return a Dialog, leaving show() to the caller, while
 * showDateDialog and showTimeDialog build the picker, show it at once and report the pick through
 * DialogCallback. Date selection can chain into time selection: showDateDialog writes the chosen
 * date into one Calendar, optionally opens showTimeDialog, and copies back only the hour and
 * minute before reporting. A time argument of -1 means the picker starts from the current moment.
 */
package com.obravex.checkout.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.obravex.checkout.R;

import java.util.Calendar;

public class DialogManager {

    /**
     * Result sink for the helpers below. onPostive receives either an Integer index or a Calendar
     * here, and the forwarded onNegative and onCancel pass null.
     */
    public interface DialogCallback {
        public void onPostive(Object o);

        public void onNegative(Object o);

        public void onCancel(Object o);
    }

    /**
     * A button is added only when both its label and its listener are non-null, so a label with a
     * null listener produces no button. The cancel flag controls dismissal by back press or
     * outside touch. The cancel listener runs only on such a cancel, not on button clicks.
     */
    public static Dialog createDialog(Context context, String title, String message, String strPositive, DialogInterface.OnClickListener listenerPositive, String strNegative, DialogInterface.OnClickListener listenerNegative, boolean cancel, DialogInterface.OnCancelListener listenerCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogMaterial);
        builder.setTitle(title);
        if (strPositive != null && listenerPositive != null) {
            builder.setPositiveButton(strPositive, listenerPositive);
        }
        if (strNegative != null && listenerNegative != null) {
            builder.setNegativeButton(strNegative, listenerNegative);
        }
        if(message != null){
            builder.setMessage(message);
        }
        if(listenerCancel != null){
            builder.setOnCancelListener(listenerCancel);
        }

        builder.setCancelable(cancel);
        Dialog dialog = builder.create();
        return dialog;
    }

    /**
     * Follows the same button rules as the message variant, but the content view takes the place
     * of a message and is set even when it is null.
     */
    public static Dialog createDialog(Context context, String title, View content, String strPositive, DialogInterface.OnClickListener listenerPositive, String strNegative, DialogInterface.OnClickListener listenerNegative, boolean cancel, DialogInterface.OnCancelListener listenerCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogMaterial);
        builder.setTitle(title);
        if (strPositive != null && listenerPositive != null) {
            builder.setPositiveButton(strPositive, listenerPositive);
        }
        if (strNegative != null && listenerNegative != null) {
            builder.setNegativeButton(strNegative, listenerNegative);
        }

        builder.setView(content);

        if(listenerCancel != null){
            builder.setOnCancelListener(listenerCancel);
        }

        builder.setCancelable(cancel);
        Dialog dialog = builder.create();
        return dialog;
    }

    /**
     * Uses the default theme with no title or buttons, so contentView must supply its own controls
     * and dismissal.
     */
    public static Dialog createCustomizedDialog(Context context, View contentView, boolean cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(contentView);
        builder.setCancelable(cancel);
        Dialog dialog = builder.create();
        return dialog;
    }

    public static Dialog createTransparentDialog(Context context, View contentView, boolean cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.TransparentDialog);
        builder.setView(contentView);
        builder.setCancelable(cancel);
        Dialog dialog = builder.create();
        // getWindow is available once create() has run. A dim amount of 0 leaves the screen behind
        // the dialog undarkened, which complements the transparent style.
        dialog.getWindow().setDimAmount(0.0f);
        return dialog;
    }

    /**
     * Tapping a row calls the listener with that row's index as which.
     */
    public static Dialog createListDialog(Context context, String title, String[] contentList, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setItems(contentList, listener);

        Dialog dialog = builder.create();
        return dialog;
    }

    public static Dialog createSingleChoiceDialog(Context context, String title, String[] contentList, int defaultIndex, final DialogCallback callback){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // The empty listener only lets the list track the checked row. The choice is read when the
        // user confirms. A defaultIndex of -1 starts with nothing checked.
        builder.setSingleChoiceItems(contentList, defaultIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // This is the only button, and this method never calls the callback's onNegative or
        // onCancel. Dismissing the dialog any other way therefore reports nothing. With nothing
        // checked, getCheckedItemPosition yields -1 (ListView.INVALID_POSITION).
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alertDialog = (AlertDialog)dialog;
                int index = alertDialog.getListView().getCheckedItemPosition();
                callback.onPostive(index);
                dialog.cancel();
            }
        });
        Dialog dialog = builder.create();
        return dialog;
    }

    /**
     * time is epoch milliseconds, or -1 for now. The Calendar c is captured by the listeners and
     * changed in place, so the callback receives that same instance.
     */
    public static void showDateDialog(final Context context, final DialogCallback callback, final long time, final boolean showTimePicker){
        final Calendar c = Calendar.getInstance();
        if(time != -1) {
            c.setTimeInMillis(time);
        }
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker dp, int year,
                                  int month, int dayOfMonth) {
            // This set call replaces only the date fields. The hour, minute, seconds and
            // milliseconds stay those of time, or of the moment the dialog opened. The month is
            // zero-based, as DatePicker reports it.
            c.set(year, month, dayOfMonth);
                if(showTimePicker) {
                showTimeDialog(context, new DialogCallback() {
                    @Override
                    public void onPostive(Object o) {
                        // Only HOUR_OF_DAY and MINUTE are copied from the time picker's Calendar.
                        // Example: opened with time -1 at 09:15:42, the user picks a date and then
                        // 14:30, and the result is the chosen date at 14:30:42.
                        Calendar cc = (Calendar) o;
                        c.set(Calendar.HOUR_OF_DAY, cc.get(Calendar.HOUR_OF_DAY));
                        c.set(Calendar.MINUTE, cc.get(Calendar.MINUTE));
                        callback.onPostive(c);
                    }

                    @Override
                    public void onNegative(Object o) {
                        callback.onNegative(null);
                    }

                    @Override
                    public void onCancel(Object o) {
                        callback.onCancel(null);
                    }
                }, time);
            } else {
                callback.onPostive(c);
            }
        }
        };
        Dialog dateDialog = new DatePickerDialog(context, R.style.DatePickerDialogTheme, listener, year, month, day);
        dateDialog.show();
    }

    /**
     * Shows a time picker that starts at the hour and minute of time, or of now when time is -1,
     * and reports the pick through callback.onPostive.
     */
    public static void showTimeDialog(final Context context, final DialogCallback callback, final long time){
        final Calendar c = Calendar.getInstance();
        if(time != -1) {
            c.setTimeInMillis(time);
        }
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // This call also overwrites year, month and day, so the Calendar handed back
                // carries the choice only in its hour and minute. showDateDialog reads exactly
                // those two fields.
                c.set(0,0,0,hourOfDay, minute);
                callback.onPostive(c);
            }
        };
        // Matches the picker to the device's 12- or 24-hour setting.
        boolean format24 = DateFormat.is24HourFormat(context);
        Dialog timeDialog = new TimePickerDialog(context, R.style.DatePickerDialogTheme, listener, hour, minute, format24);
        timeDialog.show();
    }
}

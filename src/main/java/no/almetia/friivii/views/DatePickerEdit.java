package no.almetia.friivii.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;

import no.almetia.friivii.utils.DateUtil;
import no.almetia.friivii.utils.InputValidateUtil;

/**
 * EditText with popup date picker.
 * On click just select wanted date.
 */
public class DatePickerEdit extends EditText implements View.OnClickListener, DatePickerDialog.OnDateSetListener, View.OnTouchListener {

    private static final int DEFAULT_AGE = 18;
    private static final int RIGHT_EDGE_SIZE = 100;

    private DatePickerDialog mDatePicker = null;

    private DatePickerDialog.OnDateSetListener mListener = null;

    public DatePickerEdit(Context context) {
        super(context);
        init();
    }

    public DatePickerEdit(Context context, AttributeSet attributes) {
        super(context, attributes);
        init();
    }

    @Override
    public void onClick(View view) {
        showDatePicker();
    }

    /**
     * Show date picker dialog.
     * Calendar date will be set to date in edit text field.
     */
    private void showDatePicker() {

        Calendar calendar;

        // The dialog is created once, on first use. Later opens reuse it and resync it to the
        // field's current text.
        if (mDatePicker == null) {

            calendar = getCalendarWithDefaultDate();

            mDatePicker = new DatePickerDialog(getContext(), this,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

        } else {

            String strDate = this.getText().toString();
            Date date = DateUtil.getDateFromFriiViiString(strDate);

            // Empty or unparsable text falls back to the default date instead of failing.
            if (date == null) {
                // If date is not in expected format use default date.
                calendar = getCalendarWithDefaultDate();
            } else {
                calendar = Calendar.getInstance();
                calendar.setTime(date);
            }

            // Update date
            mDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

        }

        // Show date picker dialog
        mDatePicker.show();
    }

    private void init() {
        setOnClickListener(this);
        setCursorVisible(false);
        // TYPE_NULL keeps the soft keyboard from opening, so the text is only changed through the
        // picker.
        setInputType(InputType.TYPE_NULL);
        setOnTouchListener(this);
    }

    private Calendar getCalendarWithDefaultDate() {

        // Get default date - date 18 years before current date.
        Calendar calendar = Calendar.getInstance();
        // For example, on 10 May of any year this gives 10 May eighteen years earlier.
        calendar.add(Calendar.YEAR, -DEFAULT_AGE);

        return calendar;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        // Get input data and set text to this EditText
        Calendar calendar = Calendar.getInstance();
        // getInstance() keeps the current time of day; only the date fields are replaced. The
        // month is zero-based, as delivered by the picker.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        Date date = calendar.getTime();
        this.setText(DateUtil.getFriiViiStringFromDate(date));

        // Validate edit text
        InputValidateUtil.validateDateInput(this);

        // Notify date picker listener
        if (mListener != null) {
            mListener.onDateSet(view, year, monthOfYear, dayOfMonth);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Show Date Picker when the touch is further than RIGHT_EDGE_SIZE from the right edge,
        // otherwise handle the touch as a regular EditText touch.
        boolean handled;
        // Touches more than RIGHT_EDGE_SIZE pixels left of getRight() open the picker and are
        // consumed. Touches closer to the right edge go through normal EditText handling. This
        // runs for every touch action, not just down.
        if (v == this && v.getRight() - event.getRawX() > RIGHT_EDGE_SIZE) {
            showDatePicker();
            handled = true;
        } else {
            handled = super.onTouchEvent(event);
        }
        return handled;
    }

    /**
     * @return Date object from date picker edit.
     */
    public Date getDate() {

        // Returns whatever DateUtil gives for the current text; showDatePicker treats a null
        // result as unparsable.
        return DateUtil.getDateFromFriiViiString(this.getText().toString());

    }

    public void setDateChangeListener(DatePickerDialog.OnDateSetListener listener) {
        mListener = listener;
    }


}

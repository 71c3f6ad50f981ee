/*
 * Drives the WmDate plugin's pick method through a real page bridge and checks the
 * DatePickerDialog it opens: its starting date, its year limits, and the answers for a confirmed
 * date, for clearing and for dismissing.
 */
package com.nortetor.weiming;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateTest {
    private final Page page = new Page();

    @Test
    public void aChosenDateAnswersThePageZeroPadded() throws Exception {
        // Month 3 in the value shows as picker month 2, because DatePicker counts months from 0.
        DatePickerDialog dialog = pick("{\"value\":\"2024-3-5\",\"minYear\":2000,\"maxYear\":2030}");
        assertPicker(dialog.getDatePicker(), 2024, 2, 5, 2000, 2030);
        // Month 0 is January, so the answer pads both month and day and reads 2007-01-09.
        dialog.updateDate(2007, 0, 9);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("2007-01-09", Page.result(page.answer(), "value"));
    }

    @Test
    public void opensAtTodayWithinTheDefaultYears() {
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        // An empty value and one written with slashes are both expected to open on today, with
        // years from 1940 to fifteen years past the current one.
        for (String value : new String[] { "", "2024/03/05" }) {
            DatePickerDialog dialog = pick("{\"value\":\"" + value + "\"}");
            assertPicker(dialog.getDatePicker(), year, today.get(Calendar.MONTH),
                    today.get(Calendar.DAY_OF_MONTH), 1940, year + 15);
            dialog.dismiss();
        }
    }

    @Test
    public void clearAnswersEmptyAndDismissRejects() throws Exception {
        DatePickerDialog dialog = pick("{\"clear\":true}");
        assertEquals("清空", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("", Page.result(page.answer(), "value"));
        // A pick with no options that is dismissed without pressing a button is expected to reject
        // with the message cancel.
        pick("{}").dismiss();
        assertEquals("rejected cancel", Page.result(page.answer(), "value"));
    }

    private DatePickerDialog pick(String options) {
        page.post("WmDate", "pick", options);
        // The newest dialog is taken straight after posting, so the plugin must have shown its
        // dialog by then.
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    private static void assertPicker(DatePicker picker, int year, int month, int day, int minYear, int maxYear) {
        assertEquals(year + "-" + month + "-" + day,
                picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDayOfMonth());
        Calendar min = Calendar.getInstance();
        min.setTimeInMillis(picker.getMinDate());
        Calendar max = Calendar.getInstance();
        max.setTimeInMillis(picker.getMaxDate());
        // %tF prints each limit as yyyy-MM-dd, so only the dates of the minimum and maximum are
        // compared, not their times.
        assertEquals(minYear + "-01-01 " + maxYear + "-12-31", String.format("%tF %tF", min, max));
    }
}

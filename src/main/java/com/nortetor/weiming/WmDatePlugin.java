/*
 * Lets JavaScript pick a date through the system date-picker dialog, which is built and shown on
 * the UI thread. The dialog starts at the given value or at today, and its range runs from the
 * first moment of minYear to the last moment of maxYear. The call resolves with a zero-padded
 * year-month-day string, resolves with an empty string when cleared, or is rejected with "cancel"
 * when the dialog goes away without a choice. A shared one-element flag makes sure only the first
 * of these settles the call.
 */
package com.nortetor.weiming;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Calendar;
import java.util.Locale;

/**
 * 位明日期插件：用系统原生 DatePickerDialog 选择日期。
 * WmDate.pick({value,minYear,maxYear,clear}) -> {value:'YYYY-MM-DD'} 或 reject('cancel')。
 */
@CapacitorPlugin(name = "WmDate")
public class WmDatePlugin extends Plugin {

    @PluginMethod
    public void pick(PluginCall call) {
        if (getActivity() == null) {
            call.reject("no activity");
            return;
        }
        String value = call.getString("value", "");
        // Defaults: minYear 1940, maxYear the current year plus 15, and no clear button.
        // Boolean.TRUE.equals treats a missing or null flag as false.
        int minYear = call.getInt("minYear", 1940);
        int maxYear = call.getInt(
                "maxYear",
                Calendar.getInstance().get(Calendar.YEAR) + 15);
        boolean clearable = Boolean.TRUE.equals(
                call.getBoolean("clear", false));

        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH);
        int d = cal.get(Calendar.DAY_OF_MONTH);
        // Only the digit counts are checked. A month part of "03" becomes Calendar index 2,
        // because Calendar months start at 0; any other value leaves today's date.
        if (value != null && value.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            String[] parts = value.split("-");
            y = Integer.parseInt(parts[0]);
            m = Integer.parseInt(parts[1]) - 1;
            d = Integer.parseInt(parts[2]);
        }
        // Copied into final locals so that the UI-thread lambda can capture them.
        final int initY = y, initM = m, initD = d;

        getActivity().runOnUiThread(() -> {
            // A one-element array, because the lambdas cannot reassign a captured local.
            final boolean[] resolved = { false };
            DatePickerDialog dlg = new DatePickerDialog(
                    getActivity(),
                    (picker, year, month, day) -> {
                        if (resolved[0]) return;
                        resolved[0] = true;
                        JSObject out = new JSObject();
                        // Turns the month back into 1 to 12 and pads each part; year 7, month
                        // index 0 and day 9 become "0007-01-09".
                        out.put("value", String.format(
                                Locale.US,
                                "%04d-%02d-%02d",
                                year, month + 1, day));
                        call.resolve(out);
                    },
                    initY, initM, initD);
            DatePicker picker = dlg.getDatePicker();
            Calendar minC = Calendar.getInstance();
            // January 1 of minYear at midnight; Calendar month 0 is January.
            minC.set(minYear, 0, 1, 0, 0, 0);
            minC.set(Calendar.MILLISECOND, 0);
            Calendar maxC = Calendar.getInstance();
            // December 31 of maxYear at 23:59:59.999, so that whole last day can still be chosen.
            maxC.set(maxYear, 11, 31, 23, 59, 59);
            maxC.set(Calendar.MILLISECOND, 999);
            picker.setMinDate(minC.getTimeInMillis());
            picker.setMaxDate(maxC.getTimeInMillis());

            if (clearable) {
                // Adds a neutral button only when clear was requested; it resolves with an empty
                // value.
                dlg.setButton(
                        DialogInterface.BUTTON_NEUTRAL,
                        "清空",
                        (dialogInterface, which) -> {
                            if (resolved[0]) return;
                            resolved[0] = true;
                            JSObject out = new JSObject();
                            out.put("value", "");
                            call.resolve(out);
                        });
            }
            // Button clicks also dismiss the dialog, so this listener runs after a set or a clear
            // as well; the flag turns that into a no-op and leaves rejection only for a dismissal
            // without a choice.
            dlg.setOnDismissListener(dialog -> {
                if (resolved[0]) return;
                resolved[0] = true;
                call.reject("cancel");
            });
            dlg.show();
        });
    }
}

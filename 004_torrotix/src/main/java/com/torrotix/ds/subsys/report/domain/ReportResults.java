/*
 * Holds tabular report output as a column list fixed at construction and rows whose values line up
 * with those columns by position. The rows can be read through an iterator, appended to a JSON
 * array as objects keyed by column name, or streamed as CSV. The CSV output leaves out hidden
 * columns, formats Long values in a "date" column with the current user's locale, and turns
 * durations in milliseconds into H:MM:SS.
 */
package com.torrotix.ds.subsys.report.domain;

import com.torrotix.ds.security.UserLookup;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Report results is a class intended to be used as the results of a Report
 * It has functionality for turning itself into CSV and JSON formats.
 * 
 * This class should be created with the list of columns first and then rows can be addded
 */
public class ReportResults {

    /**
     * The inner class reads the enclosing columns and rows when write is called, not when it is
     * created, so rows added before writing are included.
     */
    private class CSVStreamer implements StreamingOutput {
        private List<String> hiddenColumns;
        private String reportType;

        private CSVStreamer(String reportType, List<String> hiddenColumns) {
            this.hiddenColumns = hiddenColumns;
            this.reportType = reportType;
        }

        @Override
        public void write(OutputStream out) throws IOException,
                WebApplicationException {
            // Encodes as UTF-8, which ReportScheduledEvent relies on when it decodes the bytes
            // back into a string.
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));

            // A separator is printed before every visible field except the first, so hidden
            // columns leave no empty fields behind.
            Boolean isFirstInColumn = true;
            for (int ii = 0; ii < getNumberOfColumns(); ii++) {
                String columnName = columns.get(ii);
                // Skip hidden columns
                if (canPrintColumn(hiddenColumns, columnName)) {
                    if (!isFirstInColumn) {
                        printFieldSeparator(pw);
                    }
                    isFirstInColumn = false;
                    printField(columnName, pw);
                }
            }
            printNewLine(pw);

            for (ReportRow row : rows) {
                isFirstInColumn = true;
                for (int ii = 0; ii < getNumberOfColumns(); ii++) {
                    String columnName = columns.get(ii);
                    if (canPrintColumn(hiddenColumns, columnName)) {
                        if (!isFirstInColumn) {
                            printFieldSeparator(pw);
                        }
                        isFirstInColumn = false;
                        Object value = row.getValue(ii);
                        // A null value prints nothing, so the row gets an empty field between two
                        // separators.
                        if (value != null) {
                            Boolean isDurationReport = false;
                            
                            if (reportType != null) {
                                // Strips any package prefix. The field itself is reassigned, and a
                                // later strip finds no dot (lastIndexOf returns -1) and leaves the
                                // name unchanged.
                                reportType = reportType.substring(reportType.lastIndexOf(".") + 1);
                                if (reportType.equals("DeploymentDurationAverageReport") 
                                        || reportType.equals("DeploymentDurationSumReport")) {
                                    isDurationReport = true;
                                }
                            }
                            
                            // Only Long values in a column named exactly "date" get this
                            // formatting, with SHORT date and time styles in the current user's
                            // locale. A date stored as any other type falls through to toString.
                            if (value instanceof Long && columns.get(ii).equals("date")) {
                                Locale currentLocale = UserLookup.getPreferences(
                                        UserLookup.getUser()).getLocale();
                                DateFormat format = DateFormat.getDateTimeInstance(
                                        DateFormat.SHORT, DateFormat.SHORT, currentLocale);
                                printField(format.format(value), pw);
                            }
                            else {
                                String stringValue = value.toString();
                                // In the two duration report types every non-date value is
                                // converted, and in other reports only a column named "duration"
                                // is converted.
                                if (isDurationReport || columns.get(ii).equals("duration")) {
                                    stringValue = getDurationString(stringValue);
                                }
                                printField(stringValue, pw);
                            }
                        }
                    }
                }
                printNewLine(pw);
            }

            pw.flush();
            pw.close();
        }
    }

    /**
     * Row values are matched to these names by index, so the column order must not change after
     * rows are added.
     */
    private final List<String> columns = new ArrayList<String>();
    private final List<ReportRow> rows = new ArrayList<ReportRow>();

    public ReportResults(List<String> columns) {
        // Copies the caller's list, so later changes to it do not affect these results. A null
        // list throws a NullPointerException.
        this.columns.addAll(columns);
    }

    public String getColumn(int index) {
        if (index >= 0 && index < getNumberOfColumns()) {
            return columns.get(index);
        } else {
            throw new IllegalArgumentException(
                    index + " is out of range of the columns for the report results.");
        }
    }

    public int getColumnIndex(String name) {
        // Returns -1 when no column has that name.
        return columns.indexOf(name);
    }

    public int getNumberOfColumns() {
        return columns.size();
    }

    public List<String> getColumns() {

        return Collections.unmodifiableList(columns);
    }

    public void addRow(Object... values) {
        // A row that is null or has a different number of values than there are columns is
        // silently dropped. For example, two values given for three columns add nothing.
        if (values != null && values.length == getNumberOfColumns()) {
            rows.add(new ReportRow(values));
        }
    }

    public Iterator<ReportRow> getRowIterator() {
        return rows.iterator();
    }

    public int size() {
        return rows.size();
    }

    public void toJson(JSONArray json) throws JSONException {
        // Appends one object per row to the array the caller passes in, so calling it twice on the
        // same array duplicates the rows.
        for (ReportRow row : rows) {
            JSONObject jsonRow = new JSONObject();
            for (int ii = 0; ii < getNumberOfColumns(); ii++) {
                jsonRow.put(columns.get(ii), row.getValue(ii));
            }
            json.put(jsonRow);
        }
    }

    /**
     * Generate a StreamingOutput for this report to be printed as CSV
     *
     * @return StreamingOutput of this report's results
     * @throws JSONException 
     * @throws IOException 
     */
    public StreamingOutput getCSVStreamer(String reportType, List<String> hiddenColumns) throws JSONException, IOException {
        // Passing a null hiddenColumns list makes every column printable.
        return new CSVStreamer(reportType, hiddenColumns);
    }
    
    /**
     * Returns true if the column value passed in can be printed and false if not
     * @param hiddenColumns
     * @param columnName
     * @return whether we can or can't print
     */
    private Boolean canPrintColumn(List<String> hiddenColumns, String columnName) {
        // The column name is lowercased before the lookup, so hidden entries must be lowercase.
        // For example, a column "Date" is hidden only by "date", not by "Date".
        if (hiddenColumns == null || !hiddenColumns.contains(columnName.toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * Get time duration string from a millisecond string for output into spreadsheet for display
     * @param duration
     */
    private String getDurationString(String duration) {
        String result = "";
        
        try {
            // Commas are removed so grouped numbers such as "3,723,000" parse.
            duration = duration.replace(",", "");
            Double time = Double.parseDouble(duration);
            
            int hours = 0;
            int minutes = 0;
            int seconds = 0;
            
            // Subtracts whole hours, then minutes, then seconds, and drops leftover milliseconds.
            // For example, 3723000 gives 1 hour with 123000 left, then 2 minutes with 3000 left,
            // then 3 seconds, which prints as "1:02:03".
            while (time >= 3600000) {
                hours = hours + 1;
                time = time - 3600000;
            }
            
            while (time >= 60000) {
                minutes = minutes + 1;
                time = time - 60000;
            }
            
            while (time >= 1000) {
                seconds++;
                time = time - 1000;
            }
            
            // Only minutes and seconds are padded to two digits; hours keep their natural width,
            // for example 12:05:09.
            String hoursString = String.valueOf(hours);
            String minutesString = String.valueOf(minutes);
            String secondsString = String.valueOf(seconds);
            
            if (minutesString.length() == 1) {
                minutesString = "0" + minutesString;
            }
            
            if (secondsString.length() == 1) {
                secondsString = "0" + secondsString;
            }
            
            result = hoursString + ":" + minutesString + ":" + secondsString;
        }
        catch (NumberFormatException e) {
            // An unparseable value is returned as is, except that its commas have already been
            // removed above.
            result = duration;
        }
        
        return result;
    }

    /**
     * Print a report field with allThe appropriate formatting to a writer
     * @param  formattedValue Already formatted value (meaning not necessarily the same as in the actual rows)
     * @param  writer The Java writer to print to
     */
    private void printField(String formattedValue, PrintWriter writer)
                                                                      throws IOException {
                                                                          // Escape double quotes
                                                                          formattedValue = formattedValue.replaceAll("\"", "\"\"");

                                                                          // Add quotes around this value
                                                                          formattedValue = "\"" + formattedValue + "\"";

                                                                          // Every field is quoted and embedded double quotes
                                                                          // are doubled, so a"b is written as "a""b". This
                                                                          // keeps commas and line breaks inside a value within
                                                                          // one CSV field.
                                                                          writer.print(formattedValue);
                                                                      }

    private void printFieldSeparator(PrintWriter writer) throws IOException {
        writer.print(",");
    }

    private void printNewLine(PrintWriter writer) {
        // println writes the platform line separator.
        writer.println();
    }
}
